/*
 * Binds Message items to list_item_message rows, showing the text always and the trip details line
 * only for trip messages. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.valnovik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.entity.Message;

import java.util.ArrayList;

/**
 * Shows each message's text and, for a trip message (is_allocated_sms "1"), the trip id and
 * pickup date and time. The caller changes the list in place and calls notifyDataSetChanged.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

    /**
     * Caches the two text views of a row, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView mMessage;
        TextView mDetails;
    }

    public MessageAdapter(Context context, ArrayList<Message> messages) {
        super(context, R.layout.list_item_message, messages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_message, parent, false);
            holder = new ViewHolder();
            holder.mMessage = (TextView) convertView.findViewById(R.id.txtMessage);
            holder.mDetails = (TextView) convertView.findViewById(R.id.txtMessageDetails);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        Message message = getItem(position);
        holder.mMessage.setText(message.getMessage());
        // The constant comes first, so a null flag reads as not a trip message.
        if ("1".equals(message.getIsAllocatedMessage())) {
            holder.mDetails.setText(getContext().getString(R.string.txt_message_details,
                    message.getTripId(), message.getPickupdate(), message.getPickuptime()));
            holder.mDetails.setVisibility(View.VISIBLE);
        } else {
            // A recycled row may have shown details before, so it must be hidden explicitly.
            holder.mDetails.setVisibility(View.GONE);
        }
        return convertView;
    }
}
