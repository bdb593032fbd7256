/*
 * Streams the original server's answer into a temp file next to the cache file and passes the same
 * bytes through a pipe to whoever reads getDownloadFileInputStream(). build prepares the thread
 * and the pipe, run does the copying, and onClientDisconnected is called from another thread when
 * the client leaves. The volatile flags mClientDisconnected and mStopped link the two threads and
 * are checked on each buffer. At the end, the temp file is renamed to the cache name if it is
 * complete, or deleted if not.
 */
package com.zendavel.TransferHttpServer.Thread;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.lanmetro.debugtools.DebugLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.http.protocol.HttpContext;

/**
 * Copies the original server's answer into the cache file (under its temp name) and, at the same
 * time, to the client through getDownloadFileInputStream(). The temp file is renamed to the cache
 * file name once the whole answer has arrived.
 */
public class DownloadFileThread extends Thread implements TransferHttpServer.OnClientDisconnectedListener {
    /**
     * This size is used for both the read buffer and the pipe's capacity. Once this many bytes sit
     * unread in the pipe, the write to the client blocks, so the copy runs at the client's pace
     * while the client stays connected.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private InputStream mSourceInputStream = null;
    private long mContentLength = -1;
    private String mCacheFileName = null;
    private boolean mKeepDownloadingWithoutClient = false;
    /**
     * This reading end goes to the client and is connected to mClientOutputStream, which only run
     * writes to.
     */
    private PipedInputStream mClientInputStream = null;
    private PipedOutputStream mClientOutputStream = null;
    /**
     * These flags are volatile because they are set by onClientDisconnected and run on different
     * threads.
     */
    private volatile boolean mClientDisconnected = false;
    private volatile boolean mStopped = false;

    private DownloadFileThread() {
    }

    /**
     * contentLength is -1 when unknown; then the file counts as complete at the end of the
     * stream. keepDownloadingWithoutClient decides whether caching goes on after the client left.
     */
    public static DownloadFileThread build(HttpContext context, InputStream sourceInputStream, long contentLength,
                                           String cacheFileName, boolean keepDownloadingWithoutClient) {
        // A null result means no thread was made and nothing was put into the context.
        if (sourceInputStream == null || cacheFileName == null || cacheFileName.length() <= 0) {
            return null;
        }
        DownloadFileThread thread = new DownloadFileThread();
        thread.mSourceInputStream = sourceInputStream;
        thread.mContentLength = contentLength;
        thread.mCacheFileName = cacheFileName;
        thread.mKeepDownloadingWithoutClient = keepDownloadingWithoutClient;
        try {
            thread.mClientOutputStream = new PipedOutputStream();
            thread.mClientInputStream = new PipedInputStream(thread.mClientOutputStream, BUFFER_SIZE);
        } catch (IOException e) {
            DebugLog.log(e);
            return null;
        }
        // The context gets the source stream under the client stream attribute, not the pipe.
        if (context != null) {
            context.setAttribute(TransferHttpServer.CLIENT_INPUT_STREAM_ATTR_NAME, sourceInputStream);
        }
        thread.setDaemon(true);
        return thread;
    }

    public InputStream getDownloadFileInputStream() {
        return mClientInputStream;
    }

    @Override
    public void onClientDisconnected() {
        DebugLog.log("DownloadFileThread: onClientDisconnected");
        mClientDisconnected = true;
        // With keep-downloading set, only the copy to the client stops and the temp file keeps
        // filling.
        if (!mKeepDownloadingWithoutClient) {
            mStopped = true;
        }
        // After the writing end is closed, the reader gets the bytes already buffered and then end
        // of stream.
        closeClientOutputStream();
    }

    private void closeClientOutputStream() {
        try {
            mClientOutputStream.close();
        } catch (IOException e) {
            DebugLog.log(e);
        }
    }

    @Override
    public void run() {
        String tempFileName = CommFunc.getTempCacheFileName(mCacheFileName);
        FileOutputStream fileOutputStream = null;
        long totalCount = 0;
        boolean isComplete = false;
        try {
            fileOutputStream = new FileOutputStream(tempFileName);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            // mStopped is checked before each read, so a stop takes effect once the current read
            // returns.
            while (!mStopped && (count = mSourceInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, count);
                totalCount += count;
                // The file is written before the client, so every byte sent is already in the temp
                // file.
                if (!mClientDisconnected) {
                    try {
                        mClientOutputStream.write(buffer, 0, count);
                    } catch (IOException e) {
                        // The client closed its side.
                        DebugLog.log("DownloadFileThread: client stream closed: " + e.getMessage());
                        mClientDisconnected = true;
                        if (!mKeepDownloadingWithoutClient) {
                            // Setting mStopped here makes isComplete false below, so the partial
                            // temp file is deleted.
                            mStopped = true;
                            break;
                        }
                    }
                }
            }
            // For example, with contentLength 1000 and the stream ending after 600 bytes, this is
            // false. With -1, any end of stream without a stop counts as complete.
            isComplete = !mStopped && (mContentLength < 0 || totalCount == mContentLength);
        } catch (IOException e) {
            DebugLog.log(e);
        } finally {
            // The pipe is closed on every path, so a reader never waits forever.
            closeClientOutputStream();
            try {
                mSourceInputStream.close();
            } catch (IOException e) {
                DebugLog.log(e);
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                    // A failed close may leave bytes unwritten, so the file is not trusted as
                    // complete.
                    isComplete = false;
                }
            }
        }

        DebugLog.log("DownloadFileThread: " + totalCount + " bytes, complete: " + isComplete);
        if (isComplete) {
            CommFunc.renameFile(tempFileName, mCacheFileName);
        } else {
            CommFunc.deleteFile(tempFileName);
        }
    }
}
