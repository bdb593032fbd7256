package com.zendavel.qsync.common.uicomponent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

import java.util.ArrayList;

/**
 * List adapter for NAS files in a single or multiple pick list (ContactsBackupList). Like a
 * SimpleAdapter, from[i] names what goes into the view to[i] of the row layout: "ItemImage" the
 * file icon, then its thumbnail; "ItemTitle" the name; "ItemText" the modification time;
 * "ItemSize" the size; "listImage" the pick mark.
 * The pick mark shows only in multiple pick mode (MODE_MULTI_PICK), ticked when the list view has
 * the row checked; in single pick mode a tap opens the file and no mark is shown.
 */
public class MultiSelectAdapter extends BaseAdapter {

    public static final int MODE_SINGLE_PICK = 0;
    public static final int MODE_MULTI_PICK = 1;

    /**
     * Edge in pixels of the thumbnail asked for by generateUrl.
     */
    private static final int THUMBNAIL_SIZE = 320;

    /**
     * Tap on a row's info button.
     */
    public interface OnFileInfoClickListener {
        void onFileInfoClick(boolean isDir, int position, QCL_FileItem item, Drawable drawable, QCL_Server server, QCL_Session session);
    }

    /**
     * Tap and long press on a row.
     */
    public interface OnFileItemClickListener {
        void onFileItemClick(AdapterView<?> parent, View view, int position, long id);

        boolean onFileItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private QCL_Server mServer;
    private QCL_Session mSession;
    private ArrayList<QCL_FileItem> mFileList;
    private int mResource;
    private String[] mFrom;
    private int[] mTo;
    private int mPickMode;
    private ListView mListView;

    public MultiSelectAdapter(Context context, QCL_Server server, QCL_Session session, ArrayList<QCL_FileItem> fileList,
                              int resource, String[] from, int[] to, int pickMode, ListView listView) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mServer = server;
        mSession = session;
        mFileList = fileList;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mPickMode = pickMode;
        mListView = listView;
    }

    /**
     * URL of the NAS thumbnail of item, e.g. the picture a cast device shows for it.
     */
    public static String generateUrl(QCL_Session session, QCL_FileItem item) {
        if (session == null || item == null) {
            return "";
        }
        return CommonResource.generateThumbUrl(session, item, THUMBNAIL_SIZE);
    }

    @Override
    public int getCount() {
        return mFileList != null ? mFileList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
        QCL_FileItem item = mFileList.get(position);
        for (int i = 0; i < mFrom.length && i < mTo.length; i++) {
            View view = row.findViewById(mTo[i]);
            if (view == null) {
                continue;
            }
            String key = mFrom[i];
            if (key.equals("ItemImage") && view instanceof ImageView) {
                CommonResource.showThumbnailByImageLoader(mContext, mSession, item, (ImageView) view, null);
            } else if (key.equals("ItemTitle") && view instanceof TextView) {
                ((TextView) view).setText(item.getName());
            } else if (key.equals("ItemText") && view instanceof TextView) {
                ((TextView) view).setText(ViewHolderListFolder.formatTime(item.getTime()));
            } else if (key.equals("ItemSize") && view instanceof TextView) {
                String size = item.getSize();
                ((TextView) view).setText(size != null && size.matches("\\d+")
                        ? QCL_FileSizeConvert.convertToStringRepresentation(mContext, Long.parseLong(size)) : "");
            } else if (key.equals("listImage") && view instanceof ImageView) {
                bindPickMark((ImageView) view, position);
            }
        }
        return row;
    }

    private void bindPickMark(ImageView view, int position) {
        if (!showsPickMark()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setImageResource(isPicked(position) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }

    boolean showsPickMark() {
        return mPickMode == MODE_MULTI_PICK;
    }

    boolean isPicked(int position) {
        return showsPickMark() && mListView != null && mListView.isItemChecked(position);
    }
}
