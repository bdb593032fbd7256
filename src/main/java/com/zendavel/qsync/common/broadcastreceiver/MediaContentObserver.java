package com.zendavel.qsync.common.broadcastreceiver;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.lanmetro.debugtools.DebugLog;

/**
 * Watches the media store of the external storage for new photos and videos (a camera shot
 * is often not seen by a FileObserver) and hands the path of the newest item to the callback.
 */
public class MediaContentObserver extends ContentObserver {

    public interface ObserverCallback {
        void onReceive(String filePath);
    }

    private static final Uri[] OBSERVED_URIS = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    };

    private Context mContext = null;
    private ObserverCallback mCallback = null;
    private boolean mRegistered = false;

    public MediaContentObserver(Handler handler, Context context, ObserverCallback callback) {
        super(handler);
        mContext = context;
        mCallback = callback;
    }

    public void registerObserver() {
        if (mRegistered || mContext == null) {
            return;
        }
        for (Uri uri : OBSERVED_URIS) {
            mContext.getContentResolver().registerContentObserver(uri, true, this);
        }
        mRegistered = true;
    }

    public void unregisterObserver() {
        if (!mRegistered || mContext == null) {
            return;
        }
        mContext.getContentResolver().unregisterContentObserver(this);
        mRegistered = false;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // A change of one item names its row; a bulk change names the table, and then the
        // newest row of the table is taken.
        Uri[] uris = (uri != null) ? new Uri[]{uri} : OBSERVED_URIS;
        for (Uri queryUri : uris) {
            String path = queryNewestPath(queryUri);
            if (path != null && mCallback != null) {
                mCallback.onReceive(path);
                return;
            }
        }
    }

    private String queryNewestPath(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
