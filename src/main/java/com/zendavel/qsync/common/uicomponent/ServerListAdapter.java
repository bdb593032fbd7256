/*
 * Shows a copy of a server list as rows, binding each server's name, host, username, model image
 * and cloud ownership icon. Rows always get the click handler; in MODE_EDIT, the default, the edit
 * button is shown and the long-click and more-edit handlers are passed too. getView reads the mode
 * and handlers when it binds, so set them before the rows are drawn.
 */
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

public class ServerListAdapter extends BaseAdapter
{

	public static final int  MODE_NORMAL = 0;
	public static final int  MODE_EDIT = 1;
	private LayoutInflater mInflater;
	private Context				context				= null;
	private ArrayList<QCL_Server> arrayListServerData = new ArrayList<QCL_Server>();
	private Handler 	mServerMoreEditNotifyHandler;
	private Handler 	mClickItemNotifyHandler;
	private int 		mMode = MODE_EDIT;
	private Handler 	mLongClickItemNotifyHandler;

	/**
	 * Copies the elements into its own list, so later changes to array_data are not seen here; a
	 * null array_data throws.
	 */
	public ServerListAdapter(Context context, ArrayList<QCL_Server> array_data)
	{
		this.context = context;
		for (int i = 0; i < array_data.size(); i++)
		{
			arrayListServerData.add(array_data.get(i));
		}
		mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setMode( int mode ) 
	{
		mMode = mode;
	}
	
	public void setServerMoreEditNotifyHandler( Handler handler ) 
	{
		 mServerMoreEditNotifyHandler = handler;
	}
	
	public void setClickItemNotifyHandler( Handler handler )
	{
		mClickItemNotifyHandler = handler;
	}
	
	public void setLongClickItemNotifyHandler( Handler handler )
	{
		mLongClickItemNotifyHandler = handler;
	}

	@Override
	public int getCount()
	{
		return arrayListServerData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return arrayListServerData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A position past the end returns null. In normal mode the long-click and more-edit
		// handlers are not touched, so a recycled row keeps those from its previous bind.
		ServerListItem item = null;
		if( arrayListServerData.size() > position )
		{
			QCL_Server server = arrayListServerData.get(position);

			if (convertView == null)
			{
				item = (ServerListItem) mInflater.inflate(R.layout.hd_widget_server_item, null, false);
			}
			else
			{
				item = (ServerListItem ) convertView;
			}
			item.mPosition = position;
			item.setServerData(server);
			item.setServerName (server.getName());
			item.setServerHostIP (server.getHost());
			item.setServerUsername (server.getUsername());
			item.setClickItemNotifyHandler( mClickItemNotifyHandler );
			if(mMode == MODE_EDIT)
			{
				item.showEditButton( true );		
				item.setLongClickItemNotifyHandler( mLongClickItemNotifyHandler );
				item.setServerMoreEditNotifyHandler( mServerMoreEditNotifyHandler );
			}
			else
			{
				item.showEditButton( false );				
			}
			
			// When the model name maps to the unknown image, the display model name is tried and
			// its result is used as is, even if it is also unknown.
			int modelResId = QBW_ServerDisplayHelper.getImageIdFromModelName(server.getModelName());
			if (modelResId == R.drawable.qbu_ic_nas_unknown ) 
			{
				modelResId = QBW_ServerDisplayHelper.getImageIdFromModelName(server.getDisplayModelName());
			}
			item.setImageResource (modelResId);
			
			// -1 clears the icon with 0, while 0 and 1 choose the mine and shared icons; any other
			// value leaves whatever icon a recycled row already showed.
			if(server.getCloudDeviceBelongType() == -1)
			{
				item.setCloudIconImage(0);
			}
			else if(server.getCloudDeviceBelongType() == 0)
			{
				item.setCloudIconImage(R.drawable.qbu_cloud_mine_nas);
			}
			else if(server.getCloudDeviceBelongType() == 1)
			{
				item.setCloudIconImage(R.drawable.qbu_cloud_share_nas);
			}
			
		}

		return item;
	}

}
