/*
 * Keeps an in-memory cache of the device albums selected for auto upload and mirrors every change
 * to the database through QCL_AutoUploadAlbumSelectController. The cache has two static
 * structures, a map keyed by bucket id and a list kept in insertion order, and every method
 * updates both together. When a method is passed a null Context it uses the one stored by
 * setContext, so setContext must be called before any call that passes null.
 */
package com.zendavel.qsync.common.util;

import android.content.Context;

import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.dbcontroller.QCL_AutoUploadAlbumSelectController;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class QgenieAutoUploadAlbumSelectHelper {
    /**
     * This is the fallback Context for every database access when a caller passes null.
     */
    private static Context                 mContext        = null;
    /**
     * This is the lookup index by bucket id. It always holds the same item objects as
     * mAlbumItemList.
     */
    private static ConcurrentHashMap<String, QCL_DeviceAlbumItem> mBucketIdToAlbumListMap = new ConcurrentHashMap<>();
    /**
     * This keeps the albums in load and add order so getAlbumList can return them in that order.
     */
    private static ArrayList<QCL_DeviceAlbumItem>   mAlbumItemList              = new ArrayList<>();
    public static boolean loadAlbumListFromDB(Context context) {
        if(mBucketIdToAlbumListMap == null){
            mBucketIdToAlbumListMap = new ConcurrentHashMap<String, QCL_DeviceAlbumItem>();
        }
        boolean isSuccess = false;
        // Both caches are cleared before reading, so an empty or missing table leaves the cache
        // empty and the method returns false.
        mBucketIdToAlbumListMap.clear();
        mAlbumItemList.clear();
        if(context == null){
            context = mContext;
        }
        QCL_AutoUploadAlbumSelectController albumSelectController = new QCL_AutoUploadAlbumSelectController( context  , 12);
        ArrayList<QCL_DeviceAlbumItem> albumItemList = albumSelectController.getAlbumItemListFromDB();
        if(albumItemList == null || albumItemList.size() <= 0){
            DebugLog.log(" Qgenie loadAlbumListFromDB: db size: 0 ");
            return isSuccess;
        }
        for(int i = 0 ;i< albumItemList.size() ; i++){
            // Each row is copied into a new item carrying only album id, name and bucket id. If
            // two rows share a bucket id, the map keeps the later one while the list keeps both.
            QCL_DeviceAlbumItem albumItem = new QCL_DeviceAlbumItem();
            albumItem.setAlbumId(albumItemList.get(i).getAlbumId());
            albumItem.setAlbumName(albumItemList.get(i).getAlbumName());
            albumItem.setBucketId(albumItemList.get(i).getBucketId());
            mBucketIdToAlbumListMap.put(albumItemList.get(i).getBucketId(), albumItem);
            mAlbumItemList.add(albumItem);
            // Setting this inside the loop means the method returns true once at least one row has
            // been loaded.
            isSuccess = true;
        }
        DebugLog.log(" Qgenie loadAlbumListFromDB: db size:" + mBucketIdToAlbumListMap.size());
        return isSuccess;
    }

    public static QCL_DeviceAlbumItem getAlbum(String bucketId){
        QCL_DeviceAlbumItem qcl_deviceAlbumItem = null;
        try {
            // A null or empty bucket id returns null without a lookup.
            if(bucketId == null || bucketId.isEmpty() || mBucketIdToAlbumListMap == null ){
                return qcl_deviceAlbumItem;
            }
            qcl_deviceAlbumItem = mBucketIdToAlbumListMap.get(bucketId);
        }catch (Exception ex){
            DebugLog.log(ex);
        }
        return qcl_deviceAlbumItem;
    }

    /**
     * Adds an album only if its bucket id is not cached, first in memory, then in the database.
     * Returns true only when the album was added.
     */
    public static Boolean addAlbum(String bucketId , QCL_DeviceAlbumItem details ,Context context ){
        boolean result = false;
        try {
            if(bucketId == null || bucketId.isEmpty() || mBucketIdToAlbumListMap == null || details == null ){
                return result;
            }
            if(mBucketIdToAlbumListMap.get(bucketId) == null){
                DebugLog.log(" Qgenie addAlbum: ADD new bucketId:" + bucketId);
                // The same details object is stored in both the map and the list, so later edits
                // to it show through both.
                mBucketIdToAlbumListMap.put(bucketId, details);
                mAlbumItemList.add(details);
                DebugLog.log(" Qgenie addAlbum: db size:" + mBucketIdToAlbumListMap.size());
                if(context == null){
                    context = mContext;
                }
                QCL_AutoUploadAlbumSelectController albumSelectController = new QCL_AutoUploadAlbumSelectController( context  , 12);
                // The database write comes after the memory update. If it throws, the album stays
                // cached while the method returns false.
                albumSelectController.newAlbumItemToDB(details);
                result = true;
            }else{
                DebugLog.log(" Qgenie addAlbum: update>should not happen !! bucketId:" + bucketId);
            }
        }catch (Exception ex){
            DebugLog.log(ex);
        }
        return result;
    }

    public static Boolean removeAlbum(String bucketId , Context context){
        boolean result = false;
        try {
            if(bucketId == null || bucketId.isEmpty() || mBucketIdToAlbumListMap == null ){
                return result;
            }
            DebugLog.log("  Qgenie removeAlbum() bucketId::" + bucketId);
            mBucketIdToAlbumListMap.remove(bucketId);
            // The loop walks backwards so that removing index i does not shift an element that has
            // not been checked yet. Every list entry with this bucket id is removed, not just the
            // first.
            for(int i = mAlbumItemList.size() - 1; i >= 0; i--){
                if(bucketId.equals(mAlbumItemList.get(i).getBucketId())){
                    mAlbumItemList.remove(i);
                }
            }
            if(context == null){
                context = mContext;
            }
            QCL_AutoUploadAlbumSelectController albumSelectController = new QCL_AutoUploadAlbumSelectController( context  , 12);
            albumSelectController.deleteAlbumItemFromDB(bucketId);
        }catch (Exception ex){
            DebugLog.log(ex);
        }
        return result;
    }

    public static Boolean removeAllAlbum(Context context){
        Boolean result = false;
        try {
            if(mBucketIdToAlbumListMap != null ){
                if(context == null){
                    context = mContext;
                }
                QCL_AutoUploadAlbumSelectController albumSelectController = new QCL_AutoUploadAlbumSelectController( context  , 12);
                // The database is cleared before memory. If the delete throws, the in-memory cache
                // is left as it was.
                albumSelectController.deleteAllAlbumItemFromDB();
                mBucketIdToAlbumListMap.clear();
                mAlbumItemList.clear();
            }
        }catch (Exception ex){
            DebugLog.log(ex);
        }
        return result;
    }
    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context context) {
        QgenieAutoUploadAlbumSelectHelper.mContext = context;
    }
    public static ArrayList<QCL_DeviceAlbumItem> getAlbumList(){
        // This returns a new list holding the same item objects, so callers can add to it or
        // remove from it without touching the cache, but changes to the items themselves are
        // shared.
        ArrayList<QCL_DeviceAlbumItem> albumList = new ArrayList<>();
        for(int i = 0 ; i < mAlbumItemList.size(); i++){
            albumList.add(mAlbumItemList.get(i));
        }
        return albumList;
    }
}
