/*
 * Keeps a process-wide cache of the albums chosen for auto-upload and keeps it in step with a
 * database table reached through QCL_AutoUploadAlbumSelectController. All state is static: a map
 * from bucket id to album item, plus a list of the same item objects in insertion order.
 * loadAlbumListFromDB rebuilds both from the database, so it should run before any lookup.
 * addAlbum, removeAlbum and removeAllAlbum change the cache and write the same change to the
 * database. Each database call uses the Context passed in, or the one stored by setContext when
 * that argument is null, so setContext must come first for null-context callers.
 */
package com.zendavel.qsync.common.util;

import android.content.Context;

import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.dbcontroller.QCL_AutoUploadAlbumSelectController;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ServerAutoUploadAlbumSelectHelper {

    /**
     * One entry per bucket id; its values are the same objects held in mAlbumItemList, which lets
     * removeAlbum drop an item from both.
     */
    private static ConcurrentHashMap<String,QCL_DeviceAlbumItem> mBucketIdToAlbumListMap = new ConcurrentHashMap<>();;
    private static Context mContext;
    private static ArrayList<QCL_DeviceAlbumItem> mAlbumItemList = new ArrayList<>();

    /**
     * Returns true only when the database yields at least one row. Each row is copied into a new
     * item that carries only album id, name and bucket id. If two rows share a bucket id, the map
     * keeps the later one while the list keeps both.
     */
    public static boolean loadAlbumListFromDB(Context context){
        if (mBucketIdToAlbumListMap == null) {
            mBucketIdToAlbumListMap = new ConcurrentHashMap<>();
        }
        // Both caches are cleared before the read, so an empty result leaves the cache empty
        // rather than stale.
        mBucketIdToAlbumListMap.clear();
        mAlbumItemList.clear();
        boolean hasDatabase = false;
        QCL_AutoUploadAlbumSelectController autoUploadAlbumSelectController;
        ArrayList<QCL_DeviceAlbumItem> inittialList;
        // A null context falls back to the static mContext, which setContext must have set.
        if(context==null) {
            autoUploadAlbumSelectController = new QCL_AutoUploadAlbumSelectController(mContext, 11);
            inittialList = autoUploadAlbumSelectController.getAlbumItemListFromDB();
        }else {
            autoUploadAlbumSelectController = new QCL_AutoUploadAlbumSelectController(context, 11);
            inittialList = autoUploadAlbumSelectController.getAlbumItemListFromDB();
        }
        if (inittialList != null && inittialList.size() > 0) {
            hasDatabase = true;
            for(int i =0;i<inittialList.size();i++)
            {
                QCL_DeviceAlbumItem albumItem =new QCL_DeviceAlbumItem();
                albumItem.setAlbumId(inittialList.get(i).getAlbumId());
                albumItem.setAlbumName(inittialList.get(i).getAlbumName());
                albumItem.setBucketId(inittialList.get(i).getBucketId());
                mBucketIdToAlbumListMap.put(inittialList.get(i).getBucketId(), albumItem);
                mAlbumItemList.add(albumItem);
            }
            DebugLog.log(" loadAlbumListFromDB: db size:" + mBucketIdToAlbumListMap.size());
        }
        else {
            DebugLog.log(" loadAlbumListFromDB: db size: 0 ");
        }
        return hasDatabase;
    }

    /**
     * Returns null for a null or empty id, for an id not in the cache, or when the lookup throws;
     * it never queries the database.
     */
    public static QCL_DeviceAlbumItem getAlbum(String bucketId){
        QCL_DeviceAlbumItem albumItem = null;
        try{
            if ((bucketId == null) || (bucketId.isEmpty()) || (mBucketIdToAlbumListMap == null)) {
                return albumItem;
            }
            albumItem = mBucketIdToAlbumListMap.get(bucketId);
        }catch (Exception e){
            DebugLog.log(e);
        }
        return albumItem;
    }

    /**
     * Adds only a bucket id not yet cached and returns true in that case. An existing id is left
     * unchanged and gives false, as do bad arguments and any exception. The cache is updated
     * before the database write, so if the write throws, the item stays cached and the result is
     * false.
     */
    public static Boolean addAlbum(String bucketId, QCL_DeviceAlbumItem albumItem, Context context){
        Boolean result = false;
        try{
            if ((bucketId == null) || (bucketId.isEmpty()) || (mBucketIdToAlbumListMap == null) || (albumItem == null)) {
                return result;
            }
            if (mBucketIdToAlbumListMap.get(bucketId) == null) {
                DebugLog.log(" addAlbum: ADD new bucketId:" + bucketId);
                mBucketIdToAlbumListMap.put(bucketId, albumItem);
                mAlbumItemList.add(albumItem);
                DebugLog.log(" addAlbum: db size:" + mBucketIdToAlbumListMap.size());
                if(context==null) {
                    new QCL_AutoUploadAlbumSelectController(mContext, 11).newAlbumItemToDB(albumItem);
                }else {
                    new QCL_AutoUploadAlbumSelectController(context, 11).newAlbumItemToDB(albumItem);
                }
                result = true;
            }
            else {
                DebugLog.log(" addCertification: update>should not happen !! bucketId:" + bucketId);
            }
        }catch (Exception e){
            DebugLog.log(e);
        }
        return result;
    }

    public static Boolean removeAlbum(String bucketId, Context context){
        Boolean result = false;
        try{
            if ((bucketId == null) || (bucketId.isEmpty()) || (mBucketIdToAlbumListMap == null)) {
                return result;
            }
            DebugLog.log("  removeAlbum() bucketId::" + bucketId);
            // The database delete below runs even when the id was not cached. The returned value
            // is false on every path, so callers cannot read success from it.
            QCL_DeviceAlbumItem removedItem = mBucketIdToAlbumListMap.remove(bucketId);
            // keep the album list in step with the map
            if (removedItem != null) {
                mAlbumItemList.remove(removedItem);
            }
            if(context==null) {
                new QCL_AutoUploadAlbumSelectController(mContext, 11).deleteAlbumItemFromDB(bucketId);
            }else {
                new QCL_AutoUploadAlbumSelectController(context, 11).deleteAlbumItemFromDB(bucketId);
            }
        }catch (Exception e){
            DebugLog.log(e);
        }
        return result;
    }

    /**
     * The database is cleared before the cache, so if the database call throws, the in-memory
     * albums are kept. The result is false on every path.
     */
    public static Boolean removeAllAlbum(Context context){
        Boolean result = false;
        try{
            if (mBucketIdToAlbumListMap == null) {
                return result;
            }
            if(context==null) {
                new QCL_AutoUploadAlbumSelectController(mContext, 11).deleteAllAlbumItemFromDB();
            }else {
                new QCL_AutoUploadAlbumSelectController(context, 11).deleteAllAlbumItemFromDB();
            }
            mBucketIdToAlbumListMap.clear();
            mAlbumItemList.clear();
        }catch (Exception e){
            DebugLog.log(e);
        }
        return result;
    }

    public static Context getContext() {
        return mContext;
    }

    public static void setContext(Context context) {
        ServerAutoUploadAlbumSelectHelper.mContext = context;
    }
    /**
     * Returns a new list holding the same item objects. Adding to or removing from it leaves the
     * cache alone, but changes made to an item are seen by the cache.
     */
    public static ArrayList<QCL_DeviceAlbumItem> getAlbumList(){
        ArrayList<QCL_DeviceAlbumItem> albumItemList = new ArrayList<>();
        for(int i=0; i<mAlbumItemList.size(); i++)
            albumItemList.add(mAlbumItemList.get(i));
        return albumItemList;
    }
}
