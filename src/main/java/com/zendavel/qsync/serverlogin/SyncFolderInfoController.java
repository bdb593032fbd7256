/*
 * Reads and writes the sync-folder rows saved for each server, keyed by the server's unique ID,
 * through QCL_SyncingFolderDatabaseManager. Each data method opens its own manager, runs its
 * query, insert or delete, and closes the manager in a finally block. Each of these methods is
 * synchronized, so calls on one controller instance run one at a time. getInfoList and the
 * single-item insertInfo turn rows into QCL_FileItem objects with getSyncingFolderInfo. The list
 * insertInfo, deleteLocalSyncFolder and queryLocalSyncFolderInfo handle LocalFileItem rows that
 * carry the is_local flag.
 */
package com.zendavel.qsync.serverlogin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.database.QCL_SyncingFolderDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SyncFolderInfoController
{
    /**
     * Passed to every database manager this controller creates; the controller keeps it for its
     * whole lifetime.
     */
    private Context context;

    public SyncFolderInfoController(Context context)
    {
        this.context = context;
    }

    /**
     * Returns every saved row for the server in cursor order. Each item is given serverUniqueId
     * here because getSyncingFolderInfo does not set it. Returns an empty list when the cursor is
     * null or has no rows.
     */
    public synchronized ArrayList<QCL_FileItem> getInfoList(String serverUniqueId)
    {
        ArrayList<QCL_FileItem> mInfoList = new ArrayList<>();

        QCL_SyncingFolderDatabaseManager mDBAdaptation = new QCL_SyncingFolderDatabaseManager(context, null);
        Cursor cursor = null;
        try
        {
            cursor = mDBAdaptation.query(serverUniqueId);

            // moveToFirst is false on an empty cursor, so the loop body never runs on an empty
            // result. The do-while form is used because moveToFirst has already placed the cursor
            // on the first row.
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    QCL_FileItem fileItem = getSyncingFolderInfo(cursor);
                    fileItem.setServerUniqueId(serverUniqueId);
                    mInfoList.add(fileItem);
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            // The cursor is closed before its manager, and this also happens when the conversion
            // throws.
            if (cursor != null)
            {
                cursor.close();
            }
            mDBAdaptation.close();
        }

        return mInfoList;
    }


    /**
     * Removes every row for the server. An exception is logged and not rethrown.
     */
    public synchronized boolean deleteInfoList(String serverUniqueId)
    {
        QCL_SyncingFolderDatabaseManager mDBAdaptation = new QCL_SyncingFolderDatabaseManager(context, null);
        try
        {
            mDBAdaptation.delete(serverUniqueId);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        finally
        {
            mDBAdaptation.close();
        }
        return false;
    }

    /**
     * Writes one row per unselected item and marks each row as local. Unlike the single-item
     * overload, it does not check for an existing row. An exception from any insert ends the loop
     * and is only logged, so items after it are not written.
     */
    public synchronized boolean insertInfo(String serverUniqueId, ArrayList<LocalFileItem> fileInfoList)
    {
        QCL_SyncingFolderDatabaseManager mDBAdaptation = new QCL_SyncingFolderDatabaseManager(context, null);
        try
        {
            for (LocalFileItem info : fileInfoList)
            {
                //only unselected items are stored, selected ones are skipped
                if (info.mIsSelected)
                {
                    continue;
                }

                ContentValues mContentValues = new ContentValues();
                // The item's path goes to syncing_folder_name, its folder path to the display name
                // and its original path to syncing_folder_path. queryLocalSyncFolderInfo reads
                // them back with the same mapping.
                mContentValues.put("server_unique_id", serverUniqueId);
                mContentValues.put("syncing_folder_name", info.getPath());
                mContentValues.put("syncing_folder_display_name", info.getFolderPath());
                mContentValues.put("syncing_folder_path", (info.getOriginalPath()));
                mContentValues.put("is_local", true);
                mDBAdaptation.insert(mContentValues);
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        finally
        {
            mDBAdaptation.close();
        }
        return false;
    }
    /**
     * Returns false for a null item, when a row with the same server and path already exists, or
     * when an exception is thrown. It returns true only after the insert call returns. Unlike the
     * list overload, it puts no is_local value.
     */
    public synchronized boolean insertInfo(String serverUniqueId, QCL_FileItem fileInfo)
    {
        if(null == fileInfo)
        {
            return false;
        }
        QCL_SyncingFolderDatabaseManager mDBAdaptation = new QCL_SyncingFolderDatabaseManager(context, null);
        try
        {
            ContentValues mContentValues = new ContentValues();
            mContentValues.put("server_unique_id", serverUniqueId);
            String folderPath = fileInfo.getPath();
            mContentValues.put("syncing_folder_name", folderPath);
            mContentValues.put("syncing_folder_display_name", fileInfo.getFolderPath());
            mContentValues.put("syncing_folder_path", (fileInfo.getOriginalPath()));

            //check and insert
            Cursor cursor = mDBAdaptation.query(serverUniqueId,folderPath);
            if(null != cursor)
            {
                try
                {
                    // Only the first returned row is compared, using exact string equality. For
                    // example, with a saved "/Public", inserting "/Public" returns false; both
                    // finally blocks still close the cursor and the manager.
                    if(cursor.moveToFirst())
                    {
                        QCL_FileItem temp = getSyncingFolderInfo(cursor);
                        if(null != temp && temp.getPath().equals(folderPath))
                        {
                            return false;
                        }
                    }
                }
                catch(Exception e)
                {
                    // A failure while reading the cursor is only logged, and control falls through
                    // to the insert below.
                    DebugLog.log(e);
                }
                finally
                {
                    cursor.close();
                }
            }
            mDBAdaptation.insert(mContentValues);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            return false;
        }
        finally
        {
            mDBAdaptation.close();
        }
        return true;
    }

    /**
     * Deletes the row that matches both the server and the folder path. Returns false only if the
     * delete throws.
     */
    public synchronized boolean deleteInfo(String serverUniqueId,String folderPath)
    {
        QCL_SyncingFolderDatabaseManager mDBAdaptation = new QCL_SyncingFolderDatabaseManager(context, null);
        try
        {
            mDBAdaptation.delete(serverUniqueId,folderPath);
            mDBAdaptation.close();
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            return false;
        }
        finally
        {
            mDBAdaptation.close();
        }
        return true;
    }

    /**
     * Returns false for a null list without opening the database. Each item is deleted by its
     * path, which is the syncing_folder_name value the list insertInfo writes. An exception stops
     * the loop and makes the result false.
     */
    synchronized boolean deleteLocalSyncFolder(String serverUniqueId, ArrayList<LocalFileItem> unselectedFolders)
    {
        if (unselectedFolders == null)
        {
            return false;
        }
        QCL_SyncingFolderDatabaseManager mDBAdaptation = new QCL_SyncingFolderDatabaseManager(context, null);
        try
        {
            for (LocalFileItem localFileItem : unselectedFolders)
            {
                mDBAdaptation.deleteLocalItem(serverUniqueId, localFileItem.getPath());
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
            return false;
        }
        finally
        {
            mDBAdaptation.close();
        }
        return true;
    }

    /**
     * Returns only the rows whose is_local value is nonzero, as LocalFileItem objects. An
     * exception while reading is logged, and the items collected so far are still returned.
     */
    synchronized ArrayList<LocalFileItem> queryLocalSyncFolderInfo(String serverUniqueId)
    {
        ArrayList<LocalFileItem> localSyncFolderInfo = new ArrayList<>();

        QCL_SyncingFolderDatabaseManager dbAdaptation = new QCL_SyncingFolderDatabaseManager(context, null);

        Cursor cursor = dbAdaptation.query(serverUniqueId);

        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    int isLocal = cursor.getInt(cursor.getColumnIndex("is_local"));
                    //if the currently queried item from DB is not a local sync folder continue
                    if (isLocal == 0)
                    {
                        // Inside a do-while, continue jumps to the while condition, so moveToNext
                        // still advances past a non-local row.
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex("syncing_folder_name"));
                    String folderPath = cursor.getString(cursor.getColumnIndex("syncing_folder_display_name"));
                    String originalPath = cursor.getString(cursor.getColumnIndex("syncing_folder_path"));
                    cursor.getString(cursor.getColumnIndex("time_used"));

                    LocalFileItem localFileItem = new LocalFileItem();
                    localFileItem.setPath(path);
                    localFileItem.setFolderPath(folderPath);
                    localFileItem.setOriginalPath(originalPath);
                    // Rows with zero were skipped above, so this is always true here.
                    localFileItem.mIsLocal = (isLocal > 0);
                    // Every local item is given the share-folder type whatever its path, whereas
                    // getSyncingFolderInfo can assign the Qsync type.
                    localFileItem.setType(CommonResource.FOLDER_TYPE_SHARE_FOLDER);
                    localSyncFolderInfo.add(localFileItem);

                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            dbAdaptation.close();
        }
        return localSyncFolderInfo;
    }

    /**
     * Builds an item from the cursor's current row without moving the cursor. A column that is
     * missing leaves its value as an empty string. The display name is also used as the item's
     * name, and hasSubFolder is always true. On an exception, the partly filled item is returned.
     */
    private QCL_FileItem getSyncingFolderInfo(Cursor cursor)
    {
        QCL_FileItem fileItem = new QCL_FileItem();

        String name = "";
        String folderPath = "";
        String originalPath = "";
        try
        {
            if (cursor.getColumnIndex("_id") != -1)
            {
                String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
            }

            if (cursor.getColumnIndex("syncing_folder_name") != -1)
            {
                name = cursor.getString(cursor.getColumnIndex("syncing_folder_name"));
            }

            if (cursor.getColumnIndex("syncing_folder_display_name") != -1)
            {
                folderPath = cursor.getString(cursor.getColumnIndex("syncing_folder_display_name"));
            }

            if (cursor.getColumnIndex("syncing_folder_path") != -1)
            {
                originalPath = cursor.getString(cursor.getColumnIndex("syncing_folder_path"));
            }

            if (cursor.getColumnIndex("time_used") != -1)
            {
                cursor.getString(cursor.getColumnIndex("time_used"));
            }

            fileItem.setPath(name);
            fileItem.setFolderPath(folderPath);
            fileItem.setOriginalPath(originalPath);
            fileItem.setName(folderPath);
            fileItem.setHasSubFolder(true);
            // A path of exactly "/home/.Qsync" gets the Qsync type; any other path, for example
            // "/home/Public", gets the share-folder type.
            if (name.equals("/home/.Qsync"))
            {
                fileItem.setType(CommonResource.FOLDER_TYPE_QSYNC);
            }
            else
            {
                fileItem.setType(CommonResource.FOLDER_TYPE_SHARE_FOLDER);
            }

        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return fileItem;
    }

    /**
     * QCL_FileItem with a selected flag, which the list insertInfo uses to skip items, and a local
     * flag. Both flags travel through Parcel.
     */
    static final class LocalFileItem extends QCL_FileItem implements Parcelable
    {
        boolean mIsSelected;
        boolean mIsLocal = true;

        public static final Creator<LocalFileItem> CREATOR = new Creator<LocalFileItem>()
        {
            @Override
            public LocalFileItem createFromParcel(Parcel in)
            {
                return new LocalFileItem(in);
            }

            @Override
            public LocalFileItem[] newArray(int size)
            {
                return new LocalFileItem[size];
            }
        };

        public LocalFileItem()
        {

        }

        protected LocalFileItem(Parcel in)
        {
            super(in);
            // Reads the two flag bytes after the superclass fields, in the same order
            // writeToParcel writes them. Changing the order on one side requires the same change
            // on the other.
            mIsSelected = in.readByte() != 0;
            mIsLocal = in.readByte() != 0;
        }

        public LocalFileItem(QCL_FileItem fileItem, boolean isSelected, boolean isLocal)
        {
            fileItem(fileItem);
            mIsSelected = isSelected;
            mIsLocal = isLocal;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (mIsSelected ? 1 : 0));
            dest.writeByte((byte) (mIsLocal ? 1 : 0));
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        public QCL_FileItem getFileItem()
        {
            // Returns this same object, not a separate copy.
            return this;
        }
    }
}
