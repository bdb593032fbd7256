package com.lanmetro.common.library.sdcard;

import android.net.Uri;

/**
 * A document tree the user granted for a removable volume (see QCL_SAFFunc): files under
 * mAbsolutePath are written through mTreeUri.
 */
public class QCL_ExternalStoragePermissionInfo {
    public String mUUID = "";
    public String mAbsolutePath = "";
    public Uri mTreeUri = null;

    public QCL_ExternalStoragePermissionInfo(String uuid, String absolutePath, Uri treeUri) {
        mUUID = uuid;
        mAbsolutePath = absolutePath;
        mTreeUri = treeUri;
    }
}
