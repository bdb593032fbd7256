package com.zendavel.TransferHttpServer.Thread;

import com.zendavel.TransferHttpServer.Common.CommFunc;
import com.zendavel.TransferHttpServer.Common.HttpRange;
import com.zendavel.TransferHttpServer.Common.RangeCacheFile;
import com.zendavel.TransferHttpServer.Database.CacheFileSectionsInfo;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.http.protocol.HttpContext;

/**
 * Serves one client range of a file that is cached piece by piece. The original server sends
 * the first missing part (the download range); it is written into the temp cache file at its
 * offset and recorded as a section. The client gets, in order, the cached bytes before the
 * download range, the downloaded bytes, and the cached section that follows it, through
 * getDownloadFileInputStream().
 */
public class DownloadRangeFileThread extends Thread implements TransferHttpServer.OnClientDisconnectedListener {
    private static final int BUFFER_SIZE = 64 * 1024;
    // Sections are written to the database after this many new bytes, so a break loses little.
    private static final long UPDATE_DATABASE_BYTES = 4 * 1024 * 1024;

    private InputStream mSourceInputStream = null;
    private RangeCacheFile mRangeCacheFile = null;
    private HttpRange mDownloadRange = null;
    private long mClientFirstBytePos = 0;
    private long mClientLastBytePos = -1;
    private String mPreOriginalUrl = null;
    private String mPreCacheFile = null;
    private String mServerId = "";
    private PipedInputStream mClientInputStream = null;
    private PipedOutputStream mClientOutputStream = null;
    private volatile boolean mClientDisconnected = false;

    private DownloadRangeFileThread() {
    }

    /**
     * downloadRange is the range the sourceInputStream delivers; the client's range is read from
     * the cache file's request. preOriginalUrl and preCacheFile (may be null) name a file to cache
     * ahead once this one is complete.
     */
    public static DownloadRangeFileThread build(HttpContext context, InputStream sourceInputStream, RangeCacheFile rangeCacheFile,
                                                HttpRange downloadRange, String preOriginalUrl, String preCacheFile, String serverId) {
        if (sourceInputStream == null || rangeCacheFile == null || downloadRange == null || downloadRange.mFirstBytePos < 0) {
            return null;
        }
        // A new client range takes the bandwidth from caching ahead.
        PredownloadRangeFileThread.stopRunningThread();

        DownloadRangeFileThread thread = new DownloadRangeFileThread();
        thread.mSourceInputStream = sourceInputStream;
        thread.mRangeCacheFile = rangeCacheFile;
        thread.mDownloadRange = downloadRange;
        thread.mPreOriginalUrl = preOriginalUrl;
        thread.mPreCacheFile = preCacheFile;
        thread.mServerId = serverId;

        long fileSize = rangeCacheFile.getFileSize();
        HttpRange requestRange = rangeCacheFile.getRequestRange();
        thread.mClientFirstBytePos = requestRange.getFistBytePos(fileSize);
        thread.mClientLastBytePos = thread.findClientLastBytePos(requestRange, fileSize);
        DebugLog.log("DownloadRangeFileThread: client " + thread.mClientFirstBytePos + "-" + thread.mClientLastBytePos
                + ", download " + downloadRange.mFirstBytePos + "-" + downloadRange.mLastBytePos);

        try {
            thread.mClientOutputStream = new PipedOutputStream();
            thread.mClientInputStream = new PipedInputStream(thread.mClientOutputStream, BUFFER_SIZE);
        } catch (IOException e) {
            DebugLog.log(e);
            return null;
        }
        if (context != null) {
            context.setAttribute(TransferHttpServer.CLIENT_INPUT_STREAM_ATTR_NAME, sourceInputStream);
        }
        thread.setDaemon(true);
        return thread;
    }

    /**
     * The client gets bytes up to the end of what is cached or downloaded without a gap, and
     * never past the end it asked for. -1 when the size of the file is unknown.
     */
    private long findClientLastBytePos(HttpRange requestRange, long fileSize) {
        long lastBytePos;
        if (mDownloadRange.mFirstBytePos > mClientFirstBytePos) {
            // The download range lies after the client's start (the bytes between are cached).
            lastBytePos = mDownloadRange.mLastBytePos;
        } else if (mDownloadRange.mFirstBytePos == mClientFirstBytePos || mClientFirstBytePos <= mDownloadRange.mLastBytePos) {
            lastBytePos = mDownloadRange.mLastBytePos;
        } else {
            // The download range lies before: the client's start is cached up to its section end.
            lastBytePos = mClientFirstBytePos - 1;
            for (CacheFileSectionsInfo section : mRangeCacheFile.getCacheFileSectionsInfoList()) {
                if (mClientFirstBytePos >= section.getBeginAddr() && mClientFirstBytePos <= section.getEndAddr()) {
                    lastBytePos = section.getEndAddr();
                    break;
                }
            }
        }
        if (lastBytePos < 0) {
            lastBytePos = fileSize > 0 ? fileSize - 1 : -1;
        } else {
            for (CacheFileSectionsInfo section : mRangeCacheFile.getCacheFileSectionsInfoList()) {
                if (section.getBeginAddr() == lastBytePos + 1) {
                    lastBytePos = section.getEndAddr();
                }
            }
        }
        if (requestRange.mFirstBytePos != HttpRange.INVALID_RANGE_VALUE
                && requestRange.mLastBytePos != HttpRange.INVALID_RANGE_VALUE
                && (lastBytePos < 0 || requestRange.mLastBytePos < lastBytePos)) {
            lastBytePos = requestRange.mLastBytePos;
        }
        return lastBytePos;
    }

    public InputStream getDownloadFileInputStream() {
        return mClientInputStream;
    }

