/*
 * Carries every value the app keeps about one file or folder, whether it is listed on a NAS, found
 * locally or queued for transfer. It passes between components as a Parcelable whose read and
 * write orders must match field by field. Items come from the constructors, from valueOf and
 * newFileItem for local paths, or as copies made by fileItem. The local-path helpers end folder
 * paths in "/", so folder plus name gives the file, which getThumbnail relies on. The cached
 * thumbnail is shared by copies and never parcelled.
 */
package com.lanmetro.common.library.datastruct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * One file or folder: an entry of a NAS listing, a local file, or a transfer task's file.
 * <p>
 * For a NAS entry getTargetPath() is the NAS folder holding it and getName() its name; for a local
 * copy getDownloadDestPath() is the local folder. A folder standing for itself has an empty name
 * and its own path as the folder. Times are milliseconds (or NAS time text) as given by the
 * caller, sizes are decimal byte counts as text.
 */
public class QCL_FileItem implements Parcelable {

    /** Type of a folder; the folder variants of the app start with it too. */
    public static final String FOLDER_TYPE = "Folder";

    /**
     * Side length in pixels of the square picture getThumbnail produces; a larger value costs more
     * memory for each item that holds a thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 128;

    /**
     * Text fields start as "" so getters return non-null on a fresh item; constructors and setters
     * store what they are given, null included, and the parcel carries null back as null.
     */
    private String mName = "";
    private String mExtention = "";
    private String mFormat = "";
    private String mPath = "";
    private String mNodeId = "";
    private String mTime = "";
    private boolean mHasSubFolder = false;
    private String mType = "";
    private String mDuration = "";
    private String mAlbum = "";
    private String mArtist = "";
    private String mTitle = "";
    private String mSize = "";
    private String mDid = "";
    private String mOriginalPath = "";
    private String mTrackNumber = "";
    private String mTargetPath = "";
    private String mDisplayPath = "";
    /**
     * The local folder of the item. valueOf always ends it in "/", and newFileItem does too unless
     * the path has no slash, where it is ""; getThumbnail appends the name to it directly.
     */
    private String mDownloadDestPath = "";
    private String mSearchPath = "";
    private String mFolderPath = "";
    private String mHttpPath = "";
    private String mAirplayPath = "";
    private String mNewLocalPath = "";
    private String mNewRemotePath = "";
    private String mServerUniqueId = "";
    private String mServerName = "";
    private String mLinkID = "";
    private String mActionTodo = "";
    private String mInsertTime = "";
    private String mCompleteTime = "";
    private String mLocalLastModifyTime = "";
    private String mAudioCodec = "";
    private String mVideoCodec = "";
    private String mBitrate = "";
    private String mRotate = "";
    private int mWidth = 0;
    private int mHeight = 0;
    private int mProjectionType = 0;
    /**
     * The default -1 survives fileItem and the parcel unchanged, so a copy of an item without a
     * transfer-table row also has none.
     */
    private int mItemId = -1;
    private int mListType = 0;
    private int mTransferStatus = 0;
    private int mProgress = 0;
    private float mTransferRate = 0;
    private long mTransferTotalSize = 0;
    private long mTransferredSize = 0;
    private boolean mLocalFile = false;
    /**
     * null and an empty map are kept apart: writeToParcel marks null with a count of -1, so a
     * round trip gives null back for null and an empty map for an empty one.
     */
    private HashMap<String, String> mVideoSupportInfo = null;
    /** Made from the local file on first use; not parcelled. */
    private Bitmap mThumbnail = null;

    /**
     * Leaves all text fields "", numbers 0, item id -1, flags false, and no video map or
     * thumbnail.
     */
    public QCL_FileItem() {
    }

    /** A local file picked for upload: originalPath is the file, path the folder holding it. */
    public QCL_FileItem(String name, String extention, String type, String originalPath, String path) {
        // The download destination stays "", so getThumbnail reads originalPath for such an item;
        // mLocalFile stays false unless it is set.
        mName = name;
        mExtention = extention;
        mType = type;
        mOriginalPath = originalPath;
        mPath = path;
    }

