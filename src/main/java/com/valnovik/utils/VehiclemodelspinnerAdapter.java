/*
 * Spinner adapter that shows each VtypeSettergetter's model name. getView and getDropDownView both
 * go through getCustomView, so the closed spinner and its open list look the same. The resourceId
 * is passed only to the superclass; rows use the platform one-line drop-down layout. The context
 * must be an Activity.
 */
package com.valnovik.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valnovik.entity.VtypeSettergetter;

import java.util.ArrayList;

public class VehiclemodelspinnerAdapter extends ArrayAdapter<VtypeSettergetter> {
    ArrayList<VtypeSettergetter> list;
    Context context;
    int resourceId;

    /**
     * resourceId is the layout resource id passed to ArrayAdapter.
     */
    public VehiclemodelspinnerAdapter(Context context,ArrayList<VtypeSettergetter> list, int resourceId) {
        super(context, resourceId, list);
        this.context=context;
        this.list=list;
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);

    }

    /**
     * Ignores convertView and inflates a new row on every call, then shows the model name for
     * position pos from list.
     */
    public View getCustomView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View rowView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        TextView tv=(TextView) rowView.findViewById(android.R.id.text1);
        tv.setText(list.get(pos).getModelname());
        return rowView;

    }
}
