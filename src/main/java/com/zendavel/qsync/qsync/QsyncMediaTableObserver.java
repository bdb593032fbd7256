/*
 * Watches a media table URI for the arrival of new records by tracking the largest _ID seen. The
 * four-argument constructor records the current largest _ID as a baseline. Each onChange
 * re-queries the largest _ID and calls the listener only when it is above that baseline. In every
 * case the baseline then moves to the value just read, so deletions lower it. The baseline is the
 * only state shared between the constructor and the callbacks.
 */
package com.zendavel.qsync.qsync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;

import com.lanmetro.debugtools.DebugLog;

public class QsyncMediaTableObserver extends ContentObserver{
    private ImageVideoContentUpdateListener mImageVideoContentUpdateListener = null;
    private Uri mUri = null;
    private Context mContext = null;
    /**
     * -1 marks a baseline not yet read; the query helper also returns -1 for an empty table.
     */
    private int mMaxId = -1;
    private int mDeviceType = 0;

    /**
     * Leaves context and URI null, so onChange needs an observer built through the four-argument
     * constructor.
     */
    public QsyncMediaTableObserver(Handler handler) {
        super(handler);
    }

    public QsyncMediaTableObserver(Handler handler, Context context,  Uri uri, ImageVideoContentUpdateListener imageVideoContentUpdateListener){
        this(handler);
        this.mContext = context;
        this.mUri = uri;
        this.mImageVideoContentUpdateListener = imageVideoContentUpdateListener;
        // A fresh object still holds -1 here, so the baseline is read now and existing records
        // never trigger a notification.
        if(mMaxId < 0) {
            mMaxId = getLatestMediaRecordId();
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        int latestMediaId = getLatestMediaRecordId();
        String filePath = "";
        DebugLog.log("0409 latestMediaId: " + latestMediaId + ", mMaxId: " + mMaxId);
        // Example: baseline 40, a new photo gets id 41, 41 > 40, so the listener is called with
        // 41. If id 41 is later deleted, the read gives 40 and the else branch lowers the baseline
        // to 40. A following insert of 42 then notifies again.
        if(latestMediaId > mMaxId) {
            mMaxId = latestMediaId;
            DebugLog.log("0409 filePath: " + filePath);
            if(mImageVideoContentUpdateListener!=null) {
                mImageVideoContentUpdateListener.notifyImageVideoContentChanged(this, mMaxId, filePath);
            }
        }else{
            // A failed query returns the baseline itself, so it lands here unchanged and sends no
            // notification.
            mMaxId = latestMediaId;
        }
    }

    public Uri getUri(){
        return mUri;
    }

    /**
     * Reads the largest _ID by sorting descending and taking the first row. Returns -1 for an
     * empty table or a null cursor, and the current baseline if the query throws.
     */
    private int getLatestMediaRecordId() {
        ContentResolver cr = mContext.getContentResolver();
        String[] columns = {Media._ID};
        int result = -1;

        Cursor cursor = null;
        try {
            cursor = cr.query(mUri, columns, null, null, Media._ID + " DESC");

            if(cursor!=null && cursor.moveToFirst()){
                int mediaIdIndex = cursor.getColumnIndex(Media._ID);
                result = cursor.getInt(mediaIdIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = mMaxId;
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor on both the success and the exception
                // path.
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Queries the single row whose id equals the current baseline, through an id-appended URI.
     * Returns its DATA column, or an empty string when no row matches or the query throws.
     */
    private String getLatestCapturedRecordFilePath() {
        ContentResolver cr = mContext.getContentResolver();
        String[] columns = {Media._ID, Media.DATA};
        Uri uri = ContentUris.withAppendedId(mUri, mMaxId);
        String result = "";

        Cursor cursor = null;
        try {
            cursor = cr.query(uri, columns, null, null, null);

            if(cursor!=null && cursor.moveToFirst()){
                int mediaDataIndex = cursor.getColumnIndex(Media.DATA);
				result = cursor.getString(mediaDataIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return result;
    }
}
