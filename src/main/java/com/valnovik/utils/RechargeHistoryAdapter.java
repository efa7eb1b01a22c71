/*
 * Renders each DSR record as one row of a payment history list. getView inflates the row layout
 * only when no recycled view is passed in, caches the row's TextViews in an InfoHolder stored as
 * the view's tag, and then fills them from the record at that position. The payment type decides
 * how the amount is shown: the five fine types get a "- " sign and the collected amount, and any
 * other type gets a "+ " sign and the recharge amount. The context must be an Activity, because
 * the layout inflater is taken from it.
 */
package com.valnovik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.entity.DSR;

import java.util.ArrayList;

public class  RechargeHistoryAdapter extends ArrayAdapter<DSR> {
    Context context;
    int resourceId;
    ArrayList<DSR> listOfinfo;
    /**
     * Holds the row's TextViews so that a recycled row can be refilled without calling
     * findViewById again.
     */
    static class InfoHolder{
        TextView mPaymentMode,mPaymentType,mTime,mAmtCollected,mAmtRecharge,mRemarks,mRecharge_sign;
    }
    InfoHolder holder=new InfoHolder();
    PrefsManager manager;
    public RechargeHistoryAdapter(Context context, int resourceId, ArrayList<DSR> listOfinfo){
        super(context, resourceId, listOfinfo);
        this.context = context;
        this.resourceId = resourceId;
        this.listOfinfo = listOfinfo;
    }

    String CurrencyCode;
    String[] currency_name;
    String[] currency_unicode;
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        View rowView = view;
        manager=new PrefsManager(context);
        CurrencyCode=manager.getDriverCurrencyCode();
        currency_name = context.getResources().getStringArray(R.array.currency_name);
        currency_unicode = context.getResources().getStringArray(R.array.currency_unicode);
        // listOfinfo is the same list given to the superclass, so pos lines up with the adapter's
        // count.
        DSR item = listOfinfo.get(pos);
        // A non-null view was built by this adapter earlier and already carries its InfoHolder
        // tag.
        if (rowView == null) {
            LayoutInflater layout = ((Activity)context).getLayoutInflater();
            // attachToRoot is false so that the parent's layout params apply while the list itself
            // adds the row.
            rowView = layout.inflate(resourceId, parent, false);
            holder = new InfoHolder();
            holder.mPaymentMode=(TextView) rowView.findViewById(R.id.payment_mode);
            holder.mPaymentType=(TextView) rowView.findViewById(R.id.payment_type);
            holder.mTime=(TextView) rowView.findViewById(R.id.time);
            holder.mAmtCollected=(TextView) rowView.findViewById(R.id.amt_collected);
            holder.mAmtRecharge=(TextView) rowView.findViewById(R.id.amt_recharge);
            holder.mRemarks=(TextView) rowView.findViewById(R.id.remarks);
            holder.mRecharge_sign=(TextView) rowView.findViewById(R.id.recharge_sign);
            rowView.setTag(holder);
        } else {
            holder =(InfoHolder) rowView.getTag();
        }
        // The payment mode and the payment type must be non-null, because methods are called on
        // them directly here and in the fine check.
        holder.mPaymentMode.setText(item.getPayment_mode().toLowerCase());
        holder.mPaymentType.setText(item.getPayment_type());
        holder.mTime.setText(item.getTime_payment());
        // The collected amount is shown after the rupee sign.
        holder.mAmtCollected.setText(" \u20b9 " +item.getAmt_collected());
        holder.mRemarks.setText(item.getRemarks());

        // Fines are shown as deductions of the collected amount
        if(item.getPayment_type().equals("other_fine")||item.getPayment_type().equals("late_fine")
                ||item.getPayment_type().equals("noshow_fine")
                ||item.getPayment_type().equals("cust_cancellation_fine")
                ||item.getPayment_type().equals("cancellation_fine")){

            // The sign has its own TextView so that its colour can differ from the amount's.
            holder.mRecharge_sign.setText("- ");
            holder.mRecharge_sign.setTextColor(Color.parseColor("#DA6060"));
            holder.mAmtRecharge.setText(" \u20b9 " +item.getAmt_collected());

        }else {

            // For example, a type of "late_fine" shows "- " with amt_collected, while any non-fine
            // type shows "+ " with amt_recharge.
            holder.mRecharge_sign.setText("+ ");
            holder.mRecharge_sign.setTextColor(Color.parseColor("#33B423"));
            holder.mAmtRecharge.setText(" \u20b9 " +item.getAmt_recharge());

        }

        return rowView;
    }

    protected void startActivity(Intent intent) {

    }

}
