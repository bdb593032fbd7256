package com.zendavel.qsync.common.uicomponent;

import android.view.View;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_HelperUtil;

/**
 * Binds one folder row of the file list: under the title it shows the folder's modification time.
 */
public class ViewHolderListFolder extends QBU_FolderView.FileHolder {
    private TextView mTimeInfo = null;

    public ViewHolderListFolder(View itemView) {
        super(itemView);
        mTimeInfo = (TextView) itemView.findViewById(R.id.qbu_base_item_media_time_info);
    }

    @Override
    public void extraDataBind(Object data) {
        if (mTimeInfo == null || !(data instanceof QCL_FileItem)) {
            return;
        }
        mTimeInfo.setText(formatTime(((QCL_FileItem) data).getTime()));
    }

    /**
     * File items carry their time as milliseconds (NAS epochmt, local files) or as NAS text
     * ("yyyy/MM/dd HH:mm:ss"); milliseconds are formatted the same way, text is kept.
     */
    static String formatTime(String time) {
        if (time == null || time.length() == 0) {
            return "";
        }
        if (time.matches("\\d+")) {
            return QCL_HelperUtil.transferTimeFormat(time);
        }
        return time;
    }
}
