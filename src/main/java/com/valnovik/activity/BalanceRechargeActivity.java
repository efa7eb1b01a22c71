package com.valnovik.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.valnovik.R;
import com.valnovik.fragment.MobileVerificationFragment;

/**
 * The recharge screen of drawer position 5. It starts with MobileVerificationFragment in
 * R.id.container, which replaces itself there with RechargeFragment once the number is verified.
 */
public class BalanceRechargeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        getActionBar().setTitle(R.string.balance_recharge);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        // After recreation the FragmentManager restores whichever fragment the container held.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MobileVerificationFragment.newInstance(5)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes, returning to the main screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
