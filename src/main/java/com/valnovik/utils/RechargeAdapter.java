/*
 * Shows a list of DSR entries as rows with a voucher price, voucher value and serial number.
 * getView keeps each row's three text views in an InfoHolder stored as the row's tag, so a
 * recycled row skips findViewById.
 */
package com.valnovik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.entity.DSR;

import java.util.ArrayList;

public class RechargeAdapter extends ArrayAdapter<DSR> {
    Context context;
    int resourceId;
    static class InfoHolder {
        TextView mVoucherPrice;
        TextView mVoucherValue;
        TextView mSN;
    }
    /**
     * Scratch holder replaced on every getView call; it keeps no per-row state between calls.
     */
    InfoHolder holder = new InfoHolder();
    ArrayList<DSR> listOfinfo;

    public RechargeAdapter(Context context, int layoutResourceId, ArrayList<DSR> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.resourceId = layoutResourceId;
        this.listOfinfo = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        DSR info = listOfinfo.get(position);

        if (row == null) {
            // The context passed to the constructor must be an Activity, or this cast throws
            // ClassCastException.
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            row = layoutInflater.inflate(resourceId, parent, false);
            holder = new InfoHolder();
            // The layout must contain views with ids name, count and sr; they show price, value
            // and serial number.
            holder.mVoucherPrice = (TextView) row.findViewById(R.id.name);
            holder.mVoucherValue = (TextView) row.findViewById(R.id.count);
            holder.mSN = (TextView) row.findViewById(R.id.sr);
            row.setTag(holder);
        } else {
            // A recycled row already carries its holder, so only the text is rebound.
            holder = (InfoHolder) row.getTag();
        }

        Log.d("getiVoucherPrice", info.getiVoucherPrice());
        Log.d("getiVoucherValue", info.getiVoucherValue());
        Log.d("sr", info.getSerialnumber());

        holder.mVoucherPrice.setText(info.getiVoucherPrice());
        holder.mVoucherValue.setText(info.getiVoucherValue());
        holder.mSN.setText(info.getSerialnumber());


        return row;
    }

    protected void startActivity(Intent intent) {

    }

}
