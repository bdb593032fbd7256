package com.lanmetro.common.library.sdcard;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A local file that can also be changed on a removable volume, where plain file calls fail: when
 * a plain call fails and the user granted a document tree for the volume (QCL_SAFFunc), the change
 * is made through that tree.
 */
public class QCL_File extends File {

    private Context mContext = null;

    public QCL_File(Context context, String path) {
        super(path);
        mContext = context;
    }

    public QCL_File(Context context, File file) {
        super(file.getPath());
        mContext = context;
    }

    public QCL_File(Context context, String parent, String child) {
        super(parent, child);
        mContext = context;
    }

    /**
     * True when the file lies on a removable volume, which the app can only write through a
     * granted document tree.
     */
    public boolean shouldGetPermission() {
        if (mContext == null) {
            return false;
        }
        for (QCL_StorageInfo info : QCL_SAFFunc.getStorageInfo(mContext)) {
            if (QCL_StorageHelper.isHasSubPath(getAbsolutePath(), info.mAbsolutePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The document tree granted for this file's volume, or null.
     */
    public QCL_ExternalStoragePermissionInfo getPermissionInfo() {
        if (mContext == null) {
            return null;
        }
        return QCL_SAFFunc.getPermissionInfo(mContext, getAbsolutePath());
    }

    /**
     * The parent folder as a QCL_File of the same context (callers cast it), or null at the root.
     */
    @Override
    public File getParentFile() {
        String parent = getParent();
        return parent == null ? null : new QCL_File(mContext, parent);
    }

    @Override
    public boolean createNewFile() throws IOException {
        try {
            if (super.createNewFile()) {
                return true;
            }
        } catch (IOException e) {
            if (getPermissionInfo() == null) {
                throw e;
            }
        }
        if (exists()) {
            return false;
        }
        return getDocumentFile(true, false) != null;
    }

    @Override
    public boolean delete() {
        if (super.delete()) {
            return true;
        }
        DocumentFile document = getDocumentFile(false, false);
        return document != null && document.delete();
    }

    @Override
    public boolean mkdirs() {
        if (super.mkdirs()) {
            return true;
        }
        if (exists()) {
            return false;
        }
        return getDocumentFile(true, true) != null;
    }

    /**
     * Through a document tree only a rename within the same folder is possible.
     */
    @Override
    public boolean renameTo(File dest) {
        if (super.renameTo(dest)) {
            return true;
        }
        if (dest == null || getParent() == null || !getParent().equals(dest.getParent())) {
            return false;
        }
        DocumentFile document = getDocumentFile(false, false);
        return document != null && document.renameTo(dest.getName());
    }

    /**
     * A stream that writes the file from its start, or after its end when append is set.
     */
    public FileOutputStream getOutputStream(boolean append) throws IOException {
        try {
            return new FileOutputStream(this, append);
        } catch (FileNotFoundException e) {
            FileOutputStream stream = openDocumentStream(append ? "wa" : "wt");
            if (stream == null) {
                throw e;
            }
            return stream;
        }
    }

    /**
     * As getOutputStream(append), but an appending stream continues at position: a longer file
     * is cut there first, so a resumed download overwrites what came after the last known byte.
     */
    public FileOutputStream getOutputStream(boolean append, long position) throws IOException {
        if (append && position >= 0 && length() > position) {
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(this, "rw");
                file.setLength(position);
            } catch (FileNotFoundException e) {
                DebugLog.log(e);
                FileOutputStream stream = openDocumentStream("rw");
                if (stream == null) {
                    throw e;
                }
                try {
                    stream.getChannel().truncate(position);
                } finally {
                    stream.close();
                }
            } finally {
                if (file != null) {
                    file.close();
                }
            }
        }
        return getOutputStream(append);
    }

    private FileOutputStream openDocumentStream(String mode) throws IOException {
        DocumentFile document = getDocumentFile(true, false);
        if (document == null) {
            return null;
        }
        ParcelFileDescriptor descriptor = mContext.getContentResolver().openFileDescriptor(document.getUri(), mode);
        if (descriptor == null) {
            return null;
        }
        return new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
    }

    /**
     * Walks the granted tree down to this file; with create set, missing folders (and the file
     * itself, as a folder when isDirectory) are made on the way. Null without a granted tree.
     */
    private DocumentFile getDocumentFile(boolean create, boolean isDirectory) {
        QCL_ExternalStoragePermissionInfo info = getPermissionInfo();
        if (info == null) {
            return null;
        }

        String treePath = QCL_SAFFunc.getAbsolutePath(mContext, info.mTreeUri, true);
        String path = getAbsolutePath();
        if (treePath == null || !QCL_StorageHelper.isHasSubPath(path, treePath)) {
            return null;
        }

        DocumentFile document = DocumentFile.fromTreeUri(mContext, info.mTreeUri);
        String relative = path.substring(treePath.length());
        String[] segments = relative.split("/");
        for (int i = 0; i < segments.length && document != null; i++) {
            if (segments[i].isEmpty()) {
                continue;
            }
            DocumentFile next = document.findFile(segments[i]);
            if (next == null && create) {
                boolean last = (i == segments.length - 1);
                if (last && !isDirectory) {
                    next = document.createFile("application/octet-stream", segments[i]);
                } else {
                    next = document.createDirectory(segments[i]);
                }
            }
            document = next;
        }
        return document;
    }
}
