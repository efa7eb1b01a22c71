/*
 * Adapts a list of TripEntity objects supplied by the caller to list rows. The list is read on
 * every call, so changes to it show after notifyDataSetChanged. Each row puts the trip id and
 * pickup date in one text and the pickup time, location and destination in the other. A ViewHolder
 * kept in the row's tag avoids repeating the view lookups.
 */
package com.valnovik.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.entity.TripEntity;

import java.util.List;

public class GetTripAdapter extends BaseAdapter {

    private Context mContext;
    private List<TripEntity> entities;

    public GetTripAdapter(Context context, List<TripEntity> list) {
        this.mContext = context;
        this.entities = list;
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public TripEntity getItem(int position) {
        // Returns null only when the list is empty; an out-of-range position on a non-empty list
        // still throws.
        return (entities.size() != 0) ? entities.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change whenever the list is reordered or
        // reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder holder;

        // Only new rows inflate and look up their views; recycled rows reuse the holder stored in
        // their tag.
        if(convertView == null) {

            convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.get_trip_item_row, parent, false);

            holder = new ViewHolder();

            holder.txtPickupLocation = (TextView)convertView.findViewById(R.id.txtTripText);
            holder.txtPickupDate = (TextView)convertView.findViewById(R.id.txtTripPickupDate);

            convertView.setTag(holder);

        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        holder.txtPickupDate.setText(mContext.getString(R.string.txt_time, getItem(position).getTripID(), getItem(position).getPickupDate()));
        holder.txtPickupLocation.setText(mContext.getString(R.string.txt_pickup_time_string, getItem(position).getPickupTime(), getItem(position).getLocationName(), getItem(position).getDestName()));

        return convertView;
    }

    static class ViewHolder {

        TextView txtPickupLocation, txtPickupDate;
    }

}
