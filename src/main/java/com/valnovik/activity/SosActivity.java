package com.valnovik.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.valnovik.R;
import com.valnovik.component.service.SOSService;
import com.valnovik.fragment.SosAddFragment;
import com.zalneren.sos.SosTable;

/**
 * Hosts SosAddFragment. The contacts it hands over are stored as a new SosTable row, which the SOS
 * services read as the current contacts, and SOSService sends them to the server.
 */
public class SosActivity extends BaseActivity implements SosAddFragment.OnListInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        getActionBar().setTitle(R.string.title_activity_sos);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        // SosAddFragment is a framework fragment, so it goes through the framework manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new SosAddFragment()).commit();
        }
    }

    /**
     * SosAddFragment hides action_add, so the menu must hold it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListInteraction(String email, String mobile, String email2, String mobile2, String email3,
                                  String mobile3) {
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("mobile", mobile);
        values.put("email2", email2);
        values.put("mobile2", mobile2);
        values.put("email3", email3);
        values.put("mobile3", mobile3);
        getContentResolver().insert(SosTable.CONTENT_URI, values);
        startService(new Intent(this, SOSService.class));
        finish();
    }
}
