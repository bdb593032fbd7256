/*
 * Shows the photos and videos that MediaStore lists under paths containing "dcim" as a grid of
 * checkable thumbnails, and hands the ticked ones to the transfer system for upload.
 * initMainFrameControl starts a worker thread that queries both media tables, sorts the entries by
 * descending modified-date string and builds a file item per entry; PrepareItemsCompleteHandler
 * then builds the adapter on the main thread. The adapter's getView submits thumbnail loads to a
 * fixed thread pool, and each load posts its bitmap back through UpdatePhotoHandler, which draws
 * it only if the recycled cell still shows that file. The scroll listener queues loads during a
 * fling, cancels loads outside the visible range and starts the queued ones when scrolling stops.
 * Selection lives in isSelectedGallery keyed by grid position, and both upload paths use that
 * position as an index into mListMediaFiles.
 */
package com.zendavel.qsync.uploadfile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.zendavel.qsync.uploadfile.component.MediaDataStore;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_PhotoUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

@Deprecated
@SuppressLint("NewApi")
public class PhotoGalleryActivity extends CommonActionBarActivity {
    private GridView mGridView = null;
    /**
     * Filled by the loader thread, then sorted; the adapter and every load task hold this same
     * list, so grid position n always refers to element n.
     */
    private java.util.ArrayList<MediaDataStore> mListMediaDataStore = new java.util.ArrayList<MediaDataStore>();
    /**
     * Gets one entry per media entry for which genBasicFileItem returns non-null, in the sorted
     * order; the upload threads index it with the selection position.
     */
    private java.util.ArrayList<QCL_FileItem> mListMediaFiles = new java.util.ArrayList<QCL_FileItem>();
    /**
     * Grid position to checked state; it stays empty until the adapter constructor seeds one false
     * entry per item, so select-all and upload loops run zero times before the grid is built.
     */
    private Map<Integer, Boolean> isSelectedGallery = new HashMap<Integer, Boolean>();
    private int mCalcGridViewColumnWidth = 100; // in pixel (not dip)
    /**
     * Keyed by grid position; pool threads write it and the main thread reads it, hence the
     * synchronized wrapper, and it is cleared when a touch scroll begins.
     */
    private Map<Integer, Bitmap> bitmapList = Collections.synchronizedMap(new HashMap<Integer, Bitmap>()); //Contain all Bitmap of current page; filled by the load threads

    private boolean scrollTouch = false;
    private boolean scrollFling = false;
    /**
     * Shared by the Select All button and the menu action, so a press on either flips the state
     * the other one last set.
     */
    private boolean selectAll = false;
    private LocalPhotoGallerySimpleAdapter localPhotoGalleryAdapter = null;
    /**
     * Columns per row; stays at 3 until an orientation change asks QCL_PhotoUtil for a new value.
     */
    private int mGridNumber = 3;

