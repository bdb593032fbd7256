package com.zendavel.qsync.common.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.qsync.R;
import com.lanmetro.base.wrapper.utility.QBW_ServerDisplayHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * Adapter for the NAS found by the LAN search (SearchLocalServerListActivity). Unlike
 * ServerListAdapter it keeps the caller's list itself: the search refills that list and calls
 * notifyDataSetChanged. Rows are ServerListItem without edit button; a tap goes to the click
 * handler with the position in arg1.
 */
public class AutoScanAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private ArrayList<QCL_Server> mServerList;
	private Handler mClickItemNotifyHandler = null;

	public AutoScanAdapter(Context context, ArrayList<QCL_Server> serverList)
	{
		mInflater = LayoutInflater.from(context);
		mServerList = serverList;
	}

	public void setClickItemNotifyHandler(Handler handler)
	{
		mClickItemNotifyHandler = handler;
	}

	@Override
	public int getCount()
	{
		return mServerList != null ? mServerList.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mServerList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ServerListItem item;
		if (convertView instanceof ServerListItem)
		{
			item = (ServerListItem) convertView;
		}
		else
		{
			item = (ServerListItem) mInflater.inflate(R.layout.hd_widget_server_item, parent, false);
		}
		QCL_Server server = mServerList.get(position);
		item.mPosition = position;
		item.setServerData(server);
		item.setServerName(server.getName());
		item.setServerHostIP(server.getHost());
		item.setServerUsername("");
		item.showEditButton(false);
		item.setClickItemNotifyHandler(mClickItemNotifyHandler);

		int modelResId = QBW_ServerDisplayHelper.getImageIdFromModelName(server.getModelName());
		if (modelResId == R.drawable.qbu_ic_nas_unknown)
		{
			modelResId = QBW_ServerDisplayHelper.getImageIdFromModelName(server.getDisplayModelName());
		}
		item.setImageResource(modelResId);
		item.setCloudIconImage(0);
		return item;
	}
}
