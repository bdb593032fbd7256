package com.lanmetro.common.library.sdcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage Access Framework helpers: a removable volume can only be written through a document
 * tree the user picked, so the picked tree is kept per volume id.
 */
public class QCL_SAFFunc {

    private static final String PREFERENCES_NAME = "qcl_saf_permission";
    private static final String PRIMARY_VOLUME_ID = "primary";
    private static final String ANDROID_DATA_FOLDER = "/Android/data/";

    /**
     * Opens the system folder picker; the picked tree comes back in onActivityResult with
     * requestCode.
     */
    public static void chooseDocumentFolderForPermission(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Keeps read and write access to the picked tree and remembers it for its volume.
     */
    public static void setDocumentFolderPermission(Activity activity, Uri treeUri) {
        if (treeUri == null) {
            return;
        }

        try {
            activity.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            DebugLog.log(e);
        }

        String volumeId = getVolumeId(treeUri, true);
        if (volumeId == null) {
            return;
        }
        getPreferences(activity).edit().putString(volumeId, treeUri.toString()).apply();
    }

    /**
     * The removable volumes: every app files folder beside the primary one lies under
     * "<volume root>/Android/data/", and the last segment of the root is the volume id.
     */
    public static List<QCL_StorageInfo> getStorageInfo(Context context) {
        List<QCL_StorageInfo> list = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return list;
        }

        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            int index = path.indexOf(ANDROID_DATA_FOLDER);
            if (index <= 0) {
                continue;
            }
            String root = path.substring(0, index);
            list.add(new QCL_StorageInfo(root, root.substring(root.lastIndexOf("/") + 1)));
        }
        return list;
    }

    /**
     * The file path a document URI stands for: "content://.../tree/1234-5678%3ADCIM" gives
     * "/storage/1234-5678/DCIM" when that volume is present. isTreeUri tells whether the URI is a
     * picked tree or a single document. Returns null for a volume that is not mounted.
     */
    public static String getAbsolutePath(Context context, Uri uri, boolean isTreeUri) {
        if (uri == null) {
            return null;
        }

        String volumeId = getVolumeId(uri, isTreeUri);
        if (volumeId == null) {
            return null;
        }

        String root = null;
        if (PRIMARY_VOLUME_ID.equalsIgnoreCase(volumeId)) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            for (QCL_StorageInfo info : getStorageInfo(context)) {
                if (volumeId.equals(info.mUUID)) {
                    root = info.mAbsolutePath;
                    break;
                }
            }
        }
        if (root == null) {
            return null;
        }

        String documentId = isTreeUri ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        String subPath = documentId.substring(documentId.indexOf(":") + 1);
        return subPath.isEmpty() ? root : root + "/" + subPath;
    }

    /**
     * The tree granted for the volume holding path, or null when none was granted or the path is
     * on no removable volume.
     */
    static QCL_ExternalStoragePermissionInfo getPermissionInfo(Context context, String path) {
        for (QCL_StorageInfo info : getStorageInfo(context)) {
            if (QCL_StorageHelper.isHasSubPath(path, info.mAbsolutePath)) {
                String treeUri = getPreferences(context).getString(info.mUUID, null);
                if (treeUri == null) {
                    return null;
                }
                return new QCL_ExternalStoragePermissionInfo(info.mUUID, info.mAbsolutePath, Uri.parse(treeUri));
            }
        }
        return null;
    }

    private static String getVolumeId(Uri uri, boolean isTreeUri) {
        try {
            String documentId = isTreeUri ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
            int colon = documentId.indexOf(":");
            return colon >= 0 ? documentId.substring(0, colon) : documentId;
        } catch (IllegalArgumentException e) {
            DebugLog.log(e);
            return null;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