    /**
     * -1 when unknown; the answer is then sent chunked.
     */
    public long getDownloadFileInputStreamSize() {
        if (mClientLastBytePos < 0) {
            return -1;
        }
        return mClientLastBytePos - mClientFirstBytePos + 1;
    }

    @Override
    public void onClientDisconnected() {
        DebugLog.log("DownloadRangeFileThread: onClientDisconnected");
        mClientDisconnected = true;
        closeClientOutputStream();
        // Unblocks a read from the original server.
        try {
            mSourceInputStream.close();
        } catch (IOException e) {
            DebugLog.log(e);
        }
    }

    private void closeClientOutputStream() {
        try {
            mClientOutputStream.close();
        } catch (IOException e) {
            DebugLog.log(e);
        }
    }

    /**
     * Sends the cached bytes from..to (inclusive) to the client. Returns false once the client
     * is gone.
     */
    private boolean sendCachedBytes(RandomAccessFile file, long from, long to, byte[] buffer) throws IOException {
        long pos = from;
        while (pos <= to && !mClientDisconnected) {
            int count = (int) Math.min(buffer.length, to - pos + 1);
            file.seek(pos);
            count = file.read(buffer, 0, count);
            if (count <= 0) {
                return false;
            }
            if (!sendToClient(buffer, 0, count)) {
                return false;
            }
            pos += count;
        }
        return !mClientDisconnected;
    }

    private boolean sendToClient(byte[] buffer, int offset, int count) {
        try {
            mClientOutputStream.write(buffer, offset, count);
            return true;
        } catch (IOException e) {
            DebugLog.log("DownloadRangeFileThread: client stream closed: " + e.getMessage());
            mClientDisconnected = true;
            return false;
        }
    }

    @Override
    public void run() {
        String tempFileName = CommFunc.getTempCacheFileName(mRangeCacheFile.getCacheFileName());
        RandomAccessFile file = null;
        long downloadPos = mDownloadRange.mFirstBytePos;
        long savedPos = downloadPos;
        long downloadLast = mDownloadRange.mLastBytePos;
        try {
            file = new RandomAccessFile(tempFileName, "rw");
            byte[] buffer = new byte[BUFFER_SIZE];

            // 1. Cached bytes before the download range.
            if (mClientFirstBytePos < downloadPos) {
                long to = (mClientLastBytePos >= 0) ? Math.min(downloadPos - 1, mClientLastBytePos) : downloadPos - 1;
                sendCachedBytes(file, mClientFirstBytePos, to, buffer);
            }

            // 2. The download range, into the cache file and on to the client.
            int count;
            while (!mClientDisconnected && (downloadLast < 0 || downloadPos <= downloadLast)) {
                int wanted = (downloadLast < 0) ? buffer.length : (int) Math.min(buffer.length, downloadLast - downloadPos + 1);
                count = mSourceInputStream.read(buffer, 0, wanted);
                if (count == -1) {
                    break;
                }
                file.seek(downloadPos);
                file.write(buffer, 0, count);

                // Only the part inside the client's range is sent.
                long sendFrom = Math.max(downloadPos, mClientFirstBytePos);
                long sendTo = downloadPos + count - 1;
                if (mClientLastBytePos >= 0) {
                    sendTo = Math.min(sendTo, mClientLastBytePos);
                }
                if (sendFrom <= sendTo) {
                    sendToClient(buffer, (int) (sendFrom - downloadPos), (int) (sendTo - sendFrom + 1));
                }
                downloadPos += count;

                if (downloadPos - savedPos >= UPDATE_DATABASE_BYTES) {
                    saveSection(savedPos, downloadPos - 1);
                    savedPos = downloadPos;
                }
            }
            if (downloadPos > savedPos) {
                saveSection(savedPos, downloadPos - 1);
                savedPos = downloadPos;
            }
            if (downloadLast < 0 && !mClientDisconnected && mRangeCacheFile.getFileSize() < 0) {
                // Size unknown until the end of the stream.
                mRangeCacheFile.setFileSize(downloadPos);
                mRangeCacheFile.updateToDatabase();
            }

            // 3. The cached section after the download range.
            if (!mClientDisconnected && (downloadLast < 0 || downloadPos > downloadLast) && mClientLastBytePos >= downloadPos) {
                sendCachedBytes(file, Math.max(downloadPos, mClientFirstBytePos), mClientLastBytePos, buffer);
            }
        } catch (IOException e) {
            DebugLog.log("DownloadRangeFileThread: " + e.getMessage());
            if (downloadPos > savedPos) {
                saveSection(savedPos, downloadPos - 1);
            }
        } finally {
            closeClientOutputStream();
            try {
                mSourceInputStream.close();
            } catch (IOException e) {
                DebugLog.log(e);
            }
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                }
            }
        }

        startPredownloadIfComplete();
    }

    private void saveSection(long beginAddr, long endAddr) {
        synchronized (mRangeCacheFile) {
            mRangeCacheFile.updateCacheFileSectionsInfo(beginAddr, endAddr);
            mRangeCacheFile.updateToDatabase();
        }
    }

    private void startPredownloadIfComplete() {
        if (mClientDisconnected || mPreOriginalUrl == null || mPreCacheFile == null) {
            return;
        }
        if (CommFunc.getFileSize(mRangeCacheFile.getCacheFileName()) <= 0) {
            return;
        }
        PredownloadRangeFileThread thread = PredownloadRangeFileThread.build(mRangeCacheFile.getSQLiteDatabase(),
                mRangeCacheFile.getCacheFileDBHelper(), mPreOriginalUrl, mPreCacheFile, mServerId);
        if (thread != null) {
            thread.start();
        }
    }
}
