package com.zendavel.qsync;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the kernel's folder flag under Robolectric: on Android an event on a folder inside a watched
 * folder carries inotify's IN_ISDIR bit (0x40000000) above the event type, which Robolectric's
 * ShadowFileObserver leaves out. This one is Robolectric's, with that bit added to the event handed to
 * onEvent when the name is a folder (or, for a delete, was one). Registered in robolectric.properties.
 */
@Implements(FileObserver.class)
public class ShadowFolderFileObserver extends ShadowFileObserver {
    static final int IN_ISDIR = 0x40000000;

    @RealObject private FileObserver mObserver;
    private File mDir;
    private FileObserver mFlagging;
    private final Set<String> mFolders = new HashSet<String>();

    @Override
    @Implementation
    protected void __constructor__(String path, int mask) {
        super.__constructor__(path, mask);
        mDir = new File(path);
    }

    @Override
    @Implementation
    protected synchronized void startWatching() throws IOException {
        if (mFlagging == null && mDir != null) {
            File[] folders = mDir.listFiles(File::isDirectory);
            for (int i = 0; folders != null && i < folders.length; i++) {
                mFolders.add(folders[i].getName());
            }
            // Robolectric's watcher hands its events to this field: they now pass through here first
            mFlagging = new FileObserver(mDir.getPath(), 0) {
                @Override
                public void onEvent(int event, String name) {
                    // a folder now, or one that was here (a deleted or moved-away folder)
                    boolean isFolder = new File(mDir, name).isDirectory();
                    boolean folder = isFolder || mFolders.contains(name);
                    if (isFolder) {
                        mFolders.add(name);
                    } else {
                        mFolders.remove(name);
                    }
                    mObserver.onEvent(folder ? event | IN_ISDIR : event, name);
                }
            };
            ReflectionHelpers.setField(this, "realFileObserver", mFlagging);
            // that observer is never started: the watch service its shadow made goes at once
            ReflectionHelpers.<WatchService>getField(Shadow.extract(mFlagging), "watchService").close();
        }
        super.startWatching();
    }
}
