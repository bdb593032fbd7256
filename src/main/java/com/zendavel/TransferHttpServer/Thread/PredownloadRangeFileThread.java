/*
 * Fills a range cache file in the background by fetching its byte ranges over HTTP, one range per
 * connection, until none is left. build prepares a thread and makes it the single registered one,
 * stopping the one before it. run keeps asking the cache file for a range from offset 0 and hands
 * each to downloadRange, which streams it into the temp cache file and records the written
 * sections in the database every 4 MiB and again when the range ends. Stopping works by request:
 * onClientDisconnected sets a flag and closes the open stream, so a blocked read ends too.
 */
package com.zendavel.TransferHttpServer.Thread;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Common.RangeCacheFile;
import com.zendavel.TransferHttpServer.Database.CacheFileDBHelper;
import com.zendavel.TransferHttpServer.RequestHandler.BaseHttpRequestHandler;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;

/**
 * Caches a file ahead (the next item of a play list) with no client: every missing range is
 * downloaded into the temp cache file until the file is complete. One runs at a time; a new one
 * or a new client range stops the running one.
 */
public class PredownloadRangeFileThread extends Thread implements TransferHttpServer.OnClientDisconnectedListener {
    /**
     * Read size per call; each read is also capped to the bytes left in the range.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * 4 MiB: the written sections are saved once this many bytes have built up since the last
     * save, so progress is kept during a long range and not only at its end.
     */
    private static final long UPDATE_DATABASE_BYTES = 4 * 1024 * 1024;

    /**
     * The one registered thread, guarded by the class monitor; the static synchronized
     * stopRunningThread and the synchronized blocks take the same lock.
     */
    private static PredownloadRangeFileThread sRunningThread = null;

    private RangeCacheFile mRangeCacheFile = null;
    private String mServerId = "";
    /**
     * Volatile because the thread calling onClientDisconnected sets it and the download loop reads
     * it.
     */
    private volatile boolean mStopped = false;
    /**
     * Published so that onClientDisconnected, on another thread, can close the stream of the open
     * connection.
     */
    private volatile InputStream mSourceInputStream = null;

    private PredownloadRangeFileThread() {
    }

    /**
     * Returns null when the arguments are missing or the cache file is already complete.
     */
    public static PredownloadRangeFileThread build(SQLiteDatabase database, CacheFileDBHelper cacheFileDBHelper,
                                                   String originalUrl, String cacheFileName, String serverId) {
        // A null here leaves any running thread untouched.
        RangeCacheFile rangeCacheFile = RangeCacheFile.build(database, cacheFileDBHelper, originalUrl, cacheFileName);
        if (rangeCacheFile == null) {
            return null;
        }
        // Stops the previous thread before this one is registered; that one ends its loop at its
        // next flag check or failed read.
        stopRunningThread();
        PredownloadRangeFileThread thread = new PredownloadRangeFileThread();
        thread.mRangeCacheFile = rangeCacheFile;
        thread.mServerId = serverId;
        // Daemon, so this thread alone does not keep the process alive.
        thread.setDaemon(true);
        synchronized (PredownloadRangeFileThread.class) {
            sRunningThread = thread;
        }
        // The thread is returned unstarted.
        return thread;
    }

    public static synchronized void stopRunningThread() {
        if (sRunningThread != null) {
            // Reuses the disconnect path, so the flag is set and a read in progress is cut off as
            // well.
            sRunningThread.onClientDisconnected();
            sRunningThread = null;
        }
    }

    @Override
    public void onClientDisconnected() {
        DebugLog.log("PredownloadRangeFileThread: stop " + mRangeCacheFile.getCacheFileName());
        // Set before closing, so the loops stop even when no stream is open yet.
        mStopped = true;
        InputStream inputStream = mSourceInputStream;
        if (inputStream != null) {
            try {
                // Closing makes a read blocked in downloadRange fail with an IOException; that
                // range ends, and its finally block still saves what was written.
                inputStream.close();
            } catch (IOException e) {
                DebugLog.log(e);
            }
        }
    }