    /**
     * A listing entry with a size but no type; mType stays "", so isFolderType is false for it
     * until setType runs, whatever hasSubFolder says.
     */
    public QCL_FileItem(String name, String extention, String path, String time, boolean hasSubFolder, String size) {
        mName = name;
        mExtention = extention;
        mPath = path;
        mTime = time;
        mHasSubFolder = hasSubFolder;
        mSize = size;
    }

    /**
     * Same as the one above but with format and type in place of size, so mSize stays "".
     */
    public QCL_FileItem(String name, String extention, String format, String path, String time, boolean hasSubFolder, String type) {
        mName = name;
        mExtention = extention;
        mFormat = format;
        mPath = path;
        mTime = time;
        mHasSubFolder = hasSubFolder;
        mType = type;
    }

    /** A track of a NAS playlist. */
    public QCL_FileItem(String did, String name, String path, String originalPath, String time, String duration,
                        String album, String artist, String title, String trackNumber) {
        // Extension, format and type stay "", so a track is never a folder to isFolderType;
        // trackNumber is set only here, by fileItem and by the parcel.
        mDid = did;
        mName = name;
        mPath = path;
        mOriginalPath = originalPath;
        mTime = time;
        mDuration = duration;
        mAlbum = album;
        mArtist = artist;
        mTitle = title;
        mTrackNumber = trackNumber;
    }

    public QCL_FileItem(String name, String extention, String format, String path, String nodeId, String time,
                        boolean hasSubFolder, String type, String duration, String album, String artist, String title) {
        // Listing fields plus node id and media tags; size stays "" and the video map null until
        // the longer constructor below fills them.
        mName = name;
        mExtention = extention;
        mFormat = format;
        mPath = path;
        mNodeId = nodeId;
        mTime = time;
        mHasSubFolder = hasSubFolder;
        mType = type;
        mDuration = duration;
        mAlbum = album;
        mArtist = artist;
        mTitle = title;
    }

    public QCL_FileItem(String name, String extention, String format, String path, String nodeId, String time,
                        boolean hasSubFolder, String type, String duration, String album, String artist, String title,
                        String size, HashMap<String, String> videoSupportInfo) {
        // Delegates the shared fields first so both listing constructors set them the same way,
        // then sets only size and the map. The map reference is stored as given, so later puts by
        // the caller show in this item, unlike fileItem, which copies it.
        this(name, extention, format, path, nodeId, time, hasSubFolder, type, duration, album, artist, title);
        mSize = size;
        mVideoSupportInfo = videoSupportInfo;
    }

