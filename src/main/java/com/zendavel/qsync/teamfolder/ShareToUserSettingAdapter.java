/*
 * Builds the rows of a user-picker list for sharing a folder, using the same row layout as the
 * member-edit list. Each row shows the user's name, an optional description and a checkbox. The
 * owner, matched against the server's login name, gets a fixed owner label. Rows are recycled
 * through a ViewHolder tag set in getView.
 */
package com.zendavel.qsync.teamfolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.util.VersionHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class ShareToUserSettingAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private final Context mContext;
	private ArrayList<UserInformation> mArrayList;
	private QCL_Server mServer;

	private String mQsyncVersion = "";

	public ShareToUserSettingAdapter(Context context, QCL_Server server,
			ArrayList<UserInformation> arrayList) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mServer = server;
		mArrayList = arrayList;
		mQsyncVersion = server.getQsyncVersion();
	}

	@Override
	public int getCount() {
		if (mArrayList != null) {
			return mArrayList.size();
		} else {
			return 0;
		}
	}

	/**
	 * With no list this returns the Integer 0 rather than a user.
	 */
	public Object getItem(int position) {
		if (mArrayList != null) {
			return mArrayList.get(position);
		} else {
			return 0;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Shares the row layout of the member-edit adapter, so both lists look alike.
			convertView = mInflater.inflate(
					R.layout.listview_item_team_folder_modify_share_member_setting,
					parent, false);

			viewHolder.cBox = (CheckBox) convertView
					.findViewById(R.id.checkBox_selected);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.textView_name);
			viewHolder.status = (TextView) convertView
					.findViewById(R.id.textView_status);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.textView_description);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// An empty list leaves the row unfilled instead of indexing into it.
		if (mArrayList != null && mArrayList.size() > 0) {
			updateUiInfo(viewHolder, mArrayList.get(position));
		}

		return convertView;
	}

	/**
	 * A null list is ignored and the current data stays in place.
	 */
	public void setData(ArrayList<UserInformation> arrayList) {
		if (arrayList == null) {
			return;
		}

		mArrayList = arrayList;
	}

	class ViewHolder {
		TextView name;
		TextView status;
		CheckBox cBox;
		TextView description;
	}

	private void updateUiInfo(ViewHolder viewHolder,
			UserInformation shareMemberInfo) {
		String name = shareMemberInfo.getUserInfo().getName();
		String description = shareMemberInfo.getUserInfo().getDescription();

		viewHolder.name.setText(name);

		// Descriptions appear only for non-null text on servers that pass the version check;
		// otherwise the view is hidden.
		if(description != null && VersionHelper.isVersionThen_FourZeroOne(mQsyncVersion)){
			viewHolder.description.setText(description);
			viewHolder.description.setVisibility(View.VISIBLE);			
		} else {
			viewHolder.description.setVisibility(View.GONE);
		}

		// The owner cannot be picked: the box is unchecked, not clickable, and labelled as owner.
		if (isOwnerUser(name)) {
			viewHolder.cBox.setClickable(false);
			viewHolder.cBox.setChecked(false);
			viewHolder.status.setText(mContext.getString(R.string.owner));
		} else {
			// Other users carry no status text; the box is ticked only when getSelected() is
			// exactly 1.
			viewHolder.cBox.setChecked(shareMemberInfo.getSelected() == 1 ? true : false);
			viewHolder.status.setText("");
		}
	}

	/**
	 * An exact match with the server's user name marks the owner; a null or empty name never does.
	 */
	private boolean isOwnerUser(String userName) {
		boolean isOwner = false;

		if (mServer != null && userName != null && !userName.equals("")) {
			isOwner = mServer.getUsername().equals(userName);
		}

		return isOwner;
	}
}
