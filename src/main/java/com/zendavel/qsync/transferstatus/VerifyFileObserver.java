/*
 * Checks once whether FileObserver events actually fire for a folder, and stores the answer in the
 * "verify_observer" preferences so later calls return it without testing again. verify() starts a
 * TestFileObserver on the folder, creates a dummy file in it and waits 500 ms. It then reads a
 * flag that onEvent sets, saves that flag, and calls freeObj to stop the observer and delete the
 * dummy file. onEvent also calls freeObj, so cleanup can run twice: the second call finds the
 * observer already cleared, and any IOException from the delete is only printed.
 */
package com.zendavel.qsync.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;

import androidx.annotation.NonNull;

import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class VerifyFileObserver {
    private Context mContext;
    private FileObserver fileObserver = null;
    private String pathDir = "";
    private String DUMMY_FILE_NAME = "verifyObserver.temp";
    /**
     * Written on the observer's event thread and read by verify() after its sleep, hence volatile.
     */
    private volatile boolean isObserverWorkable = false;
    /**
     * Static, so observer start and stop are serialized across all instances, including the
     * freeObj call made from onEvent.
     */
    private static final Object locker = new Object();

    private static final String FILE_OBSERVER_WORKABLE = "file_observer_workable";
    private static final String PREFERENCE_VERIFY_OBSERVER = "verify_observer";

    public VerifyFileObserver(@NonNull Context context, @NonNull String path){
        mContext = context;
        pathDir = path;

    }


    boolean verify(){

        // if pref has set, just use it
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_VERIFY_OBSERVER,Context.MODE_PRIVATE);
        // A stored result, whether true or false, is returned directly, so the test runs at most
        // once per install until that preference is cleared.
        if(preferences.contains(FILE_OBSERVER_WORKABLE)){
            return preferences.getBoolean(FILE_OBSERVER_WORKABLE,false);
        }

        // folder does not exist, do not test it
        QCL_File file = new QCL_File(mContext,pathDir);
        // A missing folder returns false without saving it, so a later call tests again once the
        // folder exists.
        if(!file.exists()){
            return false;
        }

        synchronized (locker){
            // start file observer to watch folder
            fileObserver = new TestFileObserver(pathDir);
            fileObserver.startWatching();
        }

        // add a dummy files, and check whether event can be call
        QCL_File dummyFile = new QCL_File(mContext, pathDir, DUMMY_FILE_NAME);
        try {
            // If the dummy file cannot be created, cleanup runs and false is returned without
            // caching, so the test can be retried.
            dummyFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            freeObj();
            return false;
        }

        // wait changed informed
        try {
            // Events that arrive after this 500 ms window are not counted, so a slow event gives a
            // false result that is then cached.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(isObserverWorkable){
            DebugLog.log("190326 - FileObserver is workable");
        }else{
            DebugLog.log("190326 - FileObserver is not workable");
        }

        // save result to pref
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCE_VERIFY_OBSERVER, Context.MODE_PRIVATE).edit();
        // commit writes synchronously, so the cached answer is stored before verify returns.
        editor.putBoolean(FILE_OBSERVER_WORKABLE,isObserverWorkable).commit();

        // free object
        freeObj();

        return isObserverWorkable;


    }

    private void freeObj(){

        // Both verify and onEvent reach this point; the null check lets the second caller skip the
        // observer that was already stopped.
        synchronized (locker){
            // stop file observer
            if(fileObserver!=null){
                fileObserver.stopWatching();
                fileObserver = null;
            }
        }

        // remove files
        QCL_File deleteFile = new QCL_File(mContext, pathDir, DUMMY_FILE_NAME);
        try {
            // Deleting a file that the first cleanup already removed throws, and that exception is
            // printed and ignored.
            FileUtils.forceDelete(deleteFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class TestFileObserver extends FileObserver {

        private String mPathDir = null;
        // create, delete, move, modify and attribute events
        private static final int MOINTOR_MASK =
                CREATE  |   DELETE  |   MOVE_SELF   |
                        MOVED_FROM  |   MOVED_TO    |   ATTRIB  |   MODIFY;

        public TestFileObserver(String path) {
            super(path, MOINTOR_MASK);
            mPathDir   = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Events with no file name are ignored; only an event naming a file marks the observer
            // as working.
            if(path == null)
                return;

            // Set before freeObj runs, so verify sees true even though the observer has already
            // been stopped.
            isObserverWorkable = true;
            DebugLog.log("190326 - TestFileObserver, event:"+event+", path:"+path+", isObserverWorkable:"+isObserverWorkable);
            freeObj();

        }
    }
}