    public QCL_FileItem(QCL_FileItem fileItem) {
        // Goes through fileItem, so a null argument yields a default item instead of throwing, and
        // the video map is copied.
        fileItem(fileItem);
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; adding, removing or moving a
     * field in one method but not the other shifts every later read and corrupts the item.
     * Booleans travel as ints, with 1 meaning true and anything else false.
     */
    protected QCL_FileItem(Parcel in) {
        mName = in.readString();
        mExtention = in.readString();
        mFormat = in.readString();
        mPath = in.readString();
        mNodeId = in.readString();
        mTime = in.readString();
        mHasSubFolder = in.readInt() == 1;
        mType = in.readString();
        mDuration = in.readString();
        mAlbum = in.readString();
        mArtist = in.readString();
        mTitle = in.readString();
        mSize = in.readString();
        mDid = in.readString();
        mOriginalPath = in.readString();
        mTrackNumber = in.readString();
        mTargetPath = in.readString();
        mDisplayPath = in.readString();
        mDownloadDestPath = in.readString();
        mSearchPath = in.readString();
        mFolderPath = in.readString();
        mHttpPath = in.readString();
        mAirplayPath = in.readString();
        mNewLocalPath = in.readString();
        mNewRemotePath = in.readString();
        mServerUniqueId = in.readString();
        mServerName = in.readString();
        mLinkID = in.readString();
        mActionTodo = in.readString();
        mInsertTime = in.readString();
        mCompleteTime = in.readString();
        mLocalLastModifyTime = in.readString();
        mAudioCodec = in.readString();
        mVideoCodec = in.readString();
        mBitrate = in.readString();
        mRotate = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mProjectionType = in.readInt();
        mItemId = in.readInt();
        mListType = in.readInt();
        mTransferStatus = in.readInt();
        mProgress = in.readInt();
        mTransferRate = in.readFloat();
        mTransferTotalSize = in.readLong();
        mTransferredSize = in.readLong();
        mLocalFile = in.readInt() == 1;
        // A count of -1 restores null and 0 an empty map; a count of 2 makes the loop read key,
        // value, key, value, since Java evaluates put's arguments left to right.
        int videoInfoCount = in.readInt();
        if (videoInfoCount >= 0) {
            mVideoSupportInfo = new HashMap<>();
            for (int i = 0; i < videoInfoCount; i++) {
                mVideoSupportInfo.put(in.readString(), in.readString());
            }
        }
    }

    /**
     * The thumbnail is not written, so an item rebuilt from a parcel decodes its picture again on
     * the first getThumbnail call.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mExtention);
        dest.writeString(mFormat);
        dest.writeString(mPath);
        dest.writeString(mNodeId);
        dest.writeString(mTime);
        dest.writeInt(mHasSubFolder ? 1 : 0);
        dest.writeString(mType);
        dest.writeString(mDuration);
        dest.writeString(mAlbum);
        dest.writeString(mArtist);
        dest.writeString(mTitle);
        dest.writeString(mSize);
        dest.writeString(mDid);
        dest.writeString(mOriginalPath);
        dest.writeString(mTrackNumber);
        dest.writeString(mTargetPath);
        dest.writeString(mDisplayPath);
        dest.writeString(mDownloadDestPath);
        dest.writeString(mSearchPath);
        dest.writeString(mFolderPath);
        dest.writeString(mHttpPath);
        dest.writeString(mAirplayPath);
        dest.writeString(mNewLocalPath);
        dest.writeString(mNewRemotePath);
        dest.writeString(mServerUniqueId);
        dest.writeString(mServerName);
        dest.writeString(mLinkID);
        dest.writeString(mActionTodo);
        dest.writeString(mInsertTime);
        dest.writeString(mCompleteTime);
        dest.writeString(mLocalLastModifyTime);
        dest.writeString(mAudioCodec);
        dest.writeString(mVideoCodec);
        dest.writeString(mBitrate);
        dest.writeString(mRotate);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mProjectionType);
        dest.writeInt(mItemId);
        dest.writeInt(mListType);
        dest.writeInt(mTransferStatus);
        dest.writeInt(mProgress);
        dest.writeFloat(mTransferRate);
        dest.writeLong(mTransferTotalSize);
        dest.writeLong(mTransferredSize);
        dest.writeInt(mLocalFile ? 1 : 0);
        // -1 marks a missing map, distinct from size 0; each entry then follows as key then value,
        // the order the Parcel constructor reads.
        if (mVideoSupportInfo == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(mVideoSupportInfo.size());
            for (HashMap.Entry<String, String> entry : mVideoSupportInfo.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable so a Parcel can rebuild single items and arrays of them; newArray
     * returns an array filled with nulls.
     */
    public static final Creator<QCL_FileItem> CREATOR = new Creator<QCL_FileItem>() {
        @Override
        public QCL_FileItem createFromParcel(Parcel in) {
            return new QCL_FileItem(in);
        }

        @Override
        public QCL_FileItem[] newArray(int size) {
            return new QCL_FileItem[size];
        }
    };

    /**
     * Copies every value of fileItem into this item; a null item leaves it as it is.
     */
    public void fileItem(QCL_FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        mName = fileItem.mName;
        mExtention = fileItem.mExtention;
        mFormat = fileItem.mFormat;
        mPath = fileItem.mPath;
        mNodeId = fileItem.mNodeId;
        mTime = fileItem.mTime;
        mHasSubFolder = fileItem.mHasSubFolder;
        mType = fileItem.mType;
        mDuration = fileItem.mDuration;
        mAlbum = fileItem.mAlbum;
        mArtist = fileItem.mArtist;
        mTitle = fileItem.mTitle;
        mSize = fileItem.mSize;
        mDid = fileItem.mDid;
        mOriginalPath = fileItem.mOriginalPath;
        mTrackNumber = fileItem.mTrackNumber;
        mTargetPath = fileItem.mTargetPath;
        mDisplayPath = fileItem.mDisplayPath;
        mDownloadDestPath = fileItem.mDownloadDestPath;
        mSearchPath = fileItem.mSearchPath;
        mFolderPath = fileItem.mFolderPath;
        mHttpPath = fileItem.mHttpPath;
        mAirplayPath = fileItem.mAirplayPath;
        mNewLocalPath = fileItem.mNewLocalPath;
        mNewRemotePath = fileItem.mNewRemotePath;
        mServerUniqueId = fileItem.mServerUniqueId;
        mServerName = fileItem.mServerName;
        mLinkID = fileItem.mLinkID;
        mActionTodo = fileItem.mActionTodo;
        mInsertTime = fileItem.mInsertTime;
        mCompleteTime = fileItem.mCompleteTime;
        mLocalLastModifyTime = fileItem.mLocalLastModifyTime;
        mAudioCodec = fileItem.mAudioCodec;
        mVideoCodec = fileItem.mVideoCodec;
        mBitrate = fileItem.mBitrate;
        mRotate = fileItem.mRotate;
        mWidth = fileItem.mWidth;
        mHeight = fileItem.mHeight;
        mProjectionType = fileItem.mProjectionType;
        mItemId = fileItem.mItemId;
        mListType = fileItem.mListType;
        mTransferStatus = fileItem.mTransferStatus;
        mProgress = fileItem.mProgress;
        mTransferRate = fileItem.mTransferRate;
        mTransferTotalSize = fileItem.mTransferTotalSize;
        mTransferredSize = fileItem.mTransferredSize;
        mLocalFile = fileItem.mLocalFile;
        // The map is copied so later puts on one item do not reach the other; the bitmap is
        // shared, so both items show the same picture and the copy skips decoding.
        mVideoSupportInfo = fileItem.mVideoSupportInfo != null ? new HashMap<>(fileItem.mVideoSupportInfo) : null;
        mThumbnail = fileItem.mThumbnail;
    }

    /**
     * @return an item for a local file: its folder as the download destination (ending in "/"),
     * its name, size and modification time.
     */
    public static QCL_FileItem valueOf(File file) {
        QCL_FileItem item = new QCL_FileItem();
        item.mLocalFile = true;
        item.mName = file.getName();
        // getParent is null for a path with no folder, such as "a.txt", and "/" is used then;
        // "/sdcard/a.txt" gives "/sdcard/" and "/a.txt" gives "/".
        String parent = file.getParent();
        item.mDownloadDestPath = parent == null ? "/" : (parent.endsWith("/") ? parent : parent + "/");
        // length and lastModified give 0 for a missing file, so such an item gets size "0" and
        // time "0" rather than failing.
        item.mSize = String.valueOf(file.length());
        item.mTime = String.valueOf(file.lastModified());
        // Both times start as the same modification time in milliseconds.
        item.mLocalLastModifyTime = item.mTime;
        item.mHasSubFolder = file.isDirectory();
        if (file.isDirectory()) {
            item.mType = FOLDER_TYPE;
        } else {
            // The extension is the text after the last dot: "clip.tar.gz" gives "gz", "README"
            // gives "" and ".profile" gives "profile"; folders keep an empty extension.
            int dot = item.mName.lastIndexOf('.');
            item.mExtention = dot >= 0 ? item.mName.substring(dot + 1) : "";
        }
        return item;
    }

    /**
     * @param isFolder   whether localPath is a folder
     * @param localPath  the local file or folder
     * @param targetPath the NAS path it belongs to
     * @return for a folder an item that stands for the whole folder (empty name, the folder itself
     * as download destination); for a file an item named after it in its folder.
     */
    public static QCL_FileItem newFileItem(boolean isFolder, String localPath, String targetPath) {
        QCL_FileItem item = new QCL_FileItem();
        item.mLocalFile = true;
        // Set before localPath is checked, so the NAS target is kept even when the local path is
        // null or empty.
        item.mTargetPath = targetPath;
        // A null path is treated as "", which gives a folder item the destination "/" and a file
        // item an empty name and an empty folder.
        if (localPath == null) {
            localPath = "";
        }
        if (isFolder) {
            item.mType = FOLDER_TYPE;
            item.mName = "";
            // "/sdcard/DCIM" becomes "/sdcard/DCIM/"; with the empty name, destination plus name
            // is the folder itself, so getThumbnail finds no file and returns null.
            item.mDownloadDestPath = localPath.endsWith("/") ? localPath : localPath + "/";
        } else {
            // Splits at the last "/": "/sdcard/a/b.jpg" gives name "b.jpg" and destination
            // "/sdcard/a/". Without a slash the index is -1, so the whole path is the name and the
            // destination is ""; a path ending in "/" gives an empty name.
            int slash = localPath.lastIndexOf('/');
            item.mName = localPath.substring(slash + 1);
            item.mDownloadDestPath = localPath.substring(0, slash + 1);
            int dot = item.mName.lastIndexOf('.');
            item.mExtention = dot >= 0 ? item.mName.substring(dot + 1) : "";
        }
        return item;
    }

    public boolean isFolderType() {
        // A prefix test, so any type starting with "Folder" counts; a null or empty type counts as
        // a file, even when hasSubFolder is true.
        return mType != null && mType.startsWith(FOLDER_TYPE);
    }

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    public String getExtention() { return mExtention; }
    public void setExtention(String extention) { mExtention = extention; }

    public String getPath() { return mPath; }
    public void setPath(String path) { mPath = path; }

    public String getTime() { return mTime; }
    public void setTime(String time) { mTime = time; }

    public boolean isHasSubFolder() { return mHasSubFolder; }
    public void setHasSubFolder(boolean hasSubFolder) { mHasSubFolder = hasSubFolder; }

    public String getType() { return mType; }
    public void setType(String type) { mType = type; }

    public String getDuration() { return mDuration; }
    public void setDuration(String duration) { mDuration = duration; }

    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    public String getSize() { return mSize; }
    public void setSize(String size) { mSize = size; }

    public String getDid() { return mDid; }
    public void setDid(String did) { mDid = did; }

    public String getOriginalPath() { return mOriginalPath; }
    public void setOriginalPath(String originalPath) { mOriginalPath = originalPath; }

    public String getTargetPath() { return mTargetPath; }
    public void setTargetPath(String targetPath) { mTargetPath = targetPath; }

    /**
     * No separate setter: the display path changes only together with the target path, or through
     * fileItem and the parcel.
     */
    public String getDisplayPath() { return mDisplayPath; }

    /** Sets the NAS folder of the item and the same folder as shown to the user. */
    public void setTargetPathAndDisplayPath(String targetPath, String displayPath) {
        mTargetPath = targetPath;
        mDisplayPath = displayPath;
    }

    public String getDownloadDestPath() { return mDownloadDestPath; }
    public void setDownloadDestPath(String downloadDestPath) { mDownloadDestPath = downloadDestPath; }

    public String getSearchPath() { return mSearchPath; }
    public void setSearchPath(String searchPath) { mSearchPath = searchPath; }

    public String getFolderPath() { return mFolderPath; }
    public void setFolderPath(String folderPath) { mFolderPath = folderPath; }

    public String getHttpPath() { return mHttpPath; }
    public void setHttpPath(String httpPath) { mHttpPath = httpPath; }

    public String getAirplayPath() { return mAirplayPath; }
    public void setAirplayPath(String airplayPath) { mAirplayPath = airplayPath; }

    public String getNewLocalPath() { return mNewLocalPath; }
    public void setNewLocalPath(String newLocalPath) { mNewLocalPath = newLocalPath; }

    public String getNewRemotePath() { return mNewRemotePath; }
    public void setNewRemotePath(String newRemotePath) { mNewRemotePath = newRemotePath; }

    public String getServerUniqueId() { return mServerUniqueId; }
    public void setServerUniqueId(String serverUniqueId) { mServerUniqueId = serverUniqueId; }

    public String getServerName() { return mServerName; }
    public void setServerName(String serverName) { mServerName = serverName; }

    public String getLinkID() { return mLinkID; }
    public void setLinkID(String linkID) { mLinkID = linkID; }

    public String getActionTodo() { return mActionTodo; }
    public void setActionTodo(String actionTodo) { mActionTodo = actionTodo; }

    public String getInsertTime() { return mInsertTime; }
    public void setInsertTime(String insertTime) { mInsertTime = insertTime; }

    public String getCompleteTime() { return mCompleteTime; }
    public void setCompleteTime(String completeTime) { mCompleteTime = completeTime; }

    public String getLocalLastModifyTime() { return mLocalLastModifyTime; }
    public void setLocalLastModifyTime(String localLastModifyTime) { mLocalLastModifyTime = localLastModifyTime; }

    public void setAudioCodec(String audioCodec) { mAudioCodec = audioCodec; }
    public void setVideoCodec(String videoCodec) { mVideoCodec = videoCodec; }
    public void setBitrate(String bitrate) { mBitrate = bitrate; }
    public void setRotate(String rotate) { mRotate = rotate; }

    public int getWidth() { return mWidth; }
    public void setWidth(int width) { mWidth = width; }

    public int getHeight() { return mHeight; }
    public void setHeight(int height) { mHeight = height; }

    public void setProjectionType(int projectionType) { mProjectionType = projectionType; }

    /**
     * Stores the caller's map itself, unlike fileItem and the parcel, which build new maps.
     */
    public void setVideoSupportInfo(HashMap<String, String> videoSupportInfo) { mVideoSupportInfo = videoSupportInfo; }

    /** @return the row id of the item in the transfer table, -1 when it has none. */
    public int getItemId() { return mItemId; }
    public void setItemId(int itemId) { mItemId = itemId; }

    public int getListType() { return mListType; }
    public void setListType(int listType) { mListType = listType; }

    public int getTransferStatus() { return mTransferStatus; }
    public void setTransferStatus(int transferStatus) { mTransferStatus = transferStatus; }

    public int getProgress() { return mProgress; }
    public void setProgress(int progress) { mProgress = progress; }

    public float getTransferRate() { return mTransferRate; }
    public void setTransferRate(float transferRate) { mTransferRate = transferRate; }

    public long getTransferTotalSize() { return mTransferTotalSize; }
    public void setTransferTotalSize(long transferTotalSize) { mTransferTotalSize = transferTotalSize; }

    public long getTransferredSize() { return mTransferredSize; }
    public void setTransferredSize(long transferredSize) { mTransferredSize = transferredSize; }

    public boolean isLocalFile() { return mLocalFile; }
    public void setLocalFile(boolean localFile) { mLocalFile = localFile; }

    /**
     * @return a small picture of the local copy (download destination plus name, else the
     * original path), or null when there is no local image to read.
     */
    public Bitmap getThumbnail() {
        // Built once and then reused; when the path is not a file or decoding fails the field
        // stays null, so every later call tries the file again.
        if (mThumbnail == null) {
            // The destination ends in "/" when made by valueOf or newFileItem, so "/sdcard/a/"
            // plus "b.jpg" is the file; an empty destination falls back to originalPath, as for an
            // upload pick.
            String localPath = (mDownloadDestPath != null && !mDownloadDestPath.isEmpty()) ? mDownloadDestPath + mName : mOriginalPath;
            // isFile rejects folders and missing paths, so no decode is tried for them.
            if (localPath != null && new File(localPath).isFile()) {
                // decodeFile gives null for data it cannot read as an image, and it decodes at
                // full size before scaling.
                Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                if (bitmap != null) {
                    // extractThumbnail scales the bitmap and crops its centre to a THUMBNAIL_SIZE
                    // square, so a 4000x3000 photo becomes 128x128.
                    mThumbnail = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
                }
            }
        }
        return mThumbnail;
    }
}
