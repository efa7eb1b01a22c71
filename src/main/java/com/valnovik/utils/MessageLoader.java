/*
 * Keeps a screen's message list in step with the message provider. The constructor registers an
 * observer, so a provider change reloads the list while the loader is started. loadInBackground
 * copies the rows, deliverResult caches them, onStartLoading returns the cache before any reload,
 * and onReset drops the cache and unregisters the observer.
 */
package com.valnovik.utils;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.valnovik.entity.Message;
import com.zalneren.messages.MessageTable;

import java.util.ArrayList;

/**
 * Loads every row of the message provider as a Message, in the provider's default order, and
 * loads again whenever the provider reports a change (a new message from GCM or from get_sms).
 */
public class MessageLoader extends AsyncTaskLoader<ArrayList<Message>> {

    /**
     * Calls onContentChanged on each change, which force-loads while started and otherwise only
     * records the change for takeContentChanged.
     */
    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    /**
     * Last delivered list; null until the first load and again after a reset.
     */
    private ArrayList<Message> mMessages;

    public MessageLoader(Context context) {
        super(context);
        // notifyForDescendants is true, so a change to any URI under CONTENT_URI also triggers a
        // reload.
        getContext().getContentResolver().registerContentObserver(MessageTable.CONTENT_URI, true, mObserver);
    }

    /**
     * trip_id is stored as text; getInt reads a non-number (such as "") as 0.
     */
    @Override
    public ArrayList<Message> loadInBackground() {
        ArrayList<Message> messages = new ArrayList<>();
        // Null projection and sort order give every column in the provider's default order; a null
        // cursor yields an empty list.
        Cursor cursor = getContext().getContentResolver().query(MessageTable.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Message message = new Message();
                message.setTripId(cursor.getInt(cursor.getColumnIndex(MessageTable.COLUMN_NAME_TRIP_ID)));
                message.setSourceName(cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_NAME_FROM_LOC)));
                message.setDestName(cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_NAME_TO_LOC)));
                message.setPickuptime(cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_NAME_PICK_UP_TIME)));
                message.setPickupdate(cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_NAME_PICK_UP_DATE)));
                message.setIsAC(cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_NAME_IS_AC)));
                message.setIsAllocatedMessage(cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_NAME_IS_ALLOCATED_SMS)));
                message.setMobileCustomer(cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_NAME_CUSTOMER_NUMBER)));
                message.setMessage(cursor.getString(cursor.getColumnIndex(MessageTable.COLUMN_NAME_MESSAGE)));
                messages.add(message);
            }
            cursor.close();
        }
        return messages;
    }

    @Override
    public void deliverResult(ArrayList<Message> data) {
        // Cached even while stopped, so the next onStartLoading can hand it back without a query.
        mMessages = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mMessages != null) {
            deliverResult(mMessages);
        }
        // Reloads only when a change came in while stopped or nothing is cached yet.
        if (takeContentChanged() || mMessages == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // The cache is kept, so a restart shows the old list at once.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mMessages = null;
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }
}
