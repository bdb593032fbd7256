/*
 * Builds every row and header in code for a sticky header list. A row's state comes from its event
 * type and its status, taken from the first receiver when there is one and from the folder
 * otherwise. That one state picks both the header text and the buttons, so getActions and
 * getStateTextResId must stay in step. Each button click goes through onAction to the listener's
 * matching method, with the row's position and item.
 */
package com.zendavel.qsync.teamfolder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Rows of the team folder manager (TeamFolderFragment), grouped under a header per state.
 * A folder shared by me (event type 4) offers modify and unshare. A folder shared with me offers,
 * by its event status: accept and reject while the invitation waits, leave once accepted (32),
 * remove once declined (16) or left (128). Each button calls the matching
 * TeamFolderItemBtnClickListener method with the row position and item.
 */
public class TeamFolderAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	public static final int EVENT_TYPE_SHARE = 4;
	public static final int STATUS_DENIED = 16;
	public static final int STATUS_ACCEPTED = 32;
	/**
	 * A status other than these three, such as an invitation still waiting, falls to the default
	 * branches.
	 */
	public static final int STATUS_LEFT = 128;

	private Context mContext;
	private QCL_Server mServer;
	/**
	 * Held by reference; setData only swaps it and does not redraw, so the caller has to call
	 * notifyDataSetChanged.
	 */
	private ArrayList<qbox_team_folder.TeamFolderItem> mList;
	/**
	 * While no listener is set, button clicks do nothing.
	 */
	private TeamFolderItemBtnClickListener mListener = null;

	public TeamFolderAdapter(Context context, QCL_Server server, ArrayList<qbox_team_folder.TeamFolderItem> list) {
		mContext = context;
		mServer = server;
		mList = list;
	}

	public void setData(ArrayList<qbox_team_folder.TeamFolderItem> list) {
		mList = list;
	}

	public void setTeamFolderItemBtnClickListener(TeamFolderItemBtnClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		// A null list counts as no rows.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The event status of a row: its first receiver's when it has one (the signed-in user's for a
	 * folder shared with me; accepting updates it, TeamFolderFragment.updateTeamFolderListEventStatus),
	 * else the folder's.
	 */
	static int getStatus(qbox_team_folder.TeamFolderItem item) {
		ArrayList<qbox_team_folder.Receiver> receivers = item.getreceiver();
		// For example, receivers holding one entry with status 32 give 32 whatever the folder's
		// own status is; a null or empty receiver list falls back to item.getStatus().
		return receivers != null && !receivers.isEmpty() ? receivers.get(0).getStatus() : item.getStatus();
	}

	/**
	 * The button actions a row offers, in display order.
	 */
	static TeamFolderDefineValue.ShareBtnAction[] getActions(qbox_team_folder.TeamFolderItem item) {
		// The owner check comes before the status check, so a type 4 row offers modify and unshare
		// whatever its status.
		if (item.getType() == EVENT_TYPE_SHARE) {
			return new TeamFolderDefineValue.ShareBtnAction[]{TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_MODIFY,
					TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_UNSHARE};
		}
		// For example, status 8 matches no case and gets accept and reject; so does any other
		// unlisted status.
		switch (getStatus(item)) {
		case STATUS_ACCEPTED:
			return new TeamFolderDefineValue.ShareBtnAction[]{TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_LEAVE};
		case STATUS_DENIED:
		case STATUS_LEFT:
			return new TeamFolderDefineValue.ShareBtnAction[]{TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_REMOVE};
		default:
			return new TeamFolderDefineValue.ShareBtnAction[]{TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_ACCEPT,
					TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_DENY};
		}
	}

	private int getStateTextResId(qbox_team_folder.TeamFolderItem item) {
		if (item.getType() == EVENT_TYPE_SHARE) {
			return R.string.owner;
		}
		switch (getStatus(item)) {
		case STATUS_ACCEPTED:
			return R.string.accept;
		case STATUS_DENIED:
			return R.string.declined;
		case STATUS_LEFT:
			return R.string.left;
		default:
			return R.string.still_waiting;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final qbox_team_folder.TeamFolderItem item = mList.get(position);
		// 8 dp turned into pixels, for example 16 px at density 2.0; the cast cuts off any
		// fraction.
		int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);

		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);

		ImageView icon = new ImageView(mContext);
		icon.setImageResource(MultiIconUtil.ICON_FOLDER_QSYNC_TEAM_FOLDER);
		row.addView(icon);

		LinearLayout texts = new LinearLayout(mContext);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(pad, 0, pad, 0);
		TextView name = new TextView(mContext);
		String displayName = item.getDisplayName();
		// The folder name is shown when the display name is null or empty.
		name.setText(displayName != null && displayName.length() > 0 ? displayName : item.getName());
		TextView path = new TextView(mContext);
		path.setText(item.getOriginal_path());
		texts.addView(name);
		texts.addView(path);
		// Width 0 with weight 1 lets the texts take whatever space the icon and buttons leave.
		row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		// Each row gets a new view, as convertView is not reused, and every click handler keeps
		// this row's position and item.
		for (final TeamFolderDefineValue.ShareBtnAction action : getActions(item)) {
			Button button = new Button(mContext);
			// A focusable button inside a ListView row keeps the row from getting item clicks, so
			// focus is turned off.
			button.setFocusable(false);
			button.setText(getActionTextResId(action));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAction(action, v, position, item);
				}
			});
			row.addView(button);
		}
		return row;
	}

	private int getActionTextResId(TeamFolderDefineValue.ShareBtnAction action) {
		switch (action) {
		case SHARE_BTN_ACTION_MODIFY:
			return R.string.appui_modify;
		case SHARE_BTN_ACTION_UNSHARE:
			return R.string.appui_unshare;
		case SHARE_BTN_ACTION_ACCEPT:
			return R.string.accept;
		case SHARE_BTN_ACTION_DENY:
			return R.string.appui_reject;
		case SHARE_BTN_ACTION_LEAVE:
			return R.string.appui_leave;
		default:
			// The default covers the remove action and any action not listed above.
			return R.string.appui_remove;
		}
	}

	private void onAction(TeamFolderDefineValue.ShareBtnAction action, View v, int position, qbox_team_folder.TeamFolderItem item) {
		if (mListener == null) {
			return;
		}
		switch (action) {
		case SHARE_BTN_ACTION_MODIFY:
			mListener.OnEditBtnClick(v, position, item);
			break;
		case SHARE_BTN_ACTION_UNSHARE:
			mListener.OnUnshareBtnClick(v, position, item);
			break;
		case SHARE_BTN_ACTION_ACCEPT:
			mListener.OnAcceptBtnClick(v, position, item);
			break;
		case SHARE_BTN_ACTION_DENY:
			mListener.OnDenyBtnClick(v, position, item);
			break;
		case SHARE_BTN_ACTION_LEAVE:
			mListener.OnLeaveBtnClick(v, position, item);
			break;
		// The remove action and any other value call OnRemoveShareEventBtnClick, as in
		// getActionTextResId.
		default:
			mListener.OnRemoveShareEventBtnClick(v, position, item);
			break;
		}
	}

	/**
	 * Rows in the same state share a header; the id is the state's text.
	 */
	@Override
	public long getHeaderId(int position) {
		// The string resource id is the header id, so rows with the same state text share a
		// header, for example every status 32 row gets R.string.accept. Rows are not sorted here,
		// so rows of one state share a header only when they sit next to each other in the list.
		return getStateTextResId(mList.get(position));
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A TextView handed back by the list is reused; anything else is replaced with a new one.
		TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		int pad = (int) (4 * mContext.getResources().getDisplayMetrics().density);
		header.setPadding(pad * 2, pad, pad * 2, pad);
		// Opaque light grey, written as ARGB.
		header.setBackgroundColor(0xFFEEEEEE);
		header.setText(getStateTextResId(mList.get(position)));
		return header;
	}
}
