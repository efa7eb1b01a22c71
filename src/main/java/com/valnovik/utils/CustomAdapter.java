/*
 * Shows each VtypeSettergetter in a spinner or list by its getVcode text. The closed view and the
 * drop-down rows both use the same single-line platform layout.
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

public class CustomAdapter extends ArrayAdapter<VtypeSettergetter>{

	Context context;
	ArrayList<VtypeSettergetter> list;
	int resourceId;
	/**
	 * resourceId is passed only to ArrayAdapter's constructor; the rows themselves are built by
	 * getCustomView.
	 */
	public CustomAdapter(Context context, ArrayList<VtypeSettergetter> list, int resourceId) {
		super(context, resourceId, list);
		this.context = context;
		this.list = list;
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
	
	public View getCustomView(int position, View convertView, ViewGroup parent) {

		
	    // The context must be an Activity, or this cast throws ClassCastException.
	    LayoutInflater inflater=((Activity)context).getLayoutInflater();
	    // A new row is inflated on every call; the convertView passed in is replaced, not reused.
	    convertView=inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
	   
	    TextView aView = (TextView)convertView.findViewById(android.R.id.text1);
	    aView.setText(list.get(position).getVcode());
		return convertView;
	}
	
}
