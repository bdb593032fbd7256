/*
 * Builds the rows of a team-folder member list. Each row shows a name, an optional description, an
 * invitation status and a selection checkbox. The server supplied at construction decides two
 * things: which row is the owner, by user name, and whether descriptions are shown, by its Qsync
 * version. getView reuses recycled rows through a ViewHolder tag and fills them in updateUiInfo.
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

public class ModifyShareMemberSettingAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private final Context mContext;
	private ArrayList<ShareMemberInformation> mArrayList;
	private QCL_Server mServer;

	/**
	 * Read once in the constructor; a later change to the server's version is not picked up.
	 */
	private String mQsyncVersion = "";

	public ModifyShareMemberSettingAdapter(Context context, QCL_Server server,
			ArrayList<ShareMemberInformation> arrayList) {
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
	 * With no list this returns the Integer 0 rather than a member.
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

		// A fresh row is inflated only when no recycled view is offered; recycled rows keep their
		// holder in the view tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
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

		// The size check keeps an empty list from being indexed; the row is then returned without
		// its contents filled in.
		if (mArrayList != null && mArrayList.size() > 0) {
			updateUiInfo(viewHolder, mArrayList.get(position));
		}

		return convertView;
	}

	/**
	 * A null list is ignored and the current data stays in place.
	 */
	public void setData(ArrayList<ShareMemberInformation> arrayList) {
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
			ShareMemberInformation shareMemberInfo) {
		int status = shareMemberInfo.getShareMemberUserInfo().getEvent_status();
		String name = shareMemberInfo.getShareMemberUserInfo().getName();
		String description = shareMemberInfo.getShareMemberUserInfo().getDescription();

		viewHolder.name.setText(name);

		// A description shows only when it is non-null and the server version passes the version
		// check; otherwise the view is hidden, so text from a recycled row does not show.
		if(description != null && VersionHelper.isVersionThen_FourZeroOne(mQsyncVersion)){
			viewHolder.description.setText(description);
			viewHolder.description.setVisibility(View.VISIBLE);			
		}
		else{
			viewHolder.description.setVisibility(View.GONE);
		}

		// The owner's row gets a non-clickable, unchecked box and the owner label, and the status
		// switch is skipped.
		if (isOwnerUser(name)) {
			viewHolder.cBox.setClickable(false);
			viewHolder.cBox.setChecked(false);
			viewHolder.status.setText(mContext.getString(R.string.owner));
			return;
		}

		// The checkbox follows getSelected() == 1 in every case. For 32 (accept) and 8 (still
		// waiting), a selected value of -1 also shows as checked; for example, a waiting member
		// with -1 appears ticked, while a declined one (16) with -1 does not.
		switch (status) {
		case 16:
			viewHolder.cBox
					.setChecked(shareMemberInfo.getSelected() == 1 ? true
							: false);
			viewHolder.status.setText(mContext.getString(R.string.declined));
			break;
		case 128:
			viewHolder.cBox
					.setChecked(shareMemberInfo.getSelected() == 1 ? true
							: false);
			viewHolder.status.setText(mContext.getString(R.string.left));
			break;
		case 32:
			if (shareMemberInfo.getSelected() == -1) {
				viewHolder.cBox.setChecked(true);
			} else {
				viewHolder.cBox
						.setChecked(shareMemberInfo.getSelected() == 1 ? true
								: false);
			}

			viewHolder.status.setText(mContext.getString(R.string.accept));
			break;
		case 8:
			if (shareMemberInfo.getSelected() == -1) {
				viewHolder.cBox.setChecked(true);
			} else {
				viewHolder.cBox
						.setChecked(shareMemberInfo.getSelected() == 1 ? true
								: false);
			}

			viewHolder.status
					.setText(mContext.getString(R.string.still_waiting));
			break;
		default:
			viewHolder.cBox
					.setChecked(shareMemberInfo.getSelected() == 1 ? true
							: false);
			viewHolder.status.setText("");
			break;
		}
	}

	/**
	 * Compares the row's name exactly with the server's login user name; a null or empty name is
	 * never the owner.
	 */
	private boolean isOwnerUser(String userName) {
		boolean isOwner = false;

		if (mServer != null && userName != null && !userName.equals("")) {
			isOwner = mServer.getUsername().equals(userName);
		}

		return isOwner;
	}
}
