package com.zendavel.qsync;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the kernel's folder watch under Robolectric, where Robolectric's ShadowFileObserver differs from
 * inotify in two ways that folder sync meets:
 * - an event on a folder inside a watched folder carries inotify's IN_ISDIR bit (0x40000000) above the event type,
 *   which Robolectric's leaves out; here it is added when the name is a folder (or, for a delete, was one);
 * - a watch that is stopped and started again goes on: Robolectric's starts a new watcher thread at each start on the
 *   same watch service, and a thread that takes the stopped watch's key ends, so after folder sync's quick stop and
 *   start around its own moves the folder could stay unwatched. Here each observer has one watcher thread, and the
 *   events of a stopped watch are dropped.
 * Registered in robolectric.properties.
 */
@Implements(FileObserver.class)
public class ShadowFolderFileObserver extends ShadowFileObserver {
    static final int IN_ISDIR = 0x40000000;

    @RealObject private FileObserver mObserver;
    private File mDir;
    private volatile WatchKey mKey;
    private Thread mWatcher;
    private final Set<String> mFolders = ConcurrentHashMap.newKeySet();

    @Override
    @Implementation
    protected void __constructor__(String path, int mask) {
        super.__constructor__(path, mask);
        mDir = new File(path);
    }

    @Override
    @Implementation
    protected synchronized void startWatching() throws IOException {
        WatchEvent.Kind<?>[] kinds = ReflectionHelpers.getField(this, "watchEvents");
        if ((mKey != null && mKey.isValid()) || kinds.length == 0) {
            return;
        }
        File[] folders = mDir.listFiles(File::isDirectory);
        mFolders.clear();
        for (int i = 0; folders != null && i < folders.length; i++) {
            mFolders.add(folders[i].getName());
        }
        WatchService service = ReflectionHelpers.getField(this, "watchService");
        mKey = mDir.toPath().register(service, kinds);
        if (mWatcher == null) {
            mWatcher = new Thread(() -> watch(service), "ShadowFolderFileObserver");
            mWatcher.setDaemon(true);
            mWatcher.start();
        }
    }

    @Override
    @Implementation
    protected synchronized void stopWatching() {
        if (mKey != null) {
            mKey.cancel();
            mKey = null;
        }
    }

    private void watch(WatchService service) {
        while (true) {
            WatchKey key;
            try {
                key = service.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            for (WatchEvent<?> event : key.pollEvents()) {
                // a stopped watch (or one started again since) hands on nothing
                if (key != mKey || event.kind() == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                String name = ((Path) event.context()).getFileName().toString();
                int type = event.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FileObserver.CREATE
                        : event.kind() == StandardWatchEventKinds.ENTRY_DELETE ? FileObserver.DELETE : FileObserver.MODIFY;
                // a folder now, or one that was here (a deleted or moved-away folder)
                boolean isFolder = new File(mDir, name).isDirectory();
                boolean folder = isFolder || mFolders.contains(name);
                if (isFolder) {
                    mFolders.add(name);
                } else {
                    mFolders.remove(name);
                }
                mObserver.onEvent(folder ? type | IN_ISDIR : type, name);
            }
            key.reset();
        }
    }
}
