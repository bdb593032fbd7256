/*
 * Listens for system new-picture and new-video broadcasts and hands the captured file's path to
 * one callback. registerReceiver must be called to start listening and returns true when
 * registered now or already; unregisterReceiver stops it. onReceive queries the content URI
 * carried by the broadcast, reads the DATA column of the first row, and calls the callback only
 * when a path was found.
 */
package com.zendavel.qsync.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import com.lanmetro.debugtools.DebugLog;

@Deprecated
public final class CameraEventReceiver extends BroadcastReceiver{
    public interface ReceiverCallback{
        public void onReceive(String filePath);
    };
    private Context mContext = null;
    private boolean mRegister = false;
    private ReceiverCallback mReceiverCallback = null;
    public CameraEventReceiver(Context context,ReceiverCallback callBack){
        mContext = context;
        mReceiverCallback = callBack;
    }
    public boolean isRegister(){
        return mRegister;
    }
    public boolean registerReceiver(){
        if(mContext == null)
            return false;
        // Already registered: report success without adding a second registration.
        if(mRegister)
            return true;
        else{
            try {
                IntentFilter intentFilter = new IntentFilter();
                // The camera app's own actions are added only on ICE_CREAM_SANDWICH and older; the
                // android.hardware actions are added on every version.
                if(Build.VERSION.SDK_INT  <= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
                    intentFilter.addAction("com.android.camera.NEW_PICTURE");
                intentFilter.addAction("android.hardware.action.NEW_PICTURE");
                // Both MIME types sit on one filter, so any listed action matches with either an
                // image or a video type.
                intentFilter.addDataType("image/*");
                if(Build.VERSION.SDK_INT  <= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
                    intentFilter.addAction("com.android.camera.NEW_VIDEO");
                intentFilter.addAction("android.hardware.action.NEW_VIDEO");
                intentFilter.addDataType("video/*");
                mContext.registerReceiver(this, intentFilter);
                mRegister = true;
                DebugLog.log("CameraEventReceiver, register Camera Receiver");
                return true;
            } catch (IntentFilter.MalformedMimeTypeException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns false when there was nothing registered to remove.
     */
    public boolean unregisterReceiver(){
        if(mContext != null && mRegister){
            DebugLog.log("CameraEventReceiver, unregister Camera Receiver");
            mContext.unregisterReceiver(this);
            mRegister = false;
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Cursor cursor = null;
        String filePath = null;
        try {
            // Any failure during the query is printed and leaves filePath null, so the callback is
            // not called.
            cursor = context.getContentResolver().query(intent.getData(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        if (filePath != null) {
            if(mReceiverCallback != null){
                mReceiverCallback.onReceive(filePath);
            }
        }

    }
}
