package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.os.Environment;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots of the device (the primary external storage first, then removable volumes)
 * and small checks on local folders.
 */
public class QCL_StorageHelper {

    /**
     * Name prefix of the probe files canWrite creates; file observers skip names holding it.
     */
    public static final CharSequence DUMMY_PREFIX = ".qcl_dummy_";

    private static String[] mPaths = new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() };

    /**
     * Reads the storage roots again; getPaths returns them afterwards.
     */
    public static void determineStorageOptions(Context context) {
        List<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (QCL_StorageInfo info : QCL_SAFFunc.getStorageInfo(context)) {
            if (!paths.contains(info.mAbsolutePath) && new File(info.mAbsolutePath).exists()) {
                paths.add(info.mAbsolutePath);
            }
        }
        mPaths = paths.toArray(new String[paths.size()]);
        DebugLog.log("QCL_StorageHelper - storage paths: " + paths);
    }

    public static String[] getPaths() {
        return mPaths;
    }

    /**
     * Writes and removes a probe file in the folder (or in the parent of a file path), so a
     * folder the app may list but not write to gives false.
     */
    public static boolean canWrite(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir = dir.getParentFile();
        }
        if (dir == null || !dir.exists()) {
            return false;
        }

        File probe = new File(dir, DUMMY_PREFIX.toString() + System.currentTimeMillis());
        try {
            if (probe.createNewFile()) {
                probe.delete();
                return true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * The external cache folder, or the internal one when no external storage is mounted.
     */
    public static File getCacheDirectory(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Free bytes on the volume holding path; a path not created yet is measured at its nearest
     * existing parent.
     */
    public static long getFreeSDSizeByPath(Context context, String path) {
        if (path == null || path.isEmpty()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        return file.getUsableSpace();
    }

    /**
     * Number of files in the folder and its subfolders; 0 for a missing folder.
     */
    public static long getFolderItems(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return 0;
        }
        return countFiles(new File(path));
    }

    private static long countFiles(File dir) {
        long count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                count += countFiles(file);
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * True when path is rootPath itself or lies below it ("/a/bc" is not below "/a/b").
     */
    public static boolean isHasSubPath(String path, String rootPath) {
        if (path == null || rootPath == null || rootPath.isEmpty()) {
            return false;
        }

        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        return path.equals(rootPath) || path.startsWith(rootPath + "/");
    }
}
