/*
 * Backs a ListView of file transfer rows for one mode: upload, download, sync upload or sync
 * download. mItemList holds item rows and two header rows, and each entry's list type decides how
 * it is drawn. TransferManager sends start, progress and status callbacks to
 * mTransferStatusListener, which updates the matching entry and posts to
 * mNotifyDataSetChangedHandler or mSortDataSetHandler; those handlers redraw the list and notify
 * mUpdateTotalHandler. Callbacks take effect only between startUpdateProgress and
 * stopUpdateProgress, and most row actions (retry, remove, stop, resume) call startUpdateProgress
 * again after acting on the transfer service. Removals are written to the transfer status database
 * and followed by a message to mUpdateListFromDbHandler so the owner can supply a new list through
 * setAllViewList.
 */
package com.zendavel.qsync.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.AlertDialogProcess;
import com.zendavel.qsync.common.util.FailedReason;
import com.zendavel.qsync.common.util.ItemProcessListenerInterface;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance serves the single mode fixed at construction. mItemList is shared with
 * TransferManager's sorting and swapping helpers, which reorder it in place, so positions are only
 * valid until the next sort or swap.
 */
public class TransferListItemAdapter extends BaseAdapter {

	/**
	 * Mode values passed as the constructor's type argument. getTypeCode maps each one to its
	 * TypeCode. In most status branches of showTask the two sync modes pass false to the row's
	 * show*Status methods where the manual modes pass true.
	 */
	public static final int MODE_UPLOAD = 1;
	public static final int MODE_DOWNLOAD = 2;
	public static final int MODE_SYNC_UPLOAD = 3;
	public static final int MODE_SYNC_DOWNLOAD = 4;

    private final static short HANDLER_UPDATE_FREQ = 500;
    /**
     * Delay in milliseconds before a queued refresh runs. While one is pending, later start or
     * progress callbacks are skipped, so each kind redraws at most about 20 times a second (1000 /
     * 50).
     */
    private final static short HANDLER_UPDATE_FREQ_FAST = 50;

    /**
     * The what codes for mNotifyDataSetChangedHandler. MESSAGE_NOTIFY_ITEM_MAX (3) is the loop
     * bound in stopUpdateProgress, which clears codes 0, 1 and 2.
     */
    private final static short MESSAGE_NOTIFY_ITEM_START = 0;
    private final static short MESSAGE_NOTIFY_ITEM_PROGRESS = 1;
    private final static short MESSAGE_NOTIFY_ITEM_STATUS = 2;
    private final static short MESSAGE_NOTIFY_ITEM_MAX = 3;
    private final static int MSG_REFRESH_ITEM = 0xFFFFFFFF;

    /**
     * Row kinds stored in QCL_FileItem.getListType and also set as View tags, which lets showTask
     * tell a recycled item row from a header view.
     */
    private final static int TRANSFER_LISTITEM_TYPE_ITEM = 0x0;
    private final static int TRANSFER_LISTITEM_TYPE_INCOMPLETE_HEADER = 0x1;
    private final static int TRANSFER_LISTITEM_TYPE_COMPLETED_HEADER = 0x2;

	private LayoutInflater mInflater = null;
	/**
	 * Fixed at construction. Selects the status wording, the show flags and the TypeCode that
	 * every row action uses.
	 */
	private int mMode = MODE_UPLOAD;
	/**
	 * Rows shown by the list, headers included. setAllViewList replaces it as a whole, and
	 * sortFileList and swapItemFromFileList reorder it in place.
	 */
	private ArrayList<QCL_FileItem> mItemList = null;
	/**
	 * Scratch list of item ids used by removeAllListItemFromTransferStatusDB and cleared at the
	 * start of each call.
	 */
	private ArrayList<Integer> mRemoveItemListId = new ArrayList<Integer>();
	private Context mContext = null;
    /**
     * Counts shown in the two header rows and summed by getTotalItems. Both are always set
     * together, from countArray[0] and countArray[1].
     */
    private int mInCompletedCount = 0; //no success
    private int mCompletedCount = 0; //success
    private int mStatus;
	/**
	 * Each header view is inflated once and reused for every header position, so getView never
	 * recycles convertView for headers.
	 */
	private View mInCompleteTaskHeaderView = null;
	private View mCompleteTaskHeaderView = null;
	public Handler mHandler = new Handler();
	private boolean mStopUpdateProgress = false;
    private TransferManager mTransferManager = null;
    /**
     * Item of the most recent retry. processListener uses it to continue that retry once a
     * download path change reports back, so a second retry before then replaces it.
     */
    private QCL_FileItem mCurrentRetryDownloadFileItem = null;
	/**
	 * Receives empty message 0 after each redraw so the owner can refresh its totals; a null
	 * handler is skipped.
	 */
	private Handler mUpdateTotalHandler = null;
    /**
     * Receives empty message 0 after rows are deleted from the database so the owner can reload
     * the list.
     */
    private Handler mUpdateListFromDbHandler = null;

	/**
	 * Loaded once in the constructor and shown on every folder row instead of a thumbnail.
	 */
	private volatile Drawable mFolderDrawable;
	/**
	 * Server given at construction. getServer and checkDownloadPathAndChange use it before falling
	 * back to a lookup or a blank server.
	 */
	private QCL_Server SelServer;

