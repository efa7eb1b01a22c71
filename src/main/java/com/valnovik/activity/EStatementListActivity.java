/*
 * Shows a list of e-statements: the START_DATE, month and end_date extras of the launching intent
 * are copied into the arguments of an EStatementListFragment. When the fragment reports a chosen
 * trip through onEStatementInteraction, TripAllocatedActivity is opened for it. Up navigates to
 * the parent activity instead of simply finishing.
 */
package com.valnovik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.valnovik.R;
import com.valnovik.entity.TripEntity;
import com.valnovik.fragment.EStatementListFragment;

import java.io.Serializable;

public class EStatementListActivity extends BaseActivity implements EStatementListFragment.OnEStatementInteractionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estatement_list);


        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new EStatementListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("START_DATE", this.getIntent().getStringExtra("START_DATE"));
        bundle.putString("month", this.getIntent().getStringExtra("month"));
        bundle.putString("end_date", this.getIntent().getStringExtra("end_date"));
        // Arguments are built every time, but only the first creation uses them; a restored
        // fragment keeps its own.
        fragment.setArguments(bundle);
        // After recreation the FragmentManager restores the fragment the container held.
        if (savedInstanceState == null)
            ft.add(R.id.container, fragment);

        // Committed in both cases; after recreation the transaction is empty and changes nothing.
        ft.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returns to the parent activity declared for this one, unlike the other screens here
            // that just finish.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEStatementInteraction(TripEntity tripEntity) {
        Intent intent = new Intent(EStatementListActivity.this, TripAllocatedActivity.class);
        // Trip is passed as Serializable under KEY_TRIP_ENTITY, the key Activity_TripDetails
        // reads, together with WHICH_FRAG set to false.
        intent.putExtra("KEY_TRIP_ENTITY", (Serializable) tripEntity);
        intent.putExtra("WHICH_FRAG",false);
        startActivity(intent);
    }
}
