/*
 * Shows the months from Constant.getDates() and reports a tapped month to the host activity
 * through OnStatementFragmentClickListener. It passes a Bundle with "recharge" (the month) and
 * "year", the same keys RechargeHistoryFragment reads. onAttach stores the activity as the
 * listener. The view is inflated once and kept; on later calls it is detached from its old parent
 * and returned again. The soft keyboard is hidden both through the window mode and once the
 * activity is created.
 */
package com.valnovik.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovik.R;
import com.valnovik.utils.ConnectionDetector;
import com.valnovik.utils.Constant;
import com.valnovik.utils.UserDate;

import java.util.List;

public class RechargeMonthFragment extends Fragment {
	ConnectionDetector connectionDetector;
	private View view;
	ListView listView;
	Bundle bundl = new Bundle();
	/**
	 * Stays null when the activity does not implement the interface, because the
	 * ClassCastException in onAttach is swallowed.
	 */
	OnStatementFragmentClickListener statementListener;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getView is non-null here because onCreateView has already returned the inflated view.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			statementListener = (OnStatementFragmentClickListener)activity;
		}
		catch(ClassCastException e)
		{}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// The cached view survives the view being torn down, so going back to this fragment reuses
		// it rather than inflating again.
		if (view == null) {
			view = inflater.inflate(R.layout.recharge_statement_month, container, false);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			listView = (ListView) view.findViewById(R.id.listview);
			Bundle args = getArguments();

			MyArrayAdapter monthArrayAdapter = new MyArrayAdapter(getActivity(), Constant.getDates());
			this.listView.setAdapter(monthArrayAdapter);		

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					bundl = new Bundle();
					// Counts the decimal digits of position+1: position 0 gives log10(1)=0, so 1,
					// while position 9 gives log10(10)=1, so 2. Both branches below put the same
					// values, so the count only shows up in the log.
					int length = (int)(Math.log10(position+1))+1;
					Log.d("length",""+length);
					if(length ==1)
					{
						// Keeps the first two characters of the month and four of the year,
						// trimmed. "03 March" gives "03", and a string shorter than that makes
						// substring throw.
						bundl.putString("recharge", ((UserDate)parent.getItemAtPosition(position)).getMonth().substring(0,2).trim());
						bundl.putString("year", ((UserDate)parent.getItemAtPosition(position)).getYear().substring(0,4).trim());
						// Every tap passes 0 as resNumber.
						statementListener.onStatementFragmentClick(bundl, 0);
					}
					else
					{
						bundl.putString("recharge", ((UserDate)parent.getItemAtPosition(position)).getMonth().substring(0,2).trim());
						bundl.putString("year", ((UserDate)parent.getItemAtPosition(position)).getYear().substring(0,4).trim());
						statementListener.onStatementFragmentClick(bundl, 0);
					}
				}
			});
		} 
		else if (view.getParent() != null)
		{
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;	
	}	

	/**
	 * Keeps its own reference to the list, and count, item, id and position all read that list
	 * directly; an item's id is its position.
	 */
	public class MyArrayAdapter extends ArrayAdapter<UserDate>
	{		
		List<UserDate> userDateList;
		private Context mContext;	

		public MyArrayAdapter(Context context, List<UserDate> userDateList)
		{
			super(context, android.R.layout.simple_list_item_1, userDateList);
			this.userDateList = userDateList;
			mContext = context;

		}

		@Override
		public int getCount() 
		{
			return userDateList.size();
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public UserDate getItem(int position) 
		{

			return userDateList.get(position);
		}

		@Override
		public int getPosition(UserDate item) 
		{
			return userDateList.indexOf(item);
		}

		/**
		 * The row's TextView is stored as the view's tag, so recycled rows skip findViewById.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TextView monthTextView;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);            

				//contains only a single TextView in this case
				monthTextView = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(monthTextView);

			} else {
				monthTextView = (TextView) convertView.getTag();
			}
			// Builds the row text by formatting the month into the txt_text_short string resource.
			String spinnerMonth = getString(R.string.txt_text_short, userDateList.get(position).getMonth());
			monthTextView.setText(spinnerMonth);
			Resources resources = getResources();
			// The colour is set again on every bind, so a recycled row never keeps a different
			// colour.
			int color = resources.getColor(android.R.color.primary_text_light);
			monthTextView.setTextColor(color);
			return convertView;
		}

	}

	public interface OnStatementFragmentClickListener
	{
		public void onStatementFragmentClick(Bundle args, int resNumber);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
