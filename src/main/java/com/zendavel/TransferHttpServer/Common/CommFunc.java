package com.zendavel.TransferHttpServer.Common;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;

public class CommFunc {
    /**
     * Suffix of the file a cache file is downloaded into; it is renamed to the cache file name
     * once every byte is there.
     */
    public static final String TEMP_CACHE_FILE_SUFFIX = ".tmp";

    /**
     * A name that already is a temp name is returned as it is, so callers may pass either form.
     * Null stays null.
     */
    public static String getTempCacheFileName(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return cacheFileName;
        }
        if (cacheFileName.endsWith(TEMP_CACHE_FILE_SUFFIX)) {
            return cacheFileName;
        }
        return cacheFileName + TEMP_CACHE_FILE_SUFFIX;
    }

    /**
     * Returns -1 when the file does not exist.
     */
    public static long getFileSize(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return -1;
        }
        File file = new File(fileName);
        if (!file.isFile()) {
            return -1;
        }
        return file.length();
    }

    public static boolean deleteFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return false;
        }
        boolean result = file.delete();
        DebugLog.log("deleteFile: " + fileName + " => " + result);
        return result;
    }

    /**
     * An existing file at the new name is replaced.
     */
    public static boolean renameFile(String oldFileName, String newFileName) {
        if (oldFileName == null || newFileName == null) {
            return false;
        }
        File oldFile = new File(oldFileName);
        if (!oldFile.exists()) {
            return false;
        }
        File newFile = new File(newFileName);
        if (newFile.exists()) {
            newFile.delete();
        }
        boolean result = oldFile.renameTo(newFile);
        DebugLog.log("renameFile: " + oldFileName + " -> " + newFileName + " => " + result);
        return result;
    }
}