    @Override
    public void run() {
        // Bytes go to the temp name, while the loop checks the file under its final name.
        String tempFileName = CommFunc.getTempCacheFileName(mRangeCacheFile.getCacheFileName());
        while (!mStopped) {
            HttpRange range = mRangeCacheFile.getHttpRange(0);
            // Null once a single section covers the whole file.
            if (range == null || CommFunc.getFileSize(mRangeCacheFile.getCacheFileName()) > 0) {
                break;
            }
            // A failed or stopped range ends the whole thread; nothing is retried.
            if (!downloadRange(range, tempFileName)) {
                break;
            }
        }
        synchronized (PredownloadRangeFileThread.class) {
            // Clears the registration only if build has not since registered a newer thread.
            if (sRunningThread == this) {
                sRunningThread = null;
            }
        }
        DebugLog.log("PredownloadRangeFileThread: end " + mRangeCacheFile.getCacheFileName());
    }

    /**
     * Returns false when nothing more can be done (stopped, or the server failed).
     */
    private boolean downloadRange(HttpRange range, String tempFileName) {
        RandomAccessFile file = null;
        // Both are absolute file offsets: downloadPos is the next byte to write, savedPos the
        // first byte not yet recorded.
        long downloadPos = range.mFirstBytePos;
        long savedPos = downloadPos;
        try {
            URLConnection urlConnection = BaseHttpRequestHandler.createURLConnection(mRangeCacheFile.getRedirectUrl(), null, range, mServerId);
            if (urlConnection == null) {
                return false;
            }
            // Assigned before any read, so a stop can close it.
            mSourceInputStream = urlConnection.getInputStream();
            // The size is unknown until a response gives it. Long.parseLong throws
            // NumberFormatException on a missing header, which leaves -1 for
            // getContentLengthFromURLConnection.
            if (mRangeCacheFile.getFileSize() <= 0) {
                long contentLength = -1;
                try {
                    contentLength = Long.parseLong(urlConnection.getHeaderField("Content-Length"));
                } catch (NumberFormatException e) {
                    DebugLog.log(e);
                }
                long fileSize = BaseHttpRequestHandler.getContentLengthFromURLConnection(urlConnection, contentLength);
                if (fileSize <= 0) {
                    return false;
                }
                mRangeCacheFile.setFileSize(fileSize);
            }
            // An open-ended range runs to the end of the file: first 1000, last -1, size 5000
            // gives last 4999.
            long last = (range.mLastBytePos >= 0) ? range.mLastBytePos : mRangeCacheFile.getFileSize() - 1;

            // "rw" creates the file if it is absent; each chunk is written at its absolute offset
            // after a seek.
            file = new RandomAccessFile(tempFileName, "rw");
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while (!mStopped && downloadPos <= last) {
                // With 4000 bytes left the request is min(65536, 4000) = 4000, so no read goes
                // past last.
                count = mSourceInputStream.read(buffer, 0, (int) Math.min(buffer.length, last - downloadPos + 1));
                // An early end of stream leaves downloadPos <= last, so the range counts as
                // failed.
                if (count == -1) {
                    break;
                }
                file.seek(downloadPos);
                file.write(buffer, 0, count);
                downloadPos += count;
                // From savedPos 0, after 64 reads of 64 KiB downloadPos is 4194304, so bytes
                // 0..4194303 are recorded and savedPos moves there.
                if (downloadPos - savedPos >= UPDATE_DATABASE_BYTES) {
                    saveSection(savedPos, downloadPos - 1);
                    savedPos = downloadPos;
                }
            }
            // True only when every byte through last was written and no stop came.
            return !mStopped && downloadPos > last;
        } catch (IOException e) {
            DebugLog.log("PredownloadRangeFileThread: " + e.getMessage());
            return false;
        } finally {
            // Runs on success, on stop and on IOException alike, so whatever was written is
            // recorded, with an inclusive end.
            if (downloadPos > savedPos) {
                saveSection(savedPos, downloadPos - 1);
            }
            if (mSourceInputStream != null) {
                try {
                    mSourceInputStream.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                }
                // Cleared so that a later onClientDisconnected does not close a finished stream.
                mSourceInputStream = null;
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                }
            }
        }
    }

    private void saveSection(long beginAddr, long endAddr) {
        // Holding the cache file's lock keeps the section update and its database save together
        // against other code that locks the same object.
        synchronized (mRangeCacheFile) {
            mRangeCacheFile.updateCacheFileSectionsInfo(beginAddr, endAddr);
            mRangeCacheFile.updateToDatabase();
        }
    }
}
