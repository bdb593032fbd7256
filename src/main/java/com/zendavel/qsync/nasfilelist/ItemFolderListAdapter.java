package com.zendavel.qsync.nasfilelist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * Root folders of the server in the left folder tree (ItemFolderListFragment). It starts with
 * the Qsync folder (type 4, /home/.Qsync); team folders are entries of type 5, opened by their
 * original path (NasFileListFragment.onFolderClicked).
 */
public class ItemFolderListAdapter extends BaseAdapter {

	public static final int TYPE_QSYNC_FOLDER = 4;
	public static final int TYPE_TEAM_FOLDER = 5;

	/**
	 * One entry of the tree: its type and its folder.
	 */
	public static class ItemFolderData {
		public int mType;
		public QCL_FileItem mFileItem;

		public ItemFolderData(int type, QCL_FileItem fileItem) {
			mType = type;
			mFileItem = fileItem;
		}
	}

	private Context mContext;
	private QCL_Server mServer;
	private ListView mListView;
	private ArrayList<ItemFolderData> mItems = new ArrayList<ItemFolderData>();

	public ItemFolderListAdapter(Context context, QCL_Server server, ListView listView) {
		mContext = context;
		mServer = server;
		mListView = listView;
		QCL_FileItem qsyncFolder = new QCL_FileItem();
		qsyncFolder.setName("Qsync");
		qsyncFolder.setType(CommonResource.FOLDER_TYPE_QSYNC);
		qsyncFolder.setPath("/home/.Qsync");
		mItems.add(new ItemFolderData(TYPE_QSYNC_FOLDER, qsyncFolder));
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemFolderData data = mItems.get(position);
		int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);
		ImageView icon = new ImageView(mContext);
		icon.setImageResource(data.mType == TYPE_QSYNC_FOLDER ? MultiIconUtil.ICON_FOLDER_QSYNC : MultiIconUtil.ICON_FOLDER_QSYNC_TEAM_FOLDER);
		row.addView(icon);
		TextView name = new TextView(mContext);
		name.setPadding(pad, 0, 0, 0);
		name.setText(data.mFileItem.getName());
		row.addView(name);
		return row;
	}
}
