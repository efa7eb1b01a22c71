/*
 * Shows the recharge history for the values passed in the "recharge" and "year" extras, under a
 * fixed title with an up arrow that finishes the activity.
 */
package com.valnovik.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.valnovik.R;
import com.valnovik.fragment.RechargeHistoryFragment;

public class RechargeStatementActivity extends BaseActivity{

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_statement);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setTitle("Recharge Statement");
        Log.d("Recharge_Month", getIntent().getStringExtra("recharge"));
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Both extras go to the fragment as read, or null if the caller left them out, with 0 as
        // the first argument.
        final RechargeHistoryFragment fragment = RechargeHistoryFragment.newInstance(0, getIntent().getStringExtra("recharge"), getIntent().getStringExtra("year"));
        // After recreation the FragmentManager restores the fragment the container held.
        if (savedInstanceState == null)
            transaction.add(R.id.container, fragment, "recharge_history")
                    .commit();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home finishes the activity; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
