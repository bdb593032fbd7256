/*
 * Reads back cached folder listings and deletes them, both the single listing of one folder and
 * the whole cache dir. parse runs a cached reply through Jackson with a deserializer for
 * get_list.Datas that is handed the list to fill, so the list it returns is built as a side effect
 * of reading rather than from the value readValue returns. The deleteCache overload that takes a
 * path looks in the cache dir and in each folder directly under it. The one that takes a Context
 * empties the cache dir.
 */
package com.zendavel.qsync.common.util;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zendavel.qsync.jsonTypeRef.get_list;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Folder listings kept in the app's cache dir (FileController.write): reading one back and
 * removing them.
 */
public class CacheParse {

    /**
     * Parses a cached get_list reply of a folder like a fresh one. Null when it cannot be read.
     */
    public static ArrayList<QCL_FileItem> parse(String cache, int showHiddenFiles, String folderPath, String displayPath, QCL_Session session) {
        // A blank or whitespace-only cache gives null, the same as a reply that fails to parse, so
        // callers can't tell a missing cache from a broken one.
        if (cache == null || cache.trim().equals("") || session == null) {
            return null;
        }
        ArrayList<QCL_FileItem> fileList = new ArrayList<QCL_FileItem>();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Extra keys in the reply are skipped rather than failing the whole parse.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            SimpleModule module = new SimpleModule();
            // A session with no server passes "" as the unique id.
            String serverUniqueId = session.getServer() != null ? session.getServer().getUniqueID() : "";
            module.addDeserializer(get_list.Datas.class, new get_list.FileItemCreator(fileList, session.getFirmwareVersion(),
                    showHiddenFiles, folderPath, displayPath, session, serverUniqueId, null));
            objectMapper.registerModule(module);
            // The parsed get_list object is dropped; only what the deserializer added to fileList
            // is kept.
            objectMapper.readValue(cache, get_list.class);
        } catch (Exception e) {
            DebugLog.log(e);
            // A parse error halfway through discards any items already added and returns null,
            // never a partial list.
            return null;
        }
        return fileList;
    }

    /**
     * Removes the cached listing at cachePath (cache dir + "/" + encoded folder path), also the
     * copies kept in the per-server folders of the cache dir and the form with a trailing "/".
     */
    public static void deleteCache(String cachePath) {
        if (cachePath == null || cachePath.equals("")) {
            return;
        }
        File cacheFile = new File(cachePath);
        String name = cacheFile.getName();
        // The name "abc" gives {"abc", "abc%2F"}, so the copy with the encoded trailing slash is
        // removed too, while "abc%2F" is only looked up as itself.
        String[] names = name.endsWith("%2F") ? new String[]{name} : new String[]{name, name + "%2F"};
        // A path with no parent leaves folders empty, so nothing is deleted.
        File cacheDir = cacheFile.getParentFile();
        ArrayList<File> folders = new ArrayList<File>();
        if (cacheDir != null) {
            folders.add(cacheDir);
            // Only one level of subfolders is searched, and a null listing (an unreadable dir)
            // just skips them.
            File[] children = cacheDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        folders.add(child);
                    }
                }
            }
        }
        for (File folder : folders) {
            for (String fileName : names) {
                File file = new File(folder, fileName);
                // Missing files and directories are skipped; a failed delete is logged and the
                // loop goes on.
                if (file.isFile() && !file.delete()) {
                    DebugLog.log("CacheParse - cannot delete " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Empties the whole cache dir.
     */
    public static void deleteCache(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Only the contents are removed, and the cache dir itself stays; any error is logged
            // and not rethrown.
            FileUtils.cleanDirectory(context.getCacheDir());
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
}
