/*
 * Supplies list rows that pair a text label with an icon resource, taken from two parallel lists
 * in which the entries at one index form a single row.
 */
package com.zendavel.qsync.TOGODrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qsync.R;

import java.util.ArrayList;

public class AdapterFragment extends BaseAdapter{
	ArrayList<String> items = new ArrayList<String>();
	ArrayList<Integer> imageID = new ArrayList<Integer>();
	private LayoutInflater inflater;
	/**
	 * The lists are stored as passed. The row count follows items, so imgID needs at least as many
	 * entries.
	 */
	public AdapterFragment(ArrayList<String> list,ArrayList<Integer> imgID,Context context){
		items = list;
		imageID = imgID;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and any recycled convertView is dropped. The icon
		// is set as a background and the detail image is always hidden.
		convertView = inflater.inflate(R.layout.adapter_file_exploser, null);
	
		TextView tv = (TextView)convertView.findViewById(R.id.tvFileName);	
		tv.setText(items.get(position));
		
		ImageView img = (ImageView)convertView.findViewById(R.id.imvIcon);		
		img.setBackgroundResource(imageID.get(position));
		ImageView iv2 = (ImageView)convertView.findViewById(R.id.imvDetail);				
		iv2.setVisibility(View.GONE);
		return convertView;
	}

}
