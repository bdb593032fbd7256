/*
 * Shows a folder picker list for choosing an upload destination, drawing each row from folderList
 * by position rather than from the map data handed to SimpleAdapter. Tapping a row that reports
 * subfolders pushes a FolderInfo onto the selector activity's current-path list and sends message
 * 0 to its handlerInit so the activity can reload. Ticking a row's checkbox makes it the single
 * selected folder: it builds the upload path from the path list plus the row name, stores it in
 * the activity, and redraws. The adapter shares state with the activity through
 * getCurrentFolderPath, getUploadFolderPath and setUploadFolderPath, and keeps the selected row
 * itself in currentFolderItem.
 */
package com.zendavel.qsync.uploadfile.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FolderListSimpleAdapter extends SimpleAdapter {

    /**
     * getView indexes this list with the positions the superclass hands out, so it must hold at
     * least as many entries as the data list passed to super.
     */
    private ArrayList<QCL_FileItem> folderList;
    private Context mContext;
    /**
     * The one checked folder, or null when none is chosen; it is shared by all rows, so checking
     * one row replaces the earlier choice on the next redraw.
     */
    private QCL_FileItem currentFolderItem;
    private UploadFolderSelectorActivity uploadPhotosFolderSelector = null;
    private LayoutInflater mInflater = null;
    private Drawable mDrawableListShareFolderItem = null;
    private Drawable mDrawableListFolderItem = null;
    private Drawable mDrawableListQsyncFolderItem = null;
    private Drawable mDrawableListQsyncTeamFolderRootItem = null;

    public FolderListSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                                   int resource, String[] from, int[] to, UploadFolderSelectorActivity uploadPhotosFolderSelector, ArrayList<QCL_FileItem> folderList) {
        super(context, data, resource, from, to);
        this.mContext = context;
        this.folderList = folderList;
        this.uploadPhotosFolderSelector = uploadPhotosFolderSelector;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The share-folder and plain-folder drawables load the same icon but are kept in separate
        // fields.
        this.mDrawableListShareFolderItem = mContext.getResources().getDrawable(MultiIconUtil.ICON_FOLDER);
        this.mDrawableListFolderItem = mContext.getResources().getDrawable(MultiIconUtil.ICON_FOLDER);
        this.mDrawableListQsyncFolderItem = mContext.getResources().getDrawable(MultiIconUtil.ICON_FOLDER_QSYNC);
        this.mDrawableListQsyncTeamFolderRootItem =  mContext.getResources().getDrawable(R.drawable.qbu_ic_filetype_teamfolders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // pos is captured for the listeners below; each getView call attaches fresh listeners to
        // the possibly recycled view, so pos always matches the row it now shows.
        final int pos = position;
        final QCL_FileItem currentview = folderList.get(position);
        View view = convertView;

        if (view == null) {
            // Create a new view if it hasn't been created.
            view  = mInflater.inflate(R.layout.hd_folder_listview_item, null);
        } 

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored while no network is available.
                if(QCL_NetworkCheck.networkIsAvailable(mContext)){
                    QCL_FileItem fileItem = folderList.get(pos);

                    DebugLog.log("on clicked: " + fileItem.getName());

                    // Rows without subfolders do not navigate.
                    if(fileItem.isHasSubFolder()){
                        DebugLog.log("on clicked: " + fileItem.getName());

                        if(fileItem.getTargetPath().contains("/.Qtf_TeamFolder")){
                            String targetPath = ListController.getAvailableFolderPath(fileItem.getTargetPath());
                            String finalFolder = targetPath.substring(targetPath.lastIndexOf("/") + 1, targetPath.length());
                            if(targetPath.contains("qtf://") && !finalFolder.equals(fileItem.getName())) {
                                uploadPhotosFolderSelector.getCurrentFolderPath().add(new FolderInfo("/" + targetPath, "/" + fileItem.getTitle(), CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB));
                            } else {
                                uploadPhotosFolderSelector.getCurrentFolderPath().add(new FolderInfo("/" + fileItem.getName()));
                            }
                        } else if(fileItem.getName().equals(".Qtf_TeamFolder")){
                            // The team-folder root itself is pushed with the
                            // FOLDER_TYPE_QSYNC_TEAM type instead of as a plain folder.
                            uploadPhotosFolderSelector.getCurrentFolderPath().add(new FolderInfo("/" + fileItem.getName(), "/" + fileItem.getName(), CommonResource.FOLDER_TYPE_QSYNC_TEAM));
                        } else {
                            uploadPhotosFolderSelector.getCurrentFolderPath().add(new FolderInfo("/" + fileItem.getName()));
                        }
                        // Sent only after the path entry is added, so whatever handles message 0
                        // already sees the new path.
                        uploadPhotosFolderSelector.handlerInit.sendEmptyMessage(0);
                    }
                }
            }
        });

        TextView itemTitle = (TextView) view.findViewById(R.id.ItemTitle);
        CheckBox folderBox = (CheckBox) view.findViewById(R.id.multiSelect_cb);
        ImageView nas_itemImage = (ImageView) view.findViewById(R.id.ItemImage);
        ImageView itemImage = (ImageView) view.findViewById(R.id.listImage);

        DebugLog.log("uploadPhotosFolderSelector.getUploadFolderPath(): " + uploadPhotosFolderSelector.getUploadFolderPath());

        // Below the root, meaning the upload path is neither "" nor "/", rows get the plain folder
        // icon, or the team icon for ".Qtf_TeamFolder". At the root, "Qsync" gets its own icon and
        // every other row gets the share icon.
        if(!uploadPhotosFolderSelector.getUploadFolderPath().equals("") && !uploadPhotosFolderSelector.getUploadFolderPath().equals("/")){
            if(currentview.getName().equals(".Qtf_TeamFolder")){
                itemImage.setImageDrawable(mDrawableListQsyncTeamFolderRootItem);
            }else {
                itemImage.setImageDrawable(mDrawableListFolderItem);
            }
        }else if(currentview.getName().equals("Qsync")){
            itemImage.setImageDrawable(mDrawableListQsyncFolderItem);
        }else {
            itemImage.setImageDrawable(mDrawableListShareFolderItem);
        }

        // This runs after the icon choice above, so ".." always ends up with the undo icon.
        if(currentview.getName().equals("..")){
            itemImage.setImageResource(R.drawable.ico_undo);
        }

        // The team root shows a localized label, team sub folders show their title, and all other
        // rows show their name.
        if(currentview.getName().equals(".Qtf_TeamFolder")){
            itemTitle.setText(mContext.getString(R.string.accepted_team_folder));
        } else if(currentview.getType().equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)){
            itemTitle.setText(currentview.getTitle());
        } else{
            itemTitle.setText(currentview.getName());
        }

        // Only the row whose index equals currentFolderItem's index is checked; for example, with
        // the selection at index 2, only row 2 is ticked. Every other branch sets the box
        // unchecked, so a recycled view never keeps an old tick.
        if(currentFolderItem != null && folderList.indexOf(currentFolderItem)==position){
            folderBox.setChecked(true);
        }else if(uploadPhotosFolderSelector.getUploadFolderPath().equals("")){
            LinkedList<FolderInfo> fpath = uploadPhotosFolderSelector.getCurrentFolderPath();
            String folderpath = "";
            for (Iterator<FolderInfo> iterator = fpath.iterator(); iterator.hasNext();){
                FolderInfo temp = iterator.next();
                folderpath += temp.getRealName();
            }

            String tempfolderpath = folderpath + "/" + currentview.getName();
            folderBox.setChecked(false);
        }else{
            folderBox.setChecked(false);
        }

        folderBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DebugLog.log("button clicked: " + folderList.get(pos).getName());
                // isChecked already reflects the new state after the tap.
                if(((CheckBox)arg0).isChecked()){
                    currentFolderItem = folderList.get(pos);

                    LinkedList<FolderInfo> fpath = uploadPhotosFolderSelector.getCurrentFolderPath();
                    String folderpath = "";
                    for (Iterator<FolderInfo> iterator = fpath.iterator(); iterator.hasNext();){
                        FolderInfo temp = iterator.next();
                        // Real names are joined in list order. For example, entries "/Public" and
                        // "/Photos" with the item "Trips" give "/Public/Photos/Trips".
                        folderpath += temp.getRealName();
                    }
                    folderpath += "/" + currentFolderItem.getName();
                    uploadPhotosFolderSelector.setUploadFolderPath(folderpath);
                }else{
                    currentFolderItem = null;
                    // Unticking clears both the local selection and the activity's upload path.
                    uploadPhotosFolderSelector.setUploadFolderPath("");
                }
                // The redraw reruns the check logic for all rows, which unticks the previously
                // selected row.
                notifyDataSetChanged();
            }
        });

        return view;
    }
}
