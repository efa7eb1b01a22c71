package com.valnovik.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.valnovik.R;
import com.valnovik.fragment.MobileVerificationFragment;
import com.valnovik.fragment.RechargeFragment;

/**
 * The recharge screen. From the drawer (IS_FROM_MENU = 1) it hosts RechargeFragment in its menu
 * mode, for the signed-in driver; otherwise it starts with MobileVerificationFragment in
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
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    getIntent().getIntExtra("IS_FROM_MENU", 0) == 1 ? RechargeFragment.newInstance(5)
                            : MobileVerificationFragment.newInstance(5)).commit();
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
