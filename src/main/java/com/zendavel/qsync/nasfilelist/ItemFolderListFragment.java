/*
 * Shows the root list for one NAS server. The server is read from the hosting activity's intent
 * extra "server" and handed to an ItemFolderListAdapter bound to the list view. Static helpers
 * fill a NAS header row with an icon, the server name and an added logout button. They also attach
 * click listeners to the transfer status, settings and qgenie views when the layout contains them.
 * Each instance overload applies its static counterpart to mRootView, so it must be called after
 * onCreateView has inflated the view.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

public class ItemFolderListFragment extends Fragment
{
	/**
	 * The logout button gets this id while sharing the row's listener. That lets the listener tell
	 * a logout click apart from a row click by view id.
	 */
	public static final int ID_LOGOUT = 1000;
	
	private View mRootView = null;
	
	private ListView mListView = null;
	
	private ItemFolderListAdapter mListAdapter = null;
	
	private QCL_Server SelServer=null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// If the intent lacks the "server" extra, SelServer stays null and the adapter is built
		// with a null server.
		Intent mIntent = this.getActivity().getIntent();
		
		if(mIntent!=null)
		{
			SelServer=(QCL_Server) mIntent.getParcelableExtra("server");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mRootView = inflater.inflate(R.layout.hd_root_view, container, false);
	
		if(mRootView == null)
			return null;
		
		mListView = (ListView)mRootView.findViewById(R.id.rootListView);
		// Focusable children inside rows can take focus themselves instead of the whole row taking
		// it.
		mListView.setItemsCanFocus(true);
		
		mListAdapter = new ItemFolderListAdapter(this.getActivity(), SelServer, mListView);
		mListView.setAdapter(mListAdapter);

		return mRootView;
	}
	
	public View getRootView()
	{
		return mRootView;
	}
	
	public ListView getListView(){
		return mListView;
	}
	
	public ListAdapter getListAdapter(){
		return mListAdapter;
	}
	
	public void initNasItemLayout(String nasName, View.OnClickListener lsn)
	{
		// This depends on onCreateView having set mRootView, and the header row must carry the id
		// rootItem.
		initNasItemLayout(this.getActivity(), mRootView.findViewById(R.id.rootItem), nasName, lsn);
	}
	
	public static void initNasItemLayout(Context context, View convertView, String nasName, View.OnClickListener lsn)
	{
		if(convertView != null)
		{
			if(convertView != null && lsn != null)
				convertView.setOnClickListener(lsn);
			
			ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
			if(iconView != null)
				iconView.setImageResource(R.drawable.ic_tree_nas);
			
			// A null or empty name leaves whatever title the layout already shows.
			if(nasName != null && nasName.length() > 0)
			{
				TextView mNasName = (TextView)convertView.findViewById(R.id.title);
				if(mNasName != null)
					mNasName.setText(nasName);
			}
				
			
			LinearLayout imageView = (LinearLayout) convertView.findViewById(R.id.widget_frame);
			if(imageView != null && context != null)
			{
				try
				{
					// A new button is created on every call. Calling this twice on the same row
					// therefore adds two logout buttons to widget_frame.
					ImageView btnLogout = new ImageView(context);
					if(btnLogout != null)
					{
						btnLogout.setId(ID_LOGOUT);
						btnLogout.setImageResource(R.drawable.ic_tree_logout);
						btnLogout.setBackgroundResource(R.drawable.hd_left_drawer_list_selector);
						btnLogout.setFocusable(true);
						
						if(lsn != null)
							btnLogout.setOnClickListener(lsn);
			    		
						// Pressing down on a D-pad from the logout button moves focus into the
						// root list.
						btnLogout.setNextFocusDownId(R.id.rootListView);
						
						imageView.addView(btnLogout);
						// The frame becomes visible only once the button has been added, so it
						// stays hidden if the context is null.
						imageView.setVisibility(View.VISIBLE);
					}
				}
				catch(Exception e)
				{
					// A failure while building the button is only logged, and the row keeps its
					// icon and title.
					DebugLog.log("Exception: " + e.toString());
				}
			}
		}
	}
	
	public void setTransferStatusClickListener(View.OnClickListener lsn)
	{
		setTransferStatusClickListener(mRootView, lsn);
	}
	
	public static void setTransferStatusClickListener(View convertView, View.OnClickListener lsn)
	{
		// Unlike initNasItemLayout, convertView must not be null here. A layout without this view
		// is simply skipped.
		View dateView = convertView.findViewById(R.id.transferStatus);
		if(dateView != null)
			dateView.setOnClickListener(lsn);
	}
	
	public void setSettingsClickListener(View.OnClickListener lsn)
	{
		setSettingsClickListener(mRootView, lsn);
	}
	
	public static void setSettingsClickListener(View convertView, View.OnClickListener lsn)
	{
		// The same pattern applies to the settings view: the listener is attached only if the id
		// is found.
		View dateView = convertView.findViewById(R.id.settings);
		if(dateView != null)
			dateView.setOnClickListener(lsn);
	}
	
	public void setQgenieClickListener(View.OnClickListener lsn)
	{
		setQgenieClickListener(mRootView, lsn);
	}
	
	public static void setQgenieClickListener(View convertView, View.OnClickListener lsn)
	{
		// The qgenie view follows the same rule, and passing a null listener clears any earlier
		// one.
		View dateView = convertView.findViewById(R.id.qgenie);
		if(dateView != null)
			dateView.setOnClickListener(lsn);
	}
}
