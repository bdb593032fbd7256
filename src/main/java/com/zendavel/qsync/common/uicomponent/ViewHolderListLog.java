/*
 * Shows one entry of the transfer log list as a recycled row. The constructor looks up the
 * duration and action text views once, and extraDataBind fills them from a
 * FileUpdateCenterFragment.LogItem each time the row is bound. The row shows a formatted
 * completion time and an action line made of the update time and the display action. The action
 * line's color depends on whether the logged action can open a file and whether the item is a
 * folder.
 */
package com.zendavel.qsync.common.uicomponent;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.nasfilelist.FileUpdateCenterFragment;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.common.library.util.QCL_HelperUtil;

public class ViewHolderListLog extends QBU_FolderView.FileHolder {
    private TextView mDuration = null;
    private TextView mItemAction = null;
    private Context mContext = null;

    public ViewHolderListLog(View itemView) {
        super(itemView);
        mContext = itemView.getContext();
        mDuration = (TextView) itemView.findViewById(R.id.qbu_base_item_media_time_info);
        mItemAction = (TextView) itemView.findViewById(R.id.qbu_base_item_media_action);
    }

    @Override
    public void extraDataBind(Object data) {
        if(data == null)
            return;
        FileUpdateCenterFragment.LogItem departItem = (FileUpdateCenterFragment.LogItem) data;
        if (departItem == null) {
            return;
        }

        if(mDuration != null) {
            // completeTime must hold a decimal number, because Long.parseLong throws
            // NumberFormatException on anything else, including null.
            mDuration.setText(QCL_HelperUtil.transferTimeFormat(Long.parseLong(departItem.completeTime)));
        }

        if(mItemAction != null) {
            String updateAtString = FileUpdateCenterFragment.getUpdateAtStr(mContext, departItem.updateAt, false);
            // actionDisplayType is used as an ordinal into LogDisplayAction.values(), so it must
            // lie between 0 and the enum size minus one.
            String updateAtStatus = FileUpdateCenterFragment.getLogDisplayAction(mContext, FileUpdateCenterFragment.LogDisplayAction.values()[departItem.actionDisplayType]);
            mItemAction.setText(updateAtString + " " + updateAtStatus);
            // A color is set on every branch because rows are reused: a row that last showed an
            // openable file would otherwise keep the action color when it is rebound to another
            // item.
            if(FileUpdateCenterFragment.getLogActionCanOpenFile(departItem.actionTodo)) {
                if(CommonResource.isFolderType(departItem.contentType)) {
                    mItemAction.setTextColor(mContext.getResources().getColor(R.color.qbu_text_color_primary));   //folder item
                }else{
                    mItemAction.setTextColor(mContext.getResources().getColor(R.color.qbu_custom_list_log_item_action));    //can open file item
                }
            }else{
                mItemAction.setTextColor(mContext.getResources().getColor(R.color.qbu_text_color_primary));    //other can not open file item
            }
        }
    }
}
