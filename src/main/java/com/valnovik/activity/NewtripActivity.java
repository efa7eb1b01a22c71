/*
 * Hosts NewTripFragment in the container under an action bar whose up arrow finishes the activity.
 * The fragment is added only on first creation.
 */
package com.valnovik.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.valnovik.R;
import com.valnovik.fragment.NewTripFragment;
import com.valnovik.utils.Constant;

public class NewtripActivity extends FragmentActivity {
    public static final String NEWTRIP_FRAGMENT_TAG = "NewTripFragment";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set locale value before setting content of the activity.
        Constant.updateLocale(this);
        setContentView(R.layout.activity_newtrip);

        // Sets the title and up arrow; a tap on home is handled in onOptionsItemSelected.
        getActionBar().setTitle(R.string.new_trip);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        NewTripFragment fragment = NewTripFragment.newInstance();
        // After recreation the FragmentManager restores the fragment the container held.
        if (savedInstanceState == null)
            transaction.add(R.id.container, fragment, NEWTRIP_FRAGMENT_TAG)
                    .commit();
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow finishes this activity, which returns to whatever is beneath it on the back
        // stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
