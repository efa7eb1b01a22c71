/*
 * Hosts BankDetailFragment in the container view with a titled action bar and Up navigation that
 * closes the screen. The fragment is added under BANK_DETAILS_FRAGMENT_TAG only on first creation,
 * so recreation does not stack a second copy.
 */
package com.valnovik.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.valnovik.R;
import com.valnovik.fragment.BankDetailFragment;

public class AddBankDetailActivity extends BaseActivity {
    /**
     * Tag under which the fragment is added, so it can be found through findFragmentByTag.
     */
    public static final String BANK_DETAILS_FRAGMENT_TAG = "BankDetailFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_detail);
        getActionBar().setTitle(R.string.add_bank_details);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction=manager.beginTransaction();
        final Fragment bankDetailFragment=BankDetailFragment.newInstance();
        // After recreation the FragmentManager restores the fragment the container held.
        if (savedInstanceState == null)
            transaction.add(R.id.container, bankDetailFragment, BANK_DETAILS_FRAGMENT_TAG).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    // Up closes this screen and returns to whatever is below it in the back stack.
    if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
