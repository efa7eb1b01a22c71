/*
 * Shows the driver's messages in a list. A MessageLoader supplies the first list, and the refresh
 * action asks the server for messages, appending each to the list and writing it to the
 * MessageTable provider. Before each insert, stored rows with the same trip id and message text
 * are deleted, so a repeated refresh leaves one row per pair. A non-cancelable progress dialog
 * covers the request and closes on response or error.
 */
package com.valnovik.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.valnovik.R;
import com.valnovik.adapter.MessageAdapter;
import com.valnovik.entity.Message;
import com.valnovik.utils.MessageLoader;
import com.valnovik.utils.MyVolleyRequest;
import com.valnovik.utils.PrefsManager;
import com.google.gson.Gson;
import com.zalneren.messages.MessageTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessagesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<ArrayList<Message>>, MyVolleyRequest.ResponseListener {

    private ListView messagesListView;
    private MessageAdapter messageAdapter;
    /**
     * The adapter holds this same instance, so it is only changed in place and never reassigned; a
     * new list would leave the adapter showing stale data.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private MyVolleyRequest mRequest;
    /**
     * Null whenever no progress dialog is showing, because stopDialog clears it after dismissing.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_messages);

        // The up arrow is handled in onOptionsItemSelected by finishing the activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        messagesListView = (ListView) findViewById(R.id.messagesListView);

        messageAdapter = new MessageAdapter(this, messages);
        messagesListView.setAdapter(messageAdapter);

        // Loader id 0 with no arguments; onCreateLoader ignores both and always returns a
        // MessageLoader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_refresh) {
            onRefresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Loader<ArrayList<Message>> onCreateLoader(int id, Bundle args) {
        return new MessageLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Message>> loader, ArrayList<Message> data) {
        // Replaces the whole list with the loader's result, then redraws.
        messages.clear();
        messages.addAll(data);
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Message>> loader) {
        // Drops the loader's items so the list holds no references to released data.
        messages.clear();
    }


    /**
     * Shows the dialog first, then requests the "get_sms" endpoint with the stored mobile number
     * and flag "0"; the reply arrives in onResponse or onError.
     */
    public void onRefresh() {
        showDialog();

        Map<String, String> param = new HashMap<>();
        param.put("sMobileNumber", new PrefsManager(this).getDriverMobileNumber());
        param.put("flag","0");
        mRequest = new MyVolleyRequest(this);
        mRequest.setResponseListener(this);
        mRequest.addRequest(param, getString(R.string.url_format, "get_sms"));
    }

    /**
     * Each call builds a new non-cancelable dialog, so the user waits until stopDialog closes it.
     */
    public void showDialog() {
        dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Clears the field only when the dialog was actually showing.
     */
    public void stopDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    @Override
    public void onResponse(JSONObject mJsonObject) {
        try {
            // Closing the dialog before parsing means it goes away even when parsing throws.
            stopDialog();
            if (mJsonObject.getInt("status") == 200) {
                JSONArray mJsonArray = mJsonObject.getJSONArray("data");
                if (mJsonArray.length() > 0) {
                    Gson gson = new Gson();
                    // Records are appended to the current list without clearing it; the loader
                    // then reloads the stored rows, where a record stored before is replaced.
                    for (int i = 0; i < mJsonArray.length(); i++) {
                        // Gson maps each data object onto Message by field name.
                        Message message = gson.fromJson(mJsonArray.getJSONObject(i).toString(), Message.class);
                        messages.add(message);
                        ContentValues values = new ContentValues();
                        values.put("trip_id", message.getTripId());
                        values.put("from_loc", message.getSourceName());
                        values.put("to_loc", message.getDestName());
                        values.put("pick_up_date", getString(R.string.txt_text_short, message.getPickupdate()));
                        values.put("pick_up_time", getString(R.string.txt_text_short, message.getPickuptime()));
                        values.put("customer_number", message.getMobileCustomer());
                        values.put("is_ac", String.valueOf(message.getIsAC()));
                        // Trip id 0 is stored as "3" and any other id as "1"; for example, trip
                        // 512 becomes "1".
                        values.put("is_allocated_sms", message.getTripId() == 0 ? "3" : "1");
                        values.put("message", message.getMessage());
                        // Delete-then-insert keyed on trip id and text. For example, two refreshes
                        // returning trip 7 with the same message leave one stored row, though the
                        // list gains the item each time.
                        getContentResolver().delete(MessageTable.CONTENT_URI, "trip_id=? AND message=?", new String[]{String.valueOf(message.getTripId()), String.valueOf(message.getMessage())});
                        getContentResolver().insert(MessageTable.CONTENT_URI, values);
                    }
                    messageAdapter.notifyDataSetChanged();
                } else {
                    System.out.print("No data found!");
                }
            } else {
                System.out.print("No data found!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String error) {
        // On failure only the dialog closes, and the list and table stay unchanged.
        stopDialog();

    }
}