    /**
     * Created during activity construction, so messages are handled on the main thread. This
     * handler is also reused by resetGridSize after each orientation change once the items are
     * ready.
     */
    private android.os.Handler PrepareItemsCompleteHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The first message creates the adapter; later ones, sent by resetGridSize, only push
            // the new column width into the existing adapter and redraw.
            super.handleMessage(msg);
            showProgressDialog(false, false, true, null); // hide progress dialog
            //Image is ready now, show it.
            if (mGridView != null) {
                // Building the adapter also seeds isSelectedGallery, so selection and upload only
                // work after this first message has run.
                if (localPhotoGalleryAdapter == null) {
                    localPhotoGalleryAdapter = new LocalPhotoGallerySimpleAdapter(PhotoGalleryActivity.this, mListMediaDataStore, R.layout.gridview_photo_item, mCalcGridViewColumnWidth);
                } else {
                    localPhotoGalleryAdapter.setGridViewColumnWidthChange(mCalcGridViewColumnWidth);
                    localPhotoGalleryAdapter.notifyDataSetChanged();
                }
                mGridView.setAdapter(localPhotoGalleryAdapter);
                mGridView.refreshDrawableState();
                mGridView.setSelector(R.drawable.bg_photo_gallery_selector_effect);
                mGridView.setDrawSelectorOnTop(true);
                mGridView.setLongClickable(false);
                // Re-applied on every message so a column count changed by onConfigurationChanged
                // takes effect.
                mGridView.setNumColumns(mGridNumber);
                mGridView.setOnItemClickListener(cbEvent);
                // A fresh listener is attached on each message, which resets its stored
                // first-visible positions to zero.
                mGridView.setOnScrollListener(new GridViewOnScrollEvent());
                mGridView.setSmoothScrollbarEnabled(true);
            }
        }
    };

    /**
     * Runs on the main thread after an upload thread has queued its items; it closes the progress
     * dialog and replaces this screen with the transfer status center.
     */
    private android.os.Handler PrepareUploadCompleteHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TransferStatusDefineValue.TypeCode typeCode = TransferStatusDefineValue.TypeCode.TYPE_UPLOAD;

            // arg1 is used as a TypeCode ordinal only when it is in range; any larger value keeps
            // the TYPE_UPLOAD default.
            if (msg.arg1 < TransferStatusDefineValue.TypeCode.values().length)
                typeCode = TransferStatusDefineValue.TypeCode.values()[msg.arg1];

            // 1: upload center, 3: sync upload center
            int type = 1;
            // Any type other than TYPE_SYNC_UPLOAD, including TYPE_UPLOAD, leaves type at 1.
            if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_UPLOAD) {
                type = 1;
            } else if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD) {
                type = 3;
            }
            showProgressDialog(false, false, true, null); // hide progress dialog
            Intent intent = new Intent();
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing status center instance in the back stack
            // instead of stacking a second one above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(PhotoGalleryActivity.this, TransferStatusCenterActivity.class);
            intent.putExtra("intent_center_type", type);
            intent.putExtra("server", SelServer);
            // The result is set before finish() so the calling activity receives RESULT_OK.
            setResult(RESULT_OK);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Updated by onScroll; until the first scroll event, the default 30 bounds the pending queue
     * and the range check that cancels loads.
     */
    public int mVisibleItemCount = 30;//default 30
    public int mFirstVisibleItem = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        // Uses mGridNumber's current value, so the first layout is always 3 columns, e.g. a
        // 1080-pixel-wide screen gives 356-pixel cells.
        mCalcGridViewColumnWidth = calcGridViewColumnWidth();
        mGridView = (GridView) findViewById(R.id.PhotoListGridView);
        mGridView.setHorizontalScrollBarEnabled(false);
        mGridView.setVerticalScrollBarEnabled(true);
        mGridView.setSmoothScrollbarEnabled(true);
        ((Button) findViewById(R.id.btn_upload_gallery)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Button) findViewById(R.id.btn_upload_gallery)).setEnabled(false);
                // The button was disabled on the previous line and is never re-enabled here,
                // because the handler finishes this activity when queuing is done.
                showProgressDialog(true, false, false, null); // show progress dialog

                // Queuing runs off the main thread; only the completion message touches the UI.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Walks positions 0 to size-1; each selected position i picks
                        // mListMediaFiles.get(i) and queues it as a plain, non-sync upload to the
                        // item's target path.
                        for (int i = 0; i < isSelectedGallery.size(); i++) {
                            if (isSelectedGallery.get(i)) {
                                QCL_FileItem item = mListMediaFiles.get(i);
                                if (mTransferManager != null) {
                                    // The item is marked with transfer status 1 before it is
                                    // handed to the transfer manager.
                                    item.setTransferStatus(1);
                                    mTransferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, new TransferTaskParam("PhotoGallery", TransferStatusDefineValue.ActionTodo.UPLOAD, ((IServer) mActivity).getServer(), item, item.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));
                                }
                            }
                        }
                        // An empty message has arg1 0, so the handler picks TypeCode.values()[0]
                        // for the center type.
                        PrepareUploadCompleteHandler.sendEmptyMessage(0);
                    }

                }).start();

            }

        });

        ((Button) findViewById(R.id.btn_SelectAll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every existing key is overwritten with the new state, and notifyDataSetChanged
                // makes getView redraw each checkbox from the map.
                selectAll = !selectAll;
                if (selectAll) {
                    for (int i = 0; i < isSelectedGallery.size(); i++)
                        isSelectedGallery.put(i, true);
                } else {
                    for (int i = 0; i < isSelectedGallery.size(); i++)
                        isSelectedGallery.put(i, false);
                }
                localPhotoGalleryAdapter.notifyDataSetChanged();
            }

        });

        showProgressDialog(true, false, false, null); // show progress dialog

        // Media queries and file-item building run off the main thread; the progress dialog shown
        // just before stays up until PrepareItemsCompleteHandler hides it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadImage(mListMediaDataStore);
                loadVideo(mListMediaDataStore);
                // Images and videos are merged first, then sorted together, so one newest-first
                // order covers both types.
                Collections.sort(mListMediaDataStore, new DateModifiedComparator());
                for (MediaDataStore item : mListMediaDataStore) {
                    String currentOptPath = CommonResource.getCurrentFolderDisplayPath();
                    // A null result skips the entry without a placeholder, so from that point
                    // mListMediaFiles is one shorter than mListMediaDataStore.
                    QCL_FileItem fileItem = SyncUtils.genBasicFileItem(mActivity, null, false, CommonResource.getCurrentFolderPath(), item.getData(), currentOptPath);
                    if (fileItem != null) {
                        mListMediaFiles.add(fileItem);
                    }
                }
                // The handler field is initialized at construction, so the check always passes and
                // the message is always sent.
                if (PrepareItemsCompleteHandler != null)
                    PrepareItemsCompleteHandler.sendEmptyMessage(0);
            }
        }).start();


        // Show Up Button in Action Bar.
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.selectPhoto);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (localPhotoGalleryAdapter != null) {
            try {
                // Called directly only to shut down the thumbnail pool; queued loads may still
                // run, but the pool takes no new ones.
                localPhotoGalleryAdapter.finalize();
            } catch (Throwable e) {
                DebugLog.log(e);
            }
            localPhotoGalleryAdapter = null;
        }

        super.onDestroy();
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_photo_gallery_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Orders by the modified-date strings in reverse, so the larger string comes first, e.g.
     * "1600" sorts ahead of "1500".
     */
    class DateModifiedComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj1, Object obj2) {
            MediaDataStore f1 = (MediaDataStore) obj1;
            MediaDataStore f2 = (MediaDataStore) obj2;
            String oldDate = f1.getDateModified();
            return f2.getDateModified().toLowerCase().compareTo(oldDate.toLowerCase());
        }
    }

    /** Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_select_all) {
            // Same toggle as the Select All button, sharing the selectAll flag with it.
            selectAll = !selectAll;
            if (selectAll) {
                for (int i = 0; i < isSelectedGallery.size(); i++)
                    isSelectedGallery.put(i, true);
            } else {
                for (int i = 0; i < isSelectedGallery.size(); i++)
                    isSelectedGallery.put(i, false);
            }
            localPhotoGalleryAdapter.notifyDataSetChanged();

            return true;
        } else if (itemId == R.id.action_upload) {
            //Show Progress Dialog.
            showProgressDialog(true, false, false, null); // show progress dialog

            //Submit Task to upload selected gallery items to server.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays 0 if nothing is selected; otherwise it holds the ordinal returned by
                    // the last selected item's upload call, which the handler reads as a TypeCode.
                    int ret = 0;
                    for (int i = 0; i < isSelectedGallery.size(); i++) {
                        if (isSelectedGallery.get(i)) {
                            QCL_FileItem item = mListMediaFiles.get(i);
                            // Unlike the button path, each item goes through SyncFileManager,
                            // keyed by the item's own local path.
                            ret = SyncFileManager.getInstance(mActivity).uploadFileToRemoteFolderSyncDirectory("PhotoGallery", mTransferManager, ((IServer) mActivity).getServer(), item.getPath(), item, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD).ordinal();
                        }
                    }

                    //Show transfer task center activity
                    Message msg = Message.obtain(PrepareUploadCompleteHandler, 0, ret, 0);
                    // The completion message is delayed by 300 ms before the status center is
                    // opened.
                    PrepareUploadCompleteHandler.sendMessageDelayed(msg, 300);

                }

            }).start();

            return true;
        } else {
            // Do super processing.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Binds media entries to grid cells and owns the thumbnail loading machinery: a fixed thread
     * pool, a FIFO queue of loads deferred during a fling, and a list and map of submitted loads
     * used to cancel and forget them.
     */
    public class LocalPhotoGallerySimpleAdapter extends BaseAdapter {
        /**
         * At most 15 thumbnail decodes run at once; further submissions wait in the pool's own
         * queue.
         */
        private static final int DEFAULT_THREAD_POOL_SIZE = 15;
        private Context context = null;
        private Bitmap blend = null;//video icon
        private ArrayList<MediaDataStore> photoList = null;
        private Bitmap defaultThumb = null;
        private int resourceId;
        private int calcGridViewColumnWidth = 100;
        /**
         * File path to the position most recently bound to a cell; UpdatePhotoHandler compares
         * against it to drop results for cells that have since been recycled.
         */
        private volatile HashMap<String, Integer> taskMap = new HashMap<String, Integer>();
        private LayoutInflater layoutInflater;
        private ThreadPoolExecutor mAsyncLoadImageThreadPool = null;
        /**
         * Loads created while a fling is in progress; trimmed by removeRedundantQueuedTasks and
         * drained when scrolling goes idle.
         */
        private Queue<BackgroundLoadImageTask> mPendingAsyncLoadImageTaskQueue = new ArrayDeque<BackgroundLoadImageTask>();
        /**
         * The list and the map hold the same submitted tasks; the map supplies each Future for
         * cancellation, and both are cleaned together on completion or cancel.
         */
        private ArrayList<BackgroundLoadImageTask> mLoadingTaskList = null;
        private HashMap<BackgroundLoadImageTask, Future<Bitmap>> mLoadingTaskMap = null;

        public LocalPhotoGallerySimpleAdapter(Context context, ArrayList<MediaDataStore> objects, int item_resourceId, int gridViewColumnWidth) {
            this.context = context;
            this.resourceId = item_resourceId;
            this.calcGridViewColumnWidth = gridViewColumnWidth;
            this.photoList = objects;
            layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // One unchecked entry per item, so selection keys match grid positions from 0 to
            // count-1.
            for (int i = 0; i < photoList.size(); i++)
                isSelectedGallery.put(i, false);

            blend = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_icon);
            defaultThumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.qbu_ic_default_image);

            // Built on the main thread inside the adapter constructor, together with the
            // UpdatePhotoHandler field initializer.
            mAsyncLoadImageThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
            mLoadingTaskList = new ArrayList<BackgroundLoadImageTask>();
            mLoadingTaskMap = new HashMap<BackgroundLoadImageTask, Future<Bitmap>>();
        }

        @Override
        public void finalize() throws Throwable {
            DebugLog.log("finalize() called");
            if (mAsyncLoadImageThreadPool != null)
                mAsyncLoadImageThreadPool.shutdown();

            super.finalize();
        }

        public int getCount() {
            return photoList.size();
        }

        public Object getItem(int position) {
            return photoList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Loads the micro thumbnail for one grid position on a pool thread, caches it and posts it
         * to UpdatePhotoHandler with the cell view it was created for.
         */
        public class BackgroundLoadImageTask implements Callable<Bitmap> {
            public int position = 0;
            public int imageListPosition;
            public ArrayList<MediaDataStore> listMediaDataStore;
            protected int taskID = 0;
            protected Bundle bundle = null;

            private View resultView;
            private String path = "";

            public BackgroundLoadImageTask(int position, String path, View resultView, ArrayList<MediaDataStore> listMediaDataStore) {
                this.position = position;
                this.path = new String(path);
                this.resultView = resultView;
                this.listMediaDataStore = listMediaDataStore;
            }

            /**
             * The media-store id comes from listMediaDataStore at the task's position, and the
             * file extension chooses between the image and the video thumbnail queries; any
             * failure is logged and rethrown wrapped, which the Future stores.
             */
            public Bitmap call() throws Exception {
                UpdatePhotoContext updateContext = new UpdatePhotoContext();
                try {
                    String fileExt = "";
                    int dotIndex = path.lastIndexOf('.');
                    imageListPosition = position;
                    Bitmap image = null;
                    BitmapFactory.Options options = QCL_PhotoUtil.getDefaultOptions();
                    long id = listMediaDataStore.get(position).getID();
                    DebugLog.log("position: " + position);
                    DebugLog.log("path: " + path);
                    // An extension is taken only when the dot is neither the first nor the last
                    // character, e.g. "/DCIM/IMG_1.JPG" yields "jpg", while "file." yields none.
                    if (dotIndex > 0 && dotIndex < (path.length() - 1)) {
                        fileExt = path.substring(dotIndex + 1);
                        fileExt = fileExt.toLowerCase();
                        DebugLog.log("local file extention: " + fileExt);
                    }

                    // With an extension in neither type list, image stays null and the bitmap type
                    // stays 0, and that null result is still cached and posted.
                    if (CommonResource.PHOTO_TYPE_LIST.get(fileExt) != null) { // photo type
                        image = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
                        updateContext.bitmapType = UpdatePhotoContext.TYPE_PHOTO;
                    } else if (CommonResource.VIDEO_TYPE_LIST.get(fileExt) != null) { // video type
                        Bitmap videoThumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, options);
                        // Video thumbnails get the video icon drawn over them and come back
                        // already scaled to the column width.
                        image = bitmapOverlay(videoThumbnail, blend);
                        updateContext.bitmapType = UpdatePhotoContext.TYPE_VIDEO;
                    }
                    //Save Bitmap to cache
                    bitmapList.put(position, image);
                    //Try to Show Bitmap on Screen
                    updateContext.resultView = resultView;
                    updateContext.bitmap = image;
                    updateContext.listMediaDataStore = listMediaDataStore;
                    updateContext.imageListPosition = imageListPosition;
                    updateContext.task = this;
                    Message message = Message.obtain();
                    message.obj = updateContext;
                    // Bitmaps are set only on the main thread; this message carries the task
                    // itself so the handler can remove it from the tracking list and map.
                    UpdatePhotoHandler.sendMessage(message);
                    return image;
                } catch (Exception e) {
                    DebugLog.log(e);
                    throw new Exception(e);
                }
            }

            // identity equality for task list/map lookups
            @Override
            public boolean equals(Object o) {
                // Identity equality keeps two tasks for the same position as separate entries in
                // mLoadingTaskList and mLoadingTaskMap.
                return this == o;
            }
        }

        /** set from resource layout */
        private class GalleryViewHolder {
            public ImageView image;
            public String path;
            public int position;
            public CheckBox cBox;
        }

        public class UpdatePhotoContext {
            public static final int TYPE_PHOTO = 1;
            public static final int TYPE_VIDEO = 2;
            public Bitmap bitmap = null;
            public View resultView = null;
            public int imageListPosition;
            public int bitmapType;
            public ArrayList<MediaDataStore> listMediaDataStore;
            public BackgroundLoadImageTask task;
        }

        /**
         * Runs on the main thread and draws a loaded bitmap only if the target cell still belongs
         * to the loaded position, then drops the finished task from tracking.
         */
        public Handler UpdatePhotoHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage != null) {
                    try {
                        UpdatePhotoContext msgContext = (UpdatePhotoContext) inputMessage.obj;
                        if (msgContext != null) {
                            if (msgContext.imageListPosition >= 0) {
                                // The holder tells which file the possibly recycled cell shows
                                // now.
                                GalleryViewHolder galleryViewHolder = (GalleryViewHolder) msgContext.resultView.getTag();
                                String currentPath = galleryViewHolder.path;
                                int currentPosition = taskMap.get(currentPath).intValue();

                                // Example: a cell first bound to position 4 is recycled for
                                // position 22; the late result for 4 reads taskMap[path of 22] =
                                // 22, which differs from 4, so the newer image is left alone.
                                if (currentPosition == msgContext.imageListPosition) {
                                    DebugLog.log("imageListPosition: " + msgContext.imageListPosition);
                                    galleryViewHolder.image.setImageBitmap(msgContext.bitmap);
                                }
                            }
                            //Delete current task if the execution is completed
                            {
                                DebugLog.log("task completed, removing from tasklist: " + mLoadingTaskList.indexOf(msgContext.task));
                                // Tasks already cancelled by
                                // stopAndRemoveAllRedundantRunningBackgroundLoadImageTasks are
                                // gone from the map, so a late message from one is skipped here
                                // instead of failing at remove(-1).
                                if (mLoadingTaskMap.get(msgContext.task) != null) {
                                    mLoadingTaskList.remove(mLoadingTaskList.indexOf(msgContext.task));
                                    mLoadingTaskMap.remove(msgContext.task);
                                }
                                DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
                                DebugLog.log("mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
                            }
                        }
                    } catch (Exception ex) {
                        DebugLog.log(ex);
                    }
                }
            }
        };

        /**
         * Reuses a recycled cell's holder when present, records the path-to-position binding, then
         * shows the cached bitmap or the default thumbnail plus a new load; any exception is
         * logged and the view is returned as is.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            GalleryViewHolder galleryViewHolder = null;
            try {
                DebugLog.log("position: " + position);
                DebugLog.log("mFirstVisibleItem: " + mFirstVisibleItem + ", mVisibleItemCount: " + mVisibleItemCount);
                DebugLog.log("visible range [" + mFirstVisibleItem + " to " + (mFirstVisibleItem + mVisibleItemCount));
                if (v != null) {
                    galleryViewHolder = (GalleryViewHolder) v.getTag();
                } else {
                    galleryViewHolder = new GalleryViewHolder();

                    v = layoutInflater.inflate(resourceId, null);
                    galleryViewHolder.image = (ImageView) v.findViewById(R.id.ItemImage);
                    galleryViewHolder.cBox = (CheckBox) v.findViewById(R.id.gallery_checkbox);
                    v.setTag(galleryViewHolder);
                }

                // Registered before any load is created, so UpdatePhotoHandler can always find the
                // path of a currently bound cell.
                taskMap.put(photoList.get(position).getData(), position);

                galleryViewHolder.position = position;
                galleryViewHolder.path = photoList.get(position).getData();//the path is from trusted MediaStore.
                // A cache miss, including a cache cleared by a touch scroll, always creates a new
                // task, even if a load for this position is already pending.
                if (bitmapList.get(position) == null) {
                    galleryViewHolder.image.setImageBitmap(defaultThumb);
                    BackgroundLoadImageTask task = new BackgroundLoadImageTask(galleryViewHolder.position, galleryViewHolder.path, v, mListMediaDataStore);
                    // During a fling the load is parked in the pending queue instead of the pool,
                    // so quickly passing cells do not occupy the 15 threads.
                    if (!scrollFling) {
                        DebugLog.log("scrollFling is false, submit task to fetch image from media store for current view");
                        addTask(task);
                    } else {
                        DebugLog.log("scrollFling is true, enqueue current task into pending queue");
                        DebugLog.log("mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size());
                        if (mPendingAsyncLoadImageTaskQueue.offer(task))
                            DebugLog.log("enqueue succeeded, queue size: " + mPendingAsyncLoadImageTaskQueue.size());
                        else //should never happen
                            DebugLog.log("enqueue failed, queue size: " + mPendingAsyncLoadImageTaskQueue.size());
                    }
                } else
                    galleryViewHolder.image.setImageBitmap(bitmapList.get(position));//Bitmap from cache, no need to modify

                // Each image is forced to a square of the current column width, which
                // resetGridSize can change.
                galleryViewHolder.image.setLayoutParams(new FrameLayout.LayoutParams(calcGridViewColumnWidth, calcGridViewColumnWidth));
                galleryViewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                // The checkbox is reset from the map on every bind, because a recycled cell still
                // carries its previous item's checked state.
                galleryViewHolder.cBox.setChecked(isSelectedGallery.get(position));
            } catch (Exception ex) {
                DebugLog.log(ex);
            }

            return v;
        }

        /**
         * Submits to the pool and records the task in both the list and the map so that completion
         * or cancellation can find its Future.
         */
        public void addTask(BackgroundLoadImageTask task) {
            Future<Bitmap> future = mAsyncLoadImageThreadPool.submit(task);
            mLoadingTaskList.add(task);
            mLoadingTaskMap.put(task, future);
            DebugLog.log("task added: position - " + task.position);
            DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
            DebugLog.log("mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
        }

        /**
         * Drops pending loads from the head of the FIFO queue until no more than the visible item
         * count remain, keeping the most recently queued; e.g. 45 pending with 30 visible discards
         * the 15 oldest.
         */
        public void removeRedundantQueuedTasks() {
            DebugLog.log("Removing redundant tasks depending on mVisibleItemCount: " + mVisibleItemCount);
            while (mPendingAsyncLoadImageTaskQueue.size() > mVisibleItemCount) {
                BackgroundLoadImageTask task = mPendingAsyncLoadImageTaskQueue.poll();
            }
            DebugLog.log("mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size());

        }

        /**
         * Cancels, with interruption, every submitted load whose position lies outside
         * first-visible to first-visible plus count (both ends included), then forgets it; e.g.
         * with first 40 and count 12, positions 39 and 53 are cancelled and 52 is kept.
         */
        public void stopAndRemoveAllRedundantRunningBackgroundLoadImageTasks() {
            DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
            ArrayList<BackgroundLoadImageTask> removingTasks = new ArrayList<BackgroundLoadImageTask>();

            for (Map.Entry<BackgroundLoadImageTask, Future<Bitmap>> taskMapEntry : mLoadingTaskMap.entrySet()) {
                BackgroundLoadImageTask taskToBeRemoved = taskMapEntry.getKey();
                if (taskToBeRemoved == null)
                    continue;
                else {
                    if (taskToBeRemoved.position < mFirstVisibleItem
                            || taskToBeRemoved.position > (mFirstVisibleItem + mVisibleItemCount)) {
                        Future<Bitmap> futureToBeCancelled = taskMapEntry.getValue();
                        if (futureToBeCancelled != null) {
                            futureToBeCancelled.cancel(true);
                            removingTasks.add(taskMapEntry.getKey());
                        }
                    }
                }
            }

            // Removal happens in this second pass because the entry-set loop above cannot modify
            // mLoadingTaskMap while iterating it.
            while (removingTasks.size() > 0) {
                BackgroundLoadImageTask task = removingTasks.remove(0);
                if (task != null) {
                    Future<Bitmap> futureToBeCancelled = mLoadingTaskMap.get(task);
                    if (futureToBeCancelled == null)
                        DebugLog.log("cannot find the task to be removed in mLoadingTaskMap!!!!! position: " + task.position);
                    else {
                        DebugLog.log("found the task to be removed in mLoadingTaskMap!!!!! position: " + task.position);
                        int removingIndex = mLoadingTaskList.indexOf(task);
                        if (removingIndex == -1)
                            DebugLog.log("cannot find the task to be removed in mLoadingTaskList!!!!! position: " + task.position);
                        else {
                            DebugLog.log("found the task to be removed in mLoadingTaskList!!!!! position: " + task.position + ", index: " + removingIndex);
                            mLoadingTaskList.remove(removingIndex);
                        }
                        mLoadingTaskMap.remove(task);
                    }
                }
            }
            DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
            DebugLog.log("mLoadingTaskMap.size(): " + mLoadingTaskMap.size());

        }

        /**
         * Submits every loads deferred during the fling, in the order they were queued, once
         * scrolling stops.
         */
        public void startPendingBackgroundLoadImageTasks() {
            DebugLog.log("mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size());
            while (mPendingAsyncLoadImageTaskQueue.size() > 0) {
                BackgroundLoadImageTask task = mPendingAsyncLoadImageTaskQueue.poll();
                if (task != null)
                    addTask(task);
            }
        }

        /**
         * Returns a new bitmap with bitmap2 stretched over the whole of bitmap1, scaled to a
         * column-width square; a null input or any failure is logged and yields null.
         */
        public Bitmap bitmapOverlay(Bitmap bitmap1, Bitmap bitmap2) {
            try {
                // The output is given bitmap1's size and config before drawing, so the overlay
                // covers the thumbnail exactly.
                Bitmap image = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), bitmap1.getConfig());
                Bitmap scaleBitmap2 = Bitmap.createScaledBitmap(bitmap2, bitmap1.getWidth(), bitmap1.getHeight(), false);
                Canvas canvas = new Canvas(image);
                canvas.drawBitmap(bitmap1, 0, 0, null);
                canvas.drawBitmap(scaleBitmap2, 0, 0, null);
                // The stretched copy of the icon is no longer needed once drawn; the shared blend
                // bitmap itself is not recycled.
                scaleBitmap2.recycle();
                //Scale to the grid column size.
                image = Bitmap.createScaledBitmap(image, calcGridViewColumnWidth, calcGridViewColumnWidth, false);
                return image;
            } catch (Exception ex) {
                DebugLog.log(ex);
                return null;
            }
        }

        /**
         * Only affects cells bound afterwards; the handler calls notifyDataSetChanged right after
         * to rebind them.
         */
        public void setGridViewColumnWidthChange(int calcGridViewColumnWidth2) {
            calcGridViewColumnWidth = calcGridViewColumnWidth2;
        }
    }

    private int calcGridViewColumnWidth() {
        //Calculate Width of GridView Column
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Screen width split into mGridNumber columns minus 4 pixels, e.g. 1080 / 3 - 4 = 356, or
        // 1920 / 5 - 4 = 380.
        return (metrics.widthPixels / mGridNumber) - 4;
    }

    /**
     * Appends one "image" entry for each external MediaStore image row whose path contains "dcim"
     * and whose file still exists; returns 1 when the query produced a cursor, 0 for a null list,
     * a null cursor or an exception.
     */
    private int loadImage(ArrayList<MediaDataStore> listMediaDataStore) {
        if (listMediaDataStore != null) {
            String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED};
            Cursor imagecursor = null;
            try {
                // Rows come back in _ID order; the final ordering is applied later by the date
                // sort.
                imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + " LIKE '%dcim%'", null, MediaStore.Images.Media._ID);
                if (imagecursor != null) {
                    int id = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    int data = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    int date = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);

                    int size = imagecursor.getCount();
                    int checksize = 0;
                    // With zero rows moveToFirst finds nothing, and the size check below skips the
                    // loop before any column read.
                    imagecursor.moveToFirst();

                    if (size > 0) {
                        do {
                            MediaDataStore photo = new MediaDataStore();
                            String filePath = imagecursor.getString(data);
                            File f = new File(filePath);

                            // Rows whose file no longer exists on disk are skipped, so checksize
                            // counts only added entries.
                            if (f.exists()) {
                                photo.setID(imagecursor.getInt(id));
                                photo.setData(filePath);
                                photo.setDateModified(imagecursor.getLong(date));
                                photo.setType("image");
                                listMediaDataStore.add(photo);
                                checksize++;
                            }

                            if (checksize > size)
                                break;
                        } while (imagecursor.moveToNext());
                    }
                    // Success is reported even when no row was added.
                    return 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (imagecursor != null) {
                    imagecursor.close();
                }
            }
        }
        return 0;
    }

    /**
     * Same as loadImage but for the video table, tagging entries "video" so both types end up in
     * the one shared list.
     */
    private int loadVideo(ArrayList<MediaDataStore> listMediaDataStore) {
        if (listMediaDataStore != null) {
            String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED};

            Cursor videocursor = null;
            try {
                videocursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Video.Media.DATA + " LIKE '%dcim%'", null, MediaStore.Video.Media._ID);

                if (videocursor != null) {
                    int id = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    int data = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    int date = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
                    int size = videocursor.getCount();

                    int checksize = 0;
                    videocursor.moveToFirst();

                    if (size > 0) {
                        do {
                            MediaDataStore video = new MediaDataStore();
                            String filePath = videocursor.getString(data);
                            File f = new File(filePath);
                            if (f.exists()) {
                                video.setID(videocursor.getInt(id));
                                video.setData(filePath);
                                video.setDateModified(videocursor.getLong(date));
                                video.setType("video");
                                listMediaDataStore.add(video);
                                checksize++;
                            }
                            if (checksize > size)
                                break;
                        } while (videocursor.moveToNext());
                    }
                    return 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (videocursor != null) {
                    videocursor.close();
                }
            }
        }
        return 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a request to the runtime to collect garbage; it does not force it.
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape or portrait keeps the previous column count, but
        // the width is still recomputed.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mGridNumber = QCL_PhotoUtil.getGridNumber(this, true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGridNumber = QCL_PhotoUtil.getGridNumber(this, false);
        }
        resetGridSize();
    }

    private void resetGridSize() {
        mCalcGridViewColumnWidth = calcGridViewColumnWidth();
        // Before the load has built the adapter, its own message applies the new size.
        if (PrepareItemsCompleteHandler != null && localPhotoGalleryAdapter != null)
            PrepareItemsCompleteHandler.sendEmptyMessage(0);
    }

    /**
     * Tracks the visible range and scroll state that decide whether getView submits or defers
     * loads and which running loads are cancelled.
     */
    class GridViewOnScrollEvent implements AbsListView.OnScrollListener {
        private int prevoiusViewFirstPosition = 0;
        private int lastViewFirstPosition = 0;

        public GridViewOnScrollEvent() {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // These fields feed getView's deferral decision and the cancel range; onScroll can be
            // called often, so the trim it does is cheap.
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            //drop queued loading tasks beyond the visible item count.
            LocalPhotoGallerySimpleAdapter adapter = (LocalPhotoGallerySimpleAdapter) mGridView.getAdapter();
            // The pending queue is trimmed on each scroll callback so that it never holds more
            // loads than cells currently on screen.
            adapter.removeRedundantQueuedTasks();

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    // scrolling stops
                    scrollTouch = false;
                    int scrollViewFirstPosition = (lastViewFirstPosition - prevoiusViewFirstPosition);
                    scrollFling = false;
                    LocalPhotoGallerySimpleAdapter adapter = (LocalPhotoGallerySimpleAdapter) mGridView.getAdapter();
                    // The fling flag was cleared just above, so cells bound from now on submit
                    // directly while the deferred loads start.
                    adapter.startPendingBackgroundLoadImageTasks();
                    break;

                case SCROLL_STATE_TOUCH_SCROLL:
                    // grid view is being touched and scrolled
                    prevoiusViewFirstPosition = view.getFirstVisiblePosition();
                    scrollTouch = true;
                    // Clearing the cache makes every cell bound after this reload its thumbnail
                    // through the pool.
                    bitmapList.clear();
                    break;

                case SCROLL_STATE_FLING:
                    // starts freely scrolling using inertia after being touched and scrolled
                    scrollFling = true; //pause all submitted thread task
                    //stop loading tasks outside the visible range.
                    adapter = (LocalPhotoGallerySimpleAdapter) mGridView.getAdapter();
                    // Loads already submitted for cells that the fling is moving away from are
                    // cancelled at its start.
                    adapter.stopAndRemoveAllRedundantRunningBackgroundLoadImageTasks();
                    break;
            }
        }
    }

    @Override
    protected int getIdMainContentLayout() {
        // Supplies the content layout; initMainFrameControl looks up the grid and both buttons by
        // id in it.
        return R.layout.hd_photo_gallery;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * Toggles the tapped cell's own checkbox and stores the new state under the clicked position,
     * the same key that getView and the upload loops use.
     */
    AdapterView.OnItemClickListener cbEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            LocalPhotoGallerySimpleAdapter.GalleryViewHolder galleryViewHolder = (LocalPhotoGallerySimpleAdapter.GalleryViewHolder) v.getTag();
            galleryViewHolder.cBox.toggle();
            DebugLog.log("image position: " + galleryViewHolder.position);
            DebugLog.log("image path: " + galleryViewHolder.path);
            isSelectedGallery.put(position, galleryViewHolder.cBox.isChecked());
        }
    };
}