	private MimeTypes mMimeTypes;
    /**
     * Shared thumbnail options: memory and disk caching with RGB_565 bitmaps, which take 2 bytes a
     * pixel instead of the 4 of ARGB_8888.
     */
    private DisplayImageOptions.Builder mDisplayImageOptionsBuilder = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565);

    /**
     * Reuses the TransferManager singleton and creates it with this context and server only when
     * none exists yet, so a later adapter built with another server does not initialize it again.
     * Registers itemActionProcessListener so that completed processing restarts updates. Progress
     * callbacks are not registered here; startUpdateProgress must be called before rows change
     * live.
     */
    public TransferListItemAdapter(Context context, QCL_Server server, int type, Handler updateTotalHandler, Handler updateListFromDbHandler) {
		mContext = context;
		mMode = type;
		mUpdateTotalHandler = updateTotalHandler;
        mUpdateListFromDbHandler = updateListFromDbHandler;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mContext != null) {
			this.mFolderDrawable = context.getResources().getDrawable(MultiIconUtil.ICON_FOLDER);
		}

		if (TransferManager.getInstance() == null) {
			TransferManager.initialize(mContext, server);
		}
		mTransferManager = TransferManager.getInstance();
		SelServer = server;
		// Throws a RuntimeException if R.xml.mimetypes cannot be parsed, so construction fails
		// instead of leaving mMimeTypes null for the open actions.
		getMimeTypes();
		if (mTransferManager != null) {
			mTransferManager.setOnItemProcessListener(itemActionProcessListener);
		}
	}

	/**
	 * Resolves the icon resource from the file name's extension through MultiIconUtil and loads it
	 * from the context's resources on each call; nothing is cached here.
	 */
	public Drawable iconfilter(final String filename) {
		int iconResId;
		Drawable ret;

		iconResId = MultiIconUtil.getIconResIdByExtension(filename, null);
		ret = mContext.getResources().getDrawable(iconResId);

		return ret;
	}

	/**
	 * Clears the stop flag before registering, so callbacks that arrive right after registration
	 * are not dropped. Called after row actions and when item processing completes.
	 */
	public void startUpdateProgress() {
		mStopUpdateProgress = false;
		mTransferManager.setOnTransferStatusListener(mTransferStatusListener, true);

	}

	/**
	 * Sets the flag first so that a handler message already being dispatched returns early. Then
	 * it drops queued refresh messages 0 to 2 and unregisters the status listener. Messages
	 * already queued on mSortDataSetHandler are not removed, but they also return early on the
	 * flag.
	 */
	public void stopUpdateProgress() {
		mStopUpdateProgress = true;

		for (int i = 0; i < MESSAGE_NOTIFY_ITEM_MAX; i++) {
			mNotifyDataSetChangedHandler.removeMessages(i);
		}

		mTransferManager.setOnTransferStatusListener(mTransferStatusListener, false);
	}

    /**
     * Throttled refresh target. onItemStart and onItemProgressChanged post delayed messages here,
     * and each message redraws the whole list and pings mUpdateTotalHandler unless updates are
     * stopped.
     */
    private Handler mNotifyDataSetChangedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mStopUpdateProgress) {
                return;
            }
            notifyDataSetChanged();
            if (mUpdateTotalHandler != null) {
                mUpdateTotalHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Posted to at once, with no delay, by onItemStatusChanged. For what 1 it resorts the list and
     * recounts both sections before redrawing; for what 0 it only redraws.
     */
    private Handler mSortDataSetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mStopUpdateProgress) {
                return;
            }
            // 1: an item moved between incomplete and completed, so the list is sorted again
            if(msg.what == 1){
                int[] countArray = new int[2];
                // sortFileList reorders mItemList in place and reports the new section sizes
                // through countArray: index 0 for incomplete, index 1 for completed.
                TransferManager.getInstance().sortFileList(mItemList, countArray);
                mInCompletedCount = countArray[0];
                mCompletedCount = countArray[1];
            }
            notifyDataSetChanged();
            if (mUpdateTotalHandler != null) {
                mUpdateTotalHandler.sendEmptyMessage(0);
            }
        }
    };

	/**
	 * Takes a new list from the owner. The call is ignored while updates are stopped, so a reload
	 * posted after stopUpdateProgress keeps the old list. If countArray is null or shorter than 2,
	 * the list is replaced but the header counts keep their old values. It does not redraw by
	 * itself.
	 */
	protected void setAllViewList(ArrayList<QCL_FileItem> aItemList, int[] countArray) {
		if (mStopUpdateProgress) {
			return;
		}
		mItemList = aItemList;
        if(countArray != null && countArray.length >= 2) {
            mInCompletedCount = countArray[0];
            mCompletedCount = countArray[1];
        }
	}

	/**
	 * Active only while startUpdateProgress has it registered. Each callback finds the entry with
	 * SystemConfig.findFileItemInList and copies fields from the incoming item onto the entry
	 * stored in mItemList. A negative index means the item is not listed, and nothing changes.
	 */
	private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {

		// Aggregate transfer status is ignored here; rows change only through the per-item
		// callbacks below.
		@Override
		public void onTransferStatus(TypeCode code, int percentage, int transferedCount,
				int totalCount, int mTransferrings, float transferrate) {

		}

		@Override
		public void onItemStart(TypeCode code, QCL_FileItem item) {
			// Only one start refresh may be pending at a time. A start reported within that 50 ms
			// window is ignored entirely, so that item is not moved.
			if(mStopUpdateProgress || mNotifyDataSetChangedHandler.hasMessages(MESSAGE_NOTIFY_ITEM_START)) {
				return;
			}

			// Any exception, for example from a null list, is swallowed so the callback always
			// returns normally.
			try {
				int index = SystemConfig.findFileItemInList(mItemList, item);
                // Swaps the started item into list index 1, using the value of
                // TRANSFER_LISTITEM_TYPE_INCOMPLETE_HEADER as the index. An item already at index
                // 1 or not found is left alone, and no refresh is queued for it.
                if(index >= 0 && index < mItemList.size() && index != TRANSFER_LISTITEM_TYPE_INCOMPLETE_HEADER) {
                    TransferManager.getInstance().swapItemFromFileList(mItemList, index, TRANSFER_LISTITEM_TYPE_INCOMPLETE_HEADER);
                    mNotifyDataSetChangedHandler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_ITEM_START, HANDLER_UPDATE_FREQ_FAST);
                }
			} catch (Exception e) {

			}

		}

		@Override
		public void onItemStatusChanged(TypeCode code, QCL_FileItem item, int transferStatus) {
			// Status changes are not throttled: each matched change posts straight to
			// mSortDataSetHandler.
			boolean settingChange = false;

			try {

				boolean needUpdate = false;

				int index = SystemConfig.findFileItemInList(mItemList, item);
				if (index >= 0 && index < mItemList.size()) {
					QCL_FileItem selitem = mItemList.get(index);
                    DebugLog.log("onItemStatusChanged, name:" + selitem.getName() + ", resultCode:" + transferStatus);
					needUpdate = true;
                    // True when exactly one of the stored and incoming statuses counts as done
                    // under FileListDefineValue.isDone, which means the row moves between
                    // sections. It must be read before setTransferStatus overwrites the stored
                    // status; otherwise both sides would match and the list would never be
                    // resorted.
                    settingChange = ((FileListDefineValue.isDone(selitem.getTransferStatus()) && !FileListDefineValue.isDone(item.getTransferStatus())) ||
                            (!FileListDefineValue.isDone(selitem.getTransferStatus()) && FileListDefineValue.isDone(item.getTransferStatus())));
					selitem.setTransferStatus(item.getTransferStatus());
					// The incoming complete time is stored after formatting with
					// QCL_HelperUtil.transferTimeFormat, and showTask displays that text as either
					// completed or start time.
					selitem.setCompleteTime(QCL_HelperUtil.transferTimeFormat(item.getCompleteTime()));
				}
				if (needUpdate) {
                    // A section change (what 1) resorts the list and recounts the headers; a
                    // status change within the same section (what 0) only redraws.
                    if (settingChange) {
    					mSortDataSetHandler.sendEmptyMessage(1);
    				} else {
    					mSortDataSetHandler.sendEmptyMessage(0);
    				}
				}
			} catch (Exception e) {

			}

		}

		// Returns true only when the item was found and a refresh was queued. It returns false
		// when updates are stopped, when a progress refresh is already pending, when the item is
		// not listed, or when an exception was swallowed.
		@Override
        public boolean onItemProgressChanged(TypeCode code, QCL_FileItem item, String serverName, int percentage,
                                             float rate, long currSize, long totalItemSize) {
			boolean ret = false;
			try {
                // While a progress refresh is pending, new progress values are not stored on the
                // entry. The first callback after the 50 ms redraw supplies fresh numbers.
                if (mStopUpdateProgress || mNotifyDataSetChangedHandler.hasMessages(MESSAGE_NOTIFY_ITEM_PROGRESS)) {
                    return ret;
                }
				boolean needUpdate = false;

				int index = SystemConfig.findFileItemInList(mItemList, item);
				if (index >= 0 && index < mItemList.size()) {
					QCL_FileItem selitem = mItemList.get(index);
					DebugLog.log("TransferListItemAdapter, name:" + selitem.getName() + ", progress:" + percentage + ", rate:" + rate);
					needUpdate = true;

					// showTask later reads these fields back as the NAS name, progress bar,
					// average speed, transferred size and total size.
					selitem.setServerName(serverName);
					selitem.setProgress(percentage);
					selitem.setTransferRate(rate);
                    selitem.setTransferredSize(currSize);
					selitem.setTransferTotalSize(totalItemSize);
				}
				if (needUpdate) {
					mNotifyDataSetChangedHandler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_ITEM_PROGRESS, HANDLER_UPDATE_FREQ_FAST);
					ret = true;
				}
			} catch (Exception e) {

			}

			return ret;
		}

        // Insertions do nothing in this adapter.
        @Override
        public void onItemInserted(TypeCode action) {
        }
    };

	/**
	 * Deletes one item row from the transfer status database. If the row's status is not 2, it
	 * first stops the transfer through TransferManager. Header rows and null entries are skipped.
	 * mItemList is not edited here; message 0 to mUpdateListFromDbHandler lets the owner reload
	 * it. position must be a valid index, or get throws IndexOutOfBoundsException.
	 */
	private void removeItem(int position) {
		if (mItemList != null) {
			QCL_FileItem item = mItemList.get(position);
            if (item == null) {
                return;
            }

            if(item.getListType() != TRANSFER_LISTITEM_TYPE_ITEM){
                return;
            }

            // 2: transfer finished successfully
            if (item.getTransferStatus() != 2) {
                // The server is resolved per item, because rows may belong to servers other than
                // SelServer.
                QCL_Server server = getServer(item.getServerUniqueId());
                mTransferManager.removeTransferProcessItem(getTypeCode(mMode), server, item, true);
            }
            int itemId = item.getItemId();
            TransferManager.getInstance().removeDBTransferStatusList(itemId);
			mUpdateListFromDbHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Deletes every item row from the transfer status database in one batch call. Unfinished items
	 * are stopped first, or are left untouched in both the queue and the database when
	 * skipIncomplete is true. The method is synchronized so two callers do not interleave on the
	 * shared mRemoveItemListId. Example: a header, two done rows and one running row with
	 * skipIncomplete true gives two ids. If no id is collected, no database call or reload message
	 * is made.
	 */
	public synchronized void removeAllListItemFromTransferStatusDB(boolean skipIncomplete) {

		if (mItemList != null) {
			mRemoveItemListId.clear();
			for(QCL_FileItem item : mItemList) {
                if(item.getListType() != TRANSFER_LISTITEM_TYPE_ITEM){
                    continue;
                }

				if (!FileListDefineValue.isDone(item.getTransferStatus())) {
					if (skipIncomplete) {
                        continue;
					}

					QCL_Server server = getServer(item.getServerUniqueId());
					mTransferManager.removeTransferProcessItem(this.getTypeCode(mMode), server, item, true);
				}

				mRemoveItemListId.add(Integer.valueOf(item.getItemId()));
			}

			if (mRemoveItemListId.size() > 0) {
                TransferManager.getInstance().removeDBTransferStatusList(mRemoveItemListId);
                mUpdateListFromDbHandler.sendEmptyMessage(0);
            }

		}
	}

	/**
	 * Returns SelServer when its unique id matches, which avoids a lookup. Otherwise it creates a
	 * QBW_ServerController on each call and asks it for the server with that id.
	 */
	private QCL_Server getServer(String unique_id) {
		if (SelServer != null && SelServer.getUniqueID().equals(unique_id)) {
			return SelServer;
		} else {
			QBW_ServerController serverController = new QBW_ServerController(mContext);
			return serverController.getServer(unique_id);
		}
	}

	/**
	 * Restarts a download, asking the user first for three stored statuses. For 7, confirming
	 * lifts the task's network restriction (policy 0 plus forced mobile transfer) and then starts
	 * it; cancelling leaves the item as it is. For 6, confirming switches the task to overwrite
	 * and then starts it. For 12, both buttons start the item, but only confirming marks the
	 * certificate as accepted. Any other status starts at once.
	 */
	private void retryDownloadItemProcess(final QCL_FileItem fileItem) {
		// 7: paused (Wi-Fi only), 6: skipped (file exists), 12: SSL certificate error
		if (fileItem.getTransferStatus() == 7) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.appName);
			builder.setMessage(R.string.str_dialog_message_use_3G);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
						if (task != null) {
							// A missing task is tolerated: startItem still runs, just without the
							// changed settings.
							task.setNetworkPolicy(0);
							task.setForce3GTransfer(true);
						}
						mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);

					} catch (Exception e) {
						DebugLog.log(e);
					}

				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else if (fileItem.getTransferStatus() == 6) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.appName);
			builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
						if (task != null) {
							task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
						}
						mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);

					} catch (Exception e) {
						DebugLog.log(e);
					}

				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else if (fileItem.getTransferStatus() == 12) {
			// The resource string is used as a format pattern that receives the app name as its
			// only argument.
			final String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
			QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), message, false, "", null,
					mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
							if (task != null) {
								task.setSSLCertificatePass(true);
							}
							mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
						}
					}, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						// Cancel also restarts the item, only without setSSLCertificatePass.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
						}
					});

		} else {
			mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
		}
	}

	/**
	 * Same decision tree as retryDownloadItemProcess, but for any TypeCode. The current retry
	 * listener and processListener restart items in all four modes through this method.
	 */
	private void retryItemProcess(final QCL_FileItem fileItem, final TypeCode code) {
		if (fileItem.getTransferStatus() == 7) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.appName);
			builder.setMessage(R.string.str_dialog_message_use_3G);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						TransferExTask task = mTransferManager.getTask(code, fileItem);
						if (task != null) {
							task.setNetworkPolicy(0);
							task.setForce3GTransfer(true);
						}
						mTransferManager.getTransferService().startItem(code, fileItem);

					} catch (Exception e) {
						DebugLog.log(e);
					}

				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else if (fileItem.getTransferStatus() == 6) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.appName);
			builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						TransferExTask task = mTransferManager.getTask(code, fileItem);
						if (task != null) {
							task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
						}
						mTransferManager.getTransferService().startItem(code, fileItem);

					} catch (Exception e) {
						DebugLog.log(e);
					}

				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else if (fileItem.getTransferStatus() == 12) {
			final String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
			QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), message, false, "", null,
					mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TransferExTask task = mTransferManager.getTask(code, fileItem);
							if (task != null) {
								task.setSSLCertificatePass(true);
							}
							mTransferManager.getTransferService().startItem(code, fileItem);
						}
					}, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mTransferManager.getTransferService().startItem(code, fileItem);
						}
					});

		} else {
			mTransferManager.getTransferService().startItem(code, fileItem);
		}
	}

    /**
     * Counts item rows only; unlike getCount, the two header rows are not included.
     */
    public int getTotalItems() {
        return mInCompletedCount + mCompletedCount;
    }

    public int getInCompletedCount() {
        return mInCompletedCount;
    }

    public int getCompletedCount() {
        return mCompletedCount;
    }

	/**
	 * Ids are positions, so they change whenever the list is sorted or an item is swapped.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Includes the header rows, since they are entries of mItemList too.
	 */
	@Override
	public int getCount() {
		if (mItemList == null) {
			return 0;
		}
		return mItemList.size();
	}

	@Override
	public Object getItem(int position) {
		if (mItemList == null) {
			return null;
		}
		return mItemList.get(position);
	}

	/**
	 * Chooses the row view from the entry's list type rather than its position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

        if (mItemList != null && position < mItemList.size()) {
			QCL_FileItem fileItem = mItemList.get(position);
            // A null entry returns convertView as given, which may itself be null.
            if (fileItem == null) {
				return convertView;
			}
            switch(fileItem.getListType()) {
                case TRANSFER_LISTITEM_TYPE_ITEM:
                    view = showTask(position, convertView, fileItem);
                    break;
                case TRANSFER_LISTITEM_TYPE_INCOMPLETE_HEADER:
                    // Header positions return the single cached header view whatever convertView
                    // is; its count text is refreshed on each call.
                    view = getIncompleteTaskHeader();
                    break;
                case TRANSFER_LISTITEM_TYPE_COMPLETED_HEADER:
                    view = getCompletedTaskHeader();
                    break;
                // An unrecognized list type returns convertView unchanged.
                default:
                    view = convertView;
            }
			return view;

        } else {
			// A position past the end of the list, or a null list, still gets a transfer row
			// layout, so this branch never returns null.
			View convertView2;
			if (convertView == null) {
				convertView2 = mInflater.inflate(R.layout.hd_widget_listitem_transfer, null, false);
			} else {
				convertView2 = convertView;
			}
			return convertView2;
		}

	}

	/**
	 * Tap handler, attached only in download modes. A finished file row opens the downloaded file
	 * with an app chosen by its MIME type; folders and unfinished rows do nothing.
	 */
	private class ListItemSelectedListener implements SelectedListener {
		public ListItemSelectedListener() {
		}

		@Override
		public void notifyItemSelected(TransferListItem item) {
            if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
				// 2: transfer finished successfully
				if (item.getData().getTransferStatus() == 2) {
					if (CommonResource.isFolderType(item.getData().getType())) {
						return;
					}

					try {
                        String mime = mMimeTypes.getMimeType(item.getData().getName());
                        Intent i = new Intent(Intent.ACTION_VIEW);
						Uri uri = null;

						// The path is the destination folder and the name joined with no
						// separator, so getDownloadDestPath must end with a slash.
						File tmpFile = new File(item.getData().getDownloadDestPath() + item.getData().getName());

                        uri = QCL_Uri.fromFile(tmpFile, mContext, i);
                        i.setDataAndType(uri, mime);
						mContext.startActivity(i);
					} catch (Exception e) {
						DebugLog.log(e);
						// If no activity can handle the type, a hint toast is shown; any other
						// failure is only logged. The two literals join into one string before the
						// check.
						if (e.getMessage().contains("No Activity found to" + " handle Intent")) {
							Toast.makeText(mContext, mContext.getString(R.string.str_please_check_you_have_appropriate_application_to_open_it), Toast.LENGTH_LONG).show();
						}
						DebugLog.logE("error: " + e.getMessage());
					}
                }
			}

		}
	}

    /**
     * Mirrors a position from the other end of the list: with 5 entries, position 1 maps to 3. A
     * position at or past the end, or an empty list, gives 0.
     */
    @Deprecated
    private int reversePosition(int position) {

		if (mItemList != null && mItemList.size() > 0 && position < mItemList.size()) {
			return mItemList.size() - 1 - position;
		} else {
			return 0;
		}
	}

	/**
	 * Parses R.xml.mimetypes into mMimeTypes, which the open actions use to find the MIME type
	 * from a file name. Both parse failures are rethrown as unchecked exceptions, and the parser
	 * is closed in every case.
	 */
	private void getMimeTypes() {

		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (IOException e) {
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		} finally {
			in.close();
		}
	}

	/**
	 * Inflates the header once and tags it with its row kind so showTask will not treat it as a
	 * transfer row. The text is rebuilt on every call from the label, the comma string, a space
	 * and mInCompletedCount; with 3 incomplete items it ends in ", 3".
	 */
	private View getIncompleteTaskHeader() {

		if (mInCompleteTaskHeaderView == null) {
			View view = mInflater.inflate(R.layout.hd_listview_item_incomplete_summary_header, null, false);
            view.setTag(TRANSFER_LISTITEM_TYPE_INCOMPLETE_HEADER);
			mInCompleteTaskHeaderView = view;
		}
		TextView item_text = (TextView) mInCompleteTaskHeaderView.findViewById(R.id.textView_IncompleteSummary);
        if (item_text != null) {
            String headetText = mContext.getString(R.string.str_incomplete_tasks) + mContext.getString(R.string.comma) + " ";
            item_text.setText(headetText + mInCompletedCount);
        }
        item_text.setFocusable(false);
		return mInCompleteTaskHeaderView;
	}

	/**
	 * Same caching and tagging as the incomplete header, but the text ends with mCompletedCount.
	 */
	private View getCompletedTaskHeader() {

		if (mCompleteTaskHeaderView == null) {
			View view = mInflater.inflate(R.layout.hd_listview_item_completed_summary_header, null, false);
            view.setTag(TRANSFER_LISTITEM_TYPE_COMPLETED_HEADER);
			mCompleteTaskHeaderView = view;
		}
		TextView item_text = (TextView) mCompleteTaskHeaderView.findViewById(R.id.textView_CompletedSummary);
		if (item_text != null) {
			String headetText = mContext.getString(R.string.str_completed_tasks) + mContext.getString(R.string.comma) + " ";
            item_text.setText(headetText + mCompletedCount);
		}
		return mCompleteTaskHeaderView;
	}

	/**
	 * Binds one transfer row. It reuses convertView only when its tag marks an item row, then
	 * fills in the path, name, icon, status text, progress, sizes and time, and attaches the
	 * action listeners. Everything is set on every bind, because a recycled row may still hold
	 * another item's values.
	 */
	private TransferListItem showTask(int position, View convertView, final QCL_FileItem item) {
		TransferListItem view;

		if (convertView == null) {
			view = (TransferListItem) mInflater.inflate(R.layout.hd_widget_listitem_transfer, null, false);
		} else if ((Integer) (convertView.getTag()) == TRANSFER_LISTITEM_TYPE_ITEM) {
			view = (TransferListItem) convertView;
		} else {
			view = (TransferListItem) mInflater.inflate(R.layout.hd_widget_listitem_transfer, null, false);
		}

		String sData = item.getDisplayPath();
		view.setTag(TRANSFER_LISTITEM_TYPE_ITEM);
		view.setData(item, position, mStatus);
		// The display path is used when present; otherwise the target path is shown after
		// SyncUtils.ReplaceQsync.
		if (SyncUtils.isStringNotEmpty(sData)) {
			view.setTextTargetPath(sData);
		} else {
			String targetPath = SyncUtils.ReplaceQsync(item.getTargetPath());
			view.setTextTargetPath(targetPath);
		}
		view.setFileName(item.getName());

		if (CommonResource.isFolderType(item.getType())) {
			view.setImage(mFolderDrawable);
		} else {
            // File rows get a thumbnail through CommonResource, using the shared options with
            // caching.
            CommonResource.showThumbnailByImageLoader(mContext, null, item, view.getThumbnailView(), mDisplayImageOptionsBuilder);
		}

		if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
			// A fresh selection listener is created on each bind. It reads the row's current data
			// when tapped, so rebinding to another item is fine.
			view.setSelectedListener(new ListItemSelectedListener());
		}

		DebugLog.log(String.format("TransferAdapterGetView: name:%s, status:%d", item.getName(), item.getTransferStatus()));

		// Each status sets the text and one show*Status state. For the waiting, skipped, stopped,
		// failed and in-progress states, the sync modes pass false and the manual modes pass true.
		// The file operation results pick the upload or download success view by direction.
		switch (item.getTransferStatus()) {
			case 2: // success
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.setTextStatus(R.string.uploaded);
					view.showUploadSuccessStatus(true);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.setTextStatus(R.string.downloaded);
					view.showDownloadSuccessStatus(true);
				}
				break;
			case 0: // wait

				// Waiting rows look the same as any status without its own case; see the default
				// branch.
				view.setTextStatus(R.string.wating);
				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showWaitingStatus(false);
				} else {
					view.showWaitingStatus(true);
				}

				break;

			// File operation results such as folder creation, move, rename and delete all pass
			// false to the success view of their direction. Most also choose folder or file
			// wording from the item type.
			case FileListDefineValue.DONE_MKDIR: {
				if (CommonResource.isFolderType(item.getType())) {
					view.setTextStatus(R.string.create_new_folder);
				} else {
					view.setTextStatus(R.string.create_new_file);
				}
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(false);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(false);
				}
			}
				break;
			case FileListDefineValue.FAIL_MKDIR: {
				if (CommonResource.isFolderType(item.getType())) {
					view.setTextStatus(R.string.error_creating_new_folder);
				} else {
					view.setTextStatus(R.string.error_creating_new_file);
				}
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(false);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(false);
				}
			}
				break;
            case FileListDefineValue.FAIL_DELETE: {
                view.setTextStatus(R.string.delete_video_fail);
                if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
                    view.showUploadSuccessStatus(false);
                } else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
                    view.showDownloadSuccessStatus(false);
                }
            }
                break;
			case FileListDefineValue.DONE_MOVE: {
				if (CommonResource.isFolderType(item.getType())) {
					view.setTextStatus(R.string.folder_moved);
				} else {
					view.setTextStatus(R.string.file_moved);
				}
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(false);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(false);
				}
			}
				break;
			case FileListDefineValue.FAIL_MOVE: {
				if (CommonResource.isFolderType(item.getType())) {
					view.setTextStatus(R.string.error_moving_folder);
				} else {
					view.setTextStatus(R.string.error_moving_file);
				}
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(false);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(false);
				}
			}
				break;
			case FileListDefineValue.DONE_RENAME: {
				view.setTextStatus(R.string.renameSuccessful);
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(false);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(false);
				}
			}
				break;
			case FileListDefineValue.FAIL_RENAME: {
				if (CommonResource.isFolderType(item.getType())) {
					view.setTextStatus(R.string.error_renaming_folder);
				} else {
					view.setTextStatus(R.string.error_renaming_file);
				}
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(false);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(false);
				}
			}
				break;
			// Both directions use the same skipped text; the mode checks only keep an unknown mode
			// from setting any text.
			case 6: // skipped
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.setTextStatus(R.string.str_skipped);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.setTextStatus(R.string.str_skipped);
				}

				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferSkippedStatus(false);
				} else {
					view.showTransferSkippedStatus(true);
				}
				break;
			case 5: // pause

				view.setTextStatus(R.string.str_stopped);
				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferStoppedStatus(false);
				} else {
					view.showTransferStoppedStatus(true);
				}

				break;
			case 8: // failed
				// This status uses the folder permission text, and manual modes pass true for both
				// show flags.
				view.setTextStatus(R.string.qcl_folder_permission_denied);
				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferFailedStatus(false, false);
				} else {
					view.showTransferFailedStatus(true, true);
				}

				break;
            // Status 16 uses the same no-permission text shown when storage permission is denied,
            // with the usual failed view.
            case 16:
				view.setTextStatus(R.string.str_collection_no_permission);
				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferFailedStatus(false, false);
				} else {
					view.showTransferFailedStatus(true, true);
				}

				break;
			case 3: // failed, waiting for retry

                // The text depends on the direction, but the failed view depends only on sync
                // versus manual mode.
                if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
                } else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.setTextStatus(R.string.str_download_failed_waiting_for_retry);
				}

				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferFailedStatus(false, false);
				} else {
					view.showTransferFailedStatus(true, true);
				}

				break;
            // Status 9 uses one text for both directions; only the failed view depends on sync
            // versus manual mode.
            case 9:

                if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.setTextStatus(R.string.str_failed_authentication_failure);
                } else if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.setTextStatus(R.string.str_failed_authentication_failure);
				}

				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferFailedStatus(false, false);
				} else {
					view.showTransferFailedStatus(true, true);
				}

				break;
            case 12:

                if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
                    view.setTextStatus(R.string.str_failed_sslcertificate_failure);
                } else if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
                    view.setTextStatus(R.string.str_failed_sslcertificate_failure);
                }

				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferFailedStatus(false, false);
				} else {
					view.showTransferFailedStatus(true, true);
				}

				break;
            case 14:

                // Status 14 uses a single text for every mode.
                view.setTextStatus(R.string.str_failed_two_step_failure);

				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferFailedStatus(false, false);
				} else {
					view.showTransferFailedStatus(true, true);
				}

				break;
			// The default branch sits in the middle of the switch but only catches values that no
			// case names. Every case ends in break, so the order of the cases does not matter.
			default:

				view.setTextStatus(R.string.wating);

				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showWaitingStatus(false);
				} else {
					view.showWaitingStatus(true);
				}

				break;

			case 13: // not enough space

				// Out of space, like DONE_TARGET_FILE_NOT_EXIST and
				// DONE_FAILED_STORAGE_OUT_OF_SPACE, turns the success view on with true instead of
				// showing a failed view.
				view.setTextStatus(R.string.str_out_of_space);
                if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(true);
                } else if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(true);
				}

				break;
            case FileListDefineValue.DONE_FAILED_VOLUMN_READ_DELETABLE:

				view.setTextStatus(R.string.you_do_not_have_the_correct_permission_storage_full);

				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferFailedStatus(false, false);
				} else {
					view.showTransferFailedStatus(true, true);
				}

				break;

			case 1: // uploading

				// A negative progress means no progress has been reported yet, so the row still
				// reads as waiting instead of uploading.
				if (item == null || item.getProgress() < 0) {
					view.setTextStatus(R.string.wating);
					if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
						view.showWaitingStatus(false);
					} else {
						view.showWaitingStatus(true);
					}
				} else {
					view.setTextStatus(R.string.uploading);

					if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
						view.showTransferringStatus(false);
					} else {
						view.showTransferringStatus(true);
					}
				}

				break;

			case 4: // downloading

				if (item == null || item.getProgress() < 0) {
					view.setTextStatus(R.string.wating);
					if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
						view.showWaitingStatus(false);
					} else {
						view.showWaitingStatus(true);
					}
				} else {
					view.setTextStatus(R.string.downloading);

					if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
						view.showTransferringStatus(false);
					} else {
						view.showTransferringStatus(true);
					}
				}

				break;

			case 7: // paused, Wi-Fi only

				// Both directions share the Wi-Fi only text; the failed Wi-Fi view follows the
				// sync versus manual rule.
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.setTextStatus(R.string.str_paused_wifi_only);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.setTextStatus(R.string.str_paused_wifi_only);
				}

				if (mMode == MODE_SYNC_DOWNLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showTransferFailedWifiOnlyStatus(false);
				} else {
					view.showTransferFailedWifiOnlyStatus(true);
				}

				break;
			case FileListDefineValue.DONE_DELETE:
				view.setTextStatus(R.string.deleteDone);
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(false);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(false);
				}
				break;
			case FileListDefineValue.DONE_DISABLE_FOLDERSYNC:
				view.setTextStatus(R.string.folder_sync_disabled);
				if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(false);
				} else if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(false);
				}
				break;
			case FileListDefineValue.DONE_TARGET_FILE_NOT_EXIST:
				view.setTextStatus(R.string.error_file_does_not_exists);
                if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(true);
                } else if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(true);
				}
				break;
			case FileListDefineValue.DONE_FAILED_STORAGE_OUT_OF_SPACE:
				view.setTextStatus(R.string.quota_limit_exceeded);
                if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
					view.showDownloadSuccessStatus(true);
                } else if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
					view.showUploadSuccessStatus(true);
				}
				break;

		}

		// These fields come from onItemProgressChanged, so they may lag by one throttle window.
		view.setNasName(item.getServerName());

		view.setProgress(item.getProgress());
		view.setAverageSpeed(item.getTransferRate());

		// without a known transfer total, fall back to the file size
		if (item.getTransferTotalSize() == 0) {
			long totalSize;
			// When getSize is non-empty it must be a decimal string, or Long.parseLong throws
			// NumberFormatException. For example, "2048" shows 2048, while an empty size shows 0.
			if (SyncUtils.isStringNotEmpty(item.getSize())) {
				totalSize = Long.parseLong(item.getSize());
			} else {
				totalSize = 0;
			}
			view.setTextTotalSize(totalSize);
		}	else {
			view.setTextTotalSize(item.getTransferTotalSize());
		}


		// One stored time serves two labels: completed time for status 2, start time for every
		// other status.
		String sCompletedTime = item.getCompleteTime();
        if (item.getTransferStatus() == 2) {
            // A finished row shows the transfer total as its transferred size, so it reads as full
            // even if the last progress callback was skipped by the throttle.
            view.setTextTransferedSize(item.getTransferTotalSize());
			view.setTextCompletedTime(sCompletedTime);
		} else {
            view.setTextTransferedSize(item.getTransferredSize());
			view.setTextStartTime(sCompletedTime);
		}

		// The remove, retry, pause and play listeners are single adapter fields shared by all
		// rows; only the open listener is limited to download modes.
		view.setTransferItemRemoveActionNotifyListener(mRemoveItemActionNotifyListener);
		view.setTransferItemRetryActionNotifyListener(mRetryItemActionNotifyListener);
		view.setTransferItemPauseActionNotifyListener(mStopItemActionNotifyListener);
		view.setTransferItemPlayActionNotifyListener(mPlayItemActionNotifyListener);
		if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
			view.setTransferItemOpenActionNotifyListener(mOpenItemActionNotifyListener);
		}

		return view;
	}

	/**
	 * Registered with TransferManager in the constructor. Only completion does anything: it
	 * resumes progress updates.
	 */
	private ItemProcessListenerInterface itemActionProcessListener = new ItemProcessListenerInterface() {

		@Override
		public void onProcessingStarted() {
		}

		@Override
		public void onProcessingComplete() {
			startUpdateProgress();
		}

		@Override
		public void onProcessingFailed(FailedReason failedReason) {

		}

		@Override
		public void onProcessingCancelled() {

		}
	};

	/**
	 * Callback for the download-path change started in checkDownloadPathAndChange. Whether that
	 * change completes, fails or is cancelled, the pending retry continues with
	 * mCurrentRetryDownloadFileItem through retryItemProcess, using the transfer kind of this
	 * adapter's mode.
	 */
	private ItemProcessListenerInterface processListener = new ItemProcessListenerInterface() {

		@Override
		public void onProcessingStarted() {
		}

        @Override
        public void onProcessingFailed(FailedReason failedReason) {
            retryItemProcess(mCurrentRetryDownloadFileItem, getTypeCode(mMode));
        }

        @Override
        public void onProcessingComplete() {
            retryItemProcess(mCurrentRetryDownloadFileItem, getTypeCode(mMode));
        }

        @Override
        public void onProcessingCancelled() {
            retryItemProcess(mCurrentRetryDownloadFileItem, getTypeCode(mMode));
        }
    };

	/**
	 * Upload-only variant of the retry flow, with the same status prompts and always TYPE_UPLOAD.
	 * It restarts updates even when the row has no data.
	 */
	@Deprecated
	private class RetryUploadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			QCL_FileItem fileItem = item.getData();
			if (fileItem != null) {
				if (fileItem.getTransferStatus() == 7) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.appName);
					builder.setMessage(R.string.str_dialog_message_use_3G);
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
								if (task != null) {
									task.setNetworkPolicy(0);
									task.setForce3GTransfer(true);
								}
								mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
							} catch (Exception e) {
								DebugLog.log(e);
							}
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();

				} else if (fileItem.getTransferStatus() == 6) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.appName);
					builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
								if (task != null) {
									task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
								}
								mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);

							} catch (Exception e) {
								DebugLog.log(e);
							}

						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				} else if (fileItem.getTransferStatus() == 12) {
					final String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
					QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), message, false, "", null,
							mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
									if (task != null) {
										task.setSSLCertificatePass(true);
									}
									mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
								}
							}, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
								}
							});

				} else {
					mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
				}
			}

			startUpdateProgress();
		}
	}

	/**
	 * Download-only retry. If checkDownloadPathAndChange starts a path change, processListener
	 * takes over the retry; otherwise retryDownloadItemProcess runs directly.
	 */
	@Deprecated
	private class RetryDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			QCL_FileItem fileItem = item.getData();
			if (fileItem != null) {
				mCurrentRetryDownloadFileItem = fileItem;
				if (!checkDownloadPathAndChange(fileItem)) {
					retryDownloadItemProcess(fileItem);
				}
			}

			startUpdateProgress();
		}
	}

	/**
	 * One shared instance, attached to every row by showTask.
	 */
	private RetryItemActionNotifyListener mRetryItemActionNotifyListener = new RetryItemActionNotifyListener();

	/**
	 * Current retry action for all modes. When mContext is an Activity, it first requires storage
	 * permission.
	 */
	private class RetryItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			if (mContext instanceof Activity) {
				Activity activity = (Activity) mContext;
				// Read before the request, so the callback can tell a fresh grant from permission
				// that was already held.
				final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
				// If permission is missing, this method returns right after asking, and the retry
				// runs only from onPermissionsGranted, which calls actionExecuted again and now
				// passes the check. If permission was already held, the grant callback does
				// nothing and the retry continues below.
				DynamicPermissionManager.getInstance().checkPermission(activity, 200, new QBU_DynamicPermissionCallback() {
					@Override
					public void onPermissionsGranted() {
						// permission was just granted: run the retry again
						if (!hasStoragePermission) {
							actionExecuted(action, position, item);
							// After a fresh grant, the file observer thread is prepared once the
							// re-run retry has finished, with a caller label.
							SyncFileManager.getInstance(mContext).prepareFileObserverThread("retryItemProcess");
						}
					}

					@Override
					public void onPermissionsDenied(ArrayList<Integer> permissionsRequestList) {
						// Denial only shows a toast; no retry happens.
						Toast.makeText(mContext, mContext.getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
					}
				});
				if (!hasStoragePermission) {
					return;
				}
			}

			TypeCode typeCode = getTypeCode(mMode);

			QCL_FileItem fileItem = item.getData();
			if (fileItem != null) {
				mCurrentRetryDownloadFileItem = fileItem;
				// A download may first need its destination moved to the configured download path.
				// When checkDownloadPathAndChange starts that change it returns true, and
				// processListener finishes the retry later with mCurrentRetryDownloadFileItem.
				if (typeCode == TypeCode.TYPE_DOWNLOAD || typeCode == TypeCode.TYPE_SYNC_DOWNLOAD) {
					if (!checkDownloadPathAndChange(fileItem)) {
						retryItemProcess(fileItem, typeCode);
					}
				} else {
					retryItemProcess(fileItem, typeCode);
				}
			}

			// Updates restart even when the row had no data or the retry is still waiting on a
			// dialog or a path change.
			startUpdateProgress();
		}
	}

	/**
	 * Deprecated remover for a fixed TypeCode. It only stops the transfer through
	 * removeTransferProcessItem and leaves the database row, unlike
	 * mRemoveItemActionNotifyListener.
	 */
	@Deprecated
	private class RemoveUploadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			QCL_FileItem fileItem = item.getData();
			QCL_Server server = getServer(fileItem.getServerUniqueId());
			mTransferManager.removeTransferProcessItem(TypeCode.TYPE_UPLOAD, server, item.getData(), true);
			startUpdateProgress();
		}
	}

	@Deprecated
	private class RemoveDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			QCL_FileItem fileItem = item.getData();
			QCL_Server server = getServer(fileItem.getServerUniqueId());
			mTransferManager.removeTransferProcessItem(TypeCode.TYPE_DOWNLOAD, server, item.getData(), true);
			startUpdateProgress();
		}
	}

	/**
	 * The sync variants pass false as the last argument to removeTransferProcessItem, where the
	 * manual ones pass true.
	 */
	@Deprecated
	private class RemoveSyncUploadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			QCL_FileItem fileItem = item.getData();
			QCL_Server server = getServer(fileItem.getServerUniqueId());
			mTransferManager.removeTransferProcessItem(TypeCode.TYPE_SYNC_UPLOAD, server, item.getData(), false);
			startUpdateProgress();
		}
	}

	@Deprecated
	private class RemoveSyncDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			QCL_FileItem fileItem = item.getData();
			QCL_Server server = getServer(fileItem.getServerUniqueId());
			mTransferManager.removeTransferProcessItem(TypeCode.TYPE_SYNC_DOWNLOAD, server, item.getData(), false);
			startUpdateProgress();
		}
	}

	/**
	 * Current remove action. Unfinished offline browsing items go through SyncFileManager instead
	 * of a plain remove. Every other item is removed through removeItem at its current index, and
	 * then updates restart.
	 */
	private TransferItemActionNotifyListener mRemoveItemActionNotifyListener = new TransferItemActionNotifyListener() {
		@Override
		public void actionExecuted(int command, int position, TransferListItem item) {
			QCL_FileItem fileItem = new QCL_FileItem(item.getData());
			QCL_Server server = getServer(fileItem.getServerUniqueId());

			// unfinished offline browsing items
			if (Integer.valueOf(fileItem.getDid()) == TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal() && !FileListDefineValue.isDone(fileItem.getTransferStatus())) {
				// Whether the item is also in the sync download list decides the path: a
				// confirmation dialog that removes the row afterwards, or a direct offline call
				// that does not remove the row here.
				boolean bIsInSyncList = mTransferManager.isFileInfoExist(TypeCode.TYPE_SYNC_DOWNLOAD, server, fileItem);
				// While a bulk offline cancel is running, nothing changes; only a toast is shown,
				// chosen by whether the item is in the sync list.
				if (SyncFileManager.getInstance(mContext).isDoingCancelOfflineFiles()) {
					if (bIsInSyncList) {
						Toast.makeText(mContext, mContext.getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, mContext.getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
					}
				} else {
					String message = mContext.getString(R.string.cancel_offline_message);
					if (bIsInSyncList) {
						QBU_DialogManagerV2.showMessageDialog(mContext,
								mContext.getString(R.string.notification_cancel_Title), message,
								false, "", null, R.string.str_yes, R.string.str_no,
								(dialog, which) -> {
                                    SyncFileManager.getInstance(mContext).doOfflineBrowsing(bIsInSyncList,
                                            "mRemoveItemActionNotifyListener1", server, fileItem.getTargetPath(), fileItem, true);
									// The index is looked up again after the user confirms,
									// because the list may have been resorted while the dialog was
									// open.
									int index = SystemConfig.findFileItemInList(mItemList, fileItem);
									if (index >= 0 && index < mItemList.size()) {
										removeItem(index);
									}
								}, null);
					} else {
						// If checkFileForOffline returns true, the action ends without any offline
						// call.
						if (CommonResource.checkFileForOffline(mContext, fileItem)) {
							return;
						}
                        SyncFileManager.getInstance(mContext).doOfflineBrowsing(bIsInSyncList,
                                "mRemoveItemActionNotifyListener2", server, fileItem.getTargetPath(), fileItem, true);
					}
				}
            } else {
                int index = SystemConfig.findFileItemInList(mItemList, fileItem);
                if (index >= 0 && index < mItemList.size()) {
                    removeItem(index);
                }
                // Updates restart only on this path; the offline path leaves them as they were.
                startUpdateProgress();
            }
		}
	};

	/**
	 * Plain download mode only. Unlike mOpenItemActionNotifyListener, it ignores sync download
	 * mode.
	 */
	private class OpenDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			if (mMode == MODE_DOWNLOAD) {
				String mime = mMimeTypes.getMimeType(item.getData().getName());
                Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = null;

				File tmpFile = new File(item.getData().getDownloadDestPath() + item.getData().getName());

                uri = QCL_Uri.fromFile(tmpFile, mContext, i);
                i.setDataAndType(uri, mime);
				mContext.startActivity(i);
			}
		}
	}

    /**
     * Opens the downloaded file in download and sync download modes, building the same
     * folder-plus-name path and MIME lookup as the tap handler.
     */
    private TransferItemActionNotifyListener mOpenItemActionNotifyListener = new TransferItemActionNotifyListener() {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			if (mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) {
				String mime = mMimeTypes.getMimeType(item.getData().getName());
                Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = null;

				File tmpFile = new File(item.getData().getDownloadDestPath() + item.getData().getName());

                uri = QCL_Uri.fromFile(tmpFile, mContext, i);
                i.setDataAndType(uri, mime);
				mContext.startActivity(i);
			}
		}
	};

    /**
     * Per-direction stop actions. mStopItemActionNotifyListener does the same for the adapter's
     * own mode.
     */
    private class StopUploadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
            mTransferManager.getTransferService().stopItem(TypeCode.TYPE_UPLOAD, item.getData());
			startUpdateProgress();
		}
	}

    private class StopDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
            mTransferManager.getTransferService().stopItem(TypeCode.TYPE_DOWNLOAD, item.getData());
			startUpdateProgress();
		}
	}

    /**
     * Stops the row's transfer for this mode's TypeCode, then restarts updates so the stopped
     * state reaches the list.
     */
    private TransferItemActionNotifyListener mStopItemActionNotifyListener = new TransferItemActionNotifyListener() {
        @Override
        public void actionExecuted(int action, int position, TransferListItem item) {
            TypeCode code = getTypeCode(mMode);
            mTransferManager.getTransferService().stopItem(code, item.getData());
            startUpdateProgress();
        }
    };

	/**
	 * Resume handler with the same prompts as the retry flow, fixed to upload. Updates restart
	 * only when the row has data.
	 */
	private class PlayUploadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			final QCL_FileItem fileItem = item.getData();
			if (fileItem != null) {
				if (fileItem.getTransferStatus() == 7) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.appName);
					builder.setMessage(R.string.str_dialog_message_use_3G);
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
								if (task != null) {
									task.setNetworkPolicy(0);
									task.setForce3GTransfer(true);
								}
								mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);

							} catch (Exception e) {
								DebugLog.log(e);
							}

						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				} else if (fileItem.getTransferStatus() == 6) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.appName);
					builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
								if (task != null) {
									task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
								}
								mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);

							} catch (Exception e) {
								DebugLog.log(e);
							}

						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				} else if (fileItem.getTransferStatus() == 12) {
					final String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
					QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), message, false, "", null,
							mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
									if (task != null) {
										task.setSSLCertificatePass(true);
									}
									mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
								}
							}, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
								}
							});

				} else {
					mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
				}

				startUpdateProgress();
			}
		}
	}

	/**
	 * Download counterpart of the upload resume handler, fixed to TYPE_DOWNLOAD.
	 */
	private class PlayDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
		@Override
		public void actionExecuted(int action, int position, TransferListItem item) {
			final QCL_FileItem fileItem = item.getData();
			if (fileItem != null) {
				if (fileItem.getTransferStatus() == 7) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.appName);
					builder.setMessage(R.string.str_dialog_message_use_3G);
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
								if (task != null) {
									task.setNetworkPolicy(0);
									task.setForce3GTransfer(true);
								}
								mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);

							} catch (Exception e) {
								DebugLog.log(e);
							}

						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				} else if (fileItem.getTransferStatus() == 6) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.appName);
					builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
								if (task != null) {
									task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
								}
								mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);

							} catch (Exception e) {
								DebugLog.log(e);
							}
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				} else if (fileItem.getTransferStatus() == 12) {
					final String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
					QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), message, false, "", null,
							mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									TransferExTask task = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
									if (task != null) {
										task.setSSLCertificatePass(true);
									}
									mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
								}
							}, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
								}
							});

				} else {
					mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
				}

				startUpdateProgress();
			}
		}
	}

    /**
     * Current resume action for all modes. For status 7, confirming calls startItemForce3G on the
     * transfer service instead of editing the task first. Statuses 6 and 12 follow the same
     * prompts as retryItemProcess.
     */
    private TransferItemActionNotifyListener mPlayItemActionNotifyListener = new TransferItemActionNotifyListener() {
        @Override
        public void actionExecuted(int action, int position, TransferListItem item) {
            final TypeCode typeCode = getTypeCode(mMode);
            final QCL_FileItem fileItem = item.getData();
            if (fileItem != null) {
                if (fileItem.getTransferStatus() == 7) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_use_3G);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                mTransferManager.getTransferService().startItemForce3G(typeCode, fileItem);

                            } catch (Exception e) {
                                DebugLog.log(e);
                            }

                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else if (fileItem.getTransferStatus() == 6) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                TransferExTask task = mTransferManager.getTask(typeCode, fileItem);
                                if (task != null) {
                                    task.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                                }
                                mTransferManager.getTransferService().startItem(typeCode, fileItem);

                            } catch (Exception e) {
                                DebugLog.log(e);
                            }

                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else if (fileItem.getTransferStatus() == 12) {
                    final String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
                    QBU_DialogManagerV2.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), message, false, "", null,
                            mContext.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TransferExTask task = mTransferManager.getTask(typeCode, fileItem);
                                    if (task != null) {
                                        task.setSSLCertificatePass(true);
                                    }
                                    mTransferManager.getTransferService().startItem(typeCode, fileItem);
                                }
                            }, mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTransferManager.getTransferService().startItem(typeCode, fileItem);
                                }
                            });

                } else {
                    mTransferManager.getTransferService().startItem(typeCode, fileItem);
                }

                // Called right after a dialog is shown, before the user answers, so the row keeps
                // updating while the question is open.
                startUpdateProgress();
            }
        }
    };

    /**
     * Returns true when the item's download folder differs from SystemConfig.getDownloadPath and a
     * path change for all incomplete tasks has been started; processListener then resumes the
     * retry. Returns false for a null item, or when the folder is empty or already matches, and
     * the caller then retries directly.
     */
    private boolean checkDownloadPathAndChange(QCL_FileItem fileItem) {
		boolean ret = false;

		if (fileItem != null) {
			String destPath = SystemConfig.getDownloadPath(mContext);

			// The last segment is dropped and the rest rejoined with slashes.
			// "/sdcard/Download/NAS1" splits into "", "sdcard", "Download" and "NAS1", and becomes
			// "/sdcard/Download/". String.split drops trailing empty strings, so
			// "/sdcard/Download/" gives "/sdcard/", and a path with no slash gives "".
			String[] destPathSplit = fileItem.getDownloadDestPath().split("/");

			String path = "";
			for (int i = 0; i < destPathSplit.length - 1; i++) {
				path += destPathSplit[i] + "/";
			}
			QCL_Server server = new QCL_Server();
			// Without a selected server, a blank QCL_Server named after that last segment is
			// passed to the path change.
			if (SelServer != null) {
				server = SelServer;
			} else if (destPathSplit != null && destPathSplit.length > 0) {
				server.setName(destPathSplit[destPathSplit.length - 1]);
			}

			path = path.trim();
			// Plain string equality, so the configured path must match the rebuilt folder exactly,
			// trailing slash included.
			if (!path.equals("") && !destPath.equals(path)) {
				ret = true;
				AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mContext, destPath, server, mTransferManager.getTransferService(), processListener, false);
			}
		}

		return ret;
	}

	/**
	 * Any mode outside the four constants maps to TYPE_UNKNOW.
	 */
	private TypeCode getTypeCode(int mode) {
		TypeCode code = TypeCode.TYPE_UNKNOW;
		switch (mode) {
			case MODE_DOWNLOAD:
				code = TypeCode.TYPE_DOWNLOAD;
				break;
			case MODE_UPLOAD:
				code = TypeCode.TYPE_UPLOAD;
				break;
			case MODE_SYNC_DOWNLOAD:
				code = TypeCode.TYPE_SYNC_DOWNLOAD;
				break;
			case MODE_SYNC_UPLOAD:
				code = TypeCode.TYPE_SYNC_UPLOAD;
				break;
		}
		return code;
	}

}
