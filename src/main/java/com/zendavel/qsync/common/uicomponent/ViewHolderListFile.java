package com.zendavel.qsync.common.uicomponent;

import android.view.View;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

/**
 * Binds one file row (list or grid) of the file list: under the title it shows the file's size
 * and modification time. The icon and thumbnail are set by the list's image loading listener.
 */
public class ViewHolderListFile extends QBU_FolderView.FileHolder {
    private TextView mTimeInfo = null;

    public ViewHolderListFile(View itemView) {
        super(itemView);
        mTimeInfo = (TextView) itemView.findViewById(R.id.qbu_base_item_media_time_info);
    }

    @Override
    public void extraDataBind(Object data) {
        if (mTimeInfo == null || !(data instanceof QCL_FileItem)) {
            return;
        }
        QCL_FileItem item = (QCL_FileItem) data;
        String info = "";
        String size = item.getSize();
        if (size != null && size.matches("\\d+")) {
            info = QCL_FileSizeConvert.convertToStringRepresentation(itemView.getContext(), Long.parseLong(size));
        }
        String time = ViewHolderListFolder.formatTime(item.getTime());
        if (time.length() > 0) {
            info = info.length() > 0 ? info + ", " + time : time;
        }
        mTimeInfo.setText(info);
    }
}
