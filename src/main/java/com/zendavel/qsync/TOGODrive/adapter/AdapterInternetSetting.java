/*
 * Shows rows built from string maps and picks between two row layouts by whether a map's "value"
 * is non-null: two lines for name and value, or one line for name alone. getItemViewType and
 * getView apply the same test, so the list only hands back a recycled view of the matching layout.
 */
package com.zendavel.qsync.TOGODrive.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavel.qsync.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterInternetSetting extends BaseAdapter{
	private Activity activity;
	public  ArrayList<HashMap<String, String>> list;
	/**
	 * Static and so shared by every instance. Each constructor replaces it.
	 */
	private static LayoutInflater inflater=null;
	public AdapterInternetSetting(Activity activity,ArrayList<HashMap<String, String>> arrayList) {
		this.activity = activity;
		list = arrayList;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the row's map.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the two-line layout and type 1 the one-line layout. Both must stay below
		// getViewTypeCount's 2 and match getView's branch. For example,
		// {"name":"Status","value":"Connected"} gives type 0, and {"name":"Status"} gives type 1.
		return list.get(position).get("value")!=null ? 0 : 1;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		HashMap<String, String> hashmap = list.get(position);
		
		View vi=convertView;
		// A passed-in convertView of the same view type is reused, and its text is set again.
		{
			if(hashmap.get("value")!=null)
			{
				
				if(vi==null)
					vi = inflater.inflate(R.layout.adapter_internet_two_line, null);
				TextView txt_name = (TextView)vi.findViewById(R.id.txt_name);
				// The map must hold "name", since toString is called on it directly.
				txt_name.setText(hashmap.get("name").toString());
				txt_name.setFocusable(false);
				
				TextView txt_value = (TextView)vi.findViewById(R.id.txt_value);
				txt_value.setText(hashmap.get("value").toString());
				txt_value.setFocusable(false);
				
				
			}
			else
			{
				
				if(vi==null)
					vi = inflater.inflate(R.layout.adapter_internet_one_line, null);
				TextView txt_name = (TextView)vi.findViewById(R.id.txt_name);
				txt_name.setText(hashmap.get("name").toString());
				txt_name.setFocusable(false);
				
			}
		}
		
		return vi;
	}

	

}
