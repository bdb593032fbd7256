/*
 * Feeds a list view with upload-task rows and two kinds of summary header rows, with getView
 * picking the row builder from each task's list type. The task list is filled by the constructor
 * or setViewList, which append non-null tasks, and is later replaced whole when the auto photo
 * upload listener posts a fresh list from QsyncService through the internal handler. Between
 * startUpdateProgress and stopUpdateProgress both listeners are registered with CommonResource, so
 * upload events and progress ticks end in notifyDataSetChanged on the handler's thread. Row
 * buttons go to QsyncService, and play or retry may first ask the user to confirm, depending on
 * the task's status.
 */
package com.zendavel.qsync.common.uicomponent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.qsync.OnAutoPhotoUploadListener;
import com.zendavel.qsync.qsync.OnAutoPhotoUploadTransferListener;
import com.zendavel.qsync.qsync.QsyncService;
import com.zendavel.qsync.qsync.QsyncUploadTask;
import com.zendavel.qsync.transferstatus.QsyncTransferItemActionNotifyListener;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class QsyncTransferListItemAdapter extends BaseAdapter
{
	public static final int   MODE_UPLOAD		 = 1;
	public static final int   MODE_DOWNLOAD		 = 2;
	public int				  mMode 			 = MODE_UPLOAD;
	/**
	 * Static, so it is shared by every instance; each constructor call reassigns it from
	 * CommonResource.
	 */
	static ImageLoader 		  mImageLoader;
	private ArrayList<QsyncUploadTask> mTaskList = null;
	private LayoutInflater	  mInflater;
	private int				  mStatus;
	private Context			  mContext;
	public Handler			  mHandler = new Handler();
	private boolean 		  mStopUpdateProgress = false;
	private QsyncService 	  mQsyncService	= null;
	/**
	 * Sent as the message's what with a null obj; the handler ignores what, so this only redraws
	 * and keeps the current list.
	 */
	private static final int  MSG_REFRESH_ITEM = -1;
	private MimeTypes mMimeTypes;
	/**
	 * Created with the looper of the thread that builds the adapter, so listener callbacks from
	 * any thread end in notifyDataSetChanged on that thread.
	 */
	private Handler		  mNotifyDataSetChangedHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// A non-null obj is a complete replacement list, not items to append; a null obj keeps
			// the current list and only redraws.
			if (msg.obj!=null) {
				mTaskList = (ArrayList<QsyncUploadTask>) msg.obj;
			}
			notifyDataSetChanged();
		}
	};
	
	private OnAutoPhotoUploadListener mOnAutoPhotoUploadListener = new OnAutoPhotoUploadListener() {
		@Override
		public void onAutoPhotoUpload(int status, int reason, int taskCount) {
			// Uses the service's current list rather than the callback's arguments; if that list
			// is null no message is sent and the view is not refreshed.
			ArrayList<QsyncUploadTask> list = QsyncService.getUploadList();
			
			Message msg = Message.obtain();
			if (msg!=null && list!=null) {
				msg.obj = list;
				mNotifyDataSetChangedHandler.sendMessage(msg);
			}
		}
	};
	
	private OnAutoPhotoUploadTransferListener mOnAutoPhotoUploadTransferListener = new OnAutoPhotoUploadTransferListener() {

		@Override
		public void onAutoPhotoUploadTransfer(int reason, float progress) {
			// Rows read progress from their task objects in getView, so a redraw is enough to show
			// new progress.
			mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_ITEM);
		}
	};
	
	/**
	 * One processor serves every non-image row; it overlays a drawable on the decoded bitmap
	 * before display.
	 */
	private ThumbnailProcessor mThumbnailProcessor = new ThumbnailProcessor();
	
	/**
	 * Runs the context constructor first so the inflater, image loader and mime types exist, then
	 * appends the non-null tasks; a null list leaves the adapter with an empty list.
	 */
	public QsyncTransferListItemAdapter(Context context, ArrayList<QsyncUploadTask> uploadTaskList, int mode)
	{
		this(context);
		mMode = mode;

		this.enqueue(uploadTaskList);
	}

	/**
	 * Used alone, this leaves mTaskList null until setViewList or a handler message fills it, so
	 * getCount and getItem need one of those first. getMimeTypes throws a RuntimeException if the
	 * mimetypes XML cannot be parsed, aborting construction.
	 */
	public QsyncTransferListItemAdapter(Context context)
	{
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(mContext != null)
			mImageLoader = CommonResource.getImageLoaderInstance(mContext);
		getMimeTypes();
	}
	
	/**
	 * Looks the extension up through MultiIconUtil; showTask uses the result as the stub,
	 * empty-URI and failure image while a thumbnail loads.
	 */
	public int iconFilterResourceId( String ext )
    {
		int returnValue = 0;
		
		returnValue= MultiIconUtil.getIconResIdByExtension(ext,null);
	    return returnValue;
    }
	
	/**
	 * Passes true to register both listener instances; stopUpdateProgress passes false for the
	 * same instances, so pair the two calls or the listeners keep posting to this adapter.
	 */
	public void startUpdateProgress()
	{
		CommonResource.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener,true);
		CommonResource.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener,true);
	}
	
	public void stopUpdateProgress()
	{
		CommonResource.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener,false);
		CommonResource.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener,false);
	}
	
	public void setTransferItemActionNotifyListener(QsyncTransferItemActionNotifyListener listener)
	{
	}
	
	/**
	 * Appends rather than replaces: tasks already held stay, and a task passed again appears
	 * twice.
	 */
	public void setViewList(ArrayList<QsyncUploadTask> uploadTaskList)
	{
		this.enqueue(uploadTaskList);
	}

	public ArrayList<QsyncUploadTask> getList()
	{
		return mTaskList;	
	}

	@Override
	public int getCount() {
		return mTaskList.size();
	}

	@Override
	public Object getItem(int position) {
		return mTaskList.get(position);
	}
    
    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change whenever the list is replaced or reordered.
        return position;
    }
   
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		
		// Task rows and header rows share convertView recycling; the Integer tag each builder sets
		// lets showTask reuse only task rows. A null task or an unknown list type returns
		// convertView unchanged, which may be null.
		QsyncUploadTask object = mTaskList.get(position);
		
		if(object != null) 
		{
			// list type: 0 = task row, 1 = incomplete header, 2 = completed header
			switch (object.getListType())
			{
				case QsyncUploadTask.LIST_TYPE_TASK:
					return showTask(position, convertView, object);
				
				case QsyncUploadTask.LIST_TYPE_INCOMPLETE_HEADER:
					return showIncompleteTaskHeader(position, convertView, object);
				
				case QsyncUploadTask.LIST_TYPE_COMPLETED_HEADER:
					return showCompletedTaskHeader(position, convertView, object);
			}
		}
	
		return convertView;
	}
	
	private int reversePosition(int position)
	{
		if (mTaskList==null || mTaskList.size()<=0 || position>=mTaskList.size())
			return 0;
		return (mTaskList.size()-1) - position;
	}
	
	/**
	 * Creates the list lazily and skips null entries; lists that arrive through the handler
	 * message are taken as they are.
	 */
	private void enqueue(ArrayList<QsyncUploadTask> uploadTaskList)
	{
		if (mTaskList == null)
			mTaskList = new ArrayList<QsyncUploadTask>(); 
	
		if (uploadTaskList != null)
		{
			for (QsyncUploadTask task : uploadTaskList)
			{
				if (task != null)
					mTaskList.add(task);
			}
		}
	}
	
	private void getMimeTypes()
	{
		MimeTypeParser mtp = new MimeTypeParser();
		// The finally closes the parser whether parsing succeeds or throws; both checked parse
		// errors become unchecked exceptions.
		final XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
		try
		{
			mMimeTypes = mtp.fromXmlResource(in);
		}
		catch (XmlPullParserException e)
		{
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		}
		catch (IOException e)
		{
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
		finally
		{
			in.close();
		}
	}
	
	private View showIncompleteTaskHeader(int position, View convertView,
			QsyncUploadTask object)
	{
		TextView tv = null;
		// Always inflates a new row and ignores convertView; tag 1 keeps showTask from reusing it
		// as a task row.
		View row = mInflater.inflate(R.layout.hd_listview_item_incomplete_summary_header,null, false);
		row.setTag(Integer.valueOf(1));
		
		tv = (TextView) row.findViewById(R.id.textView_IncompleteSummary);
		if (tv!=null) 
		{
			// Text is the label, the localized comma, one space and the count from CommonResource,
			// so a count of 3 makes it end in " 3"; the count is not taken from the list.
			String summary = mContext.getString(R.string.str_incomplete_tasks) + mContext.getString(R.string.comma) + " ";
			tv.setText(summary + CommonResource.getAutoPhotoUploadIncompleteCount());
		}
		tv.setFocusable(false);
		
		return row;	
	}
	
	private View showCompletedTaskHeader(int position, View convertView,
			QsyncUploadTask object)
	{
		TextView tv = null;
		// Like the incomplete header: a new row each time, tag 2, and the count taken from
		// CommonResource.
		View row = mInflater.inflate(R.layout.hd_listview_item_completed_summary_header,null, false);
		row.setTag(Integer.valueOf(2));
		
		tv = (TextView) row.findViewById(R.id.textView_CompletedSummary);
		if (tv!=null) 
		{
			String summary = mContext.getString(R.string.str_completed_tasks) + mContext.getString(R.string.comma) + " ";
			tv.setText(summary + CommonResource.getAutoPhotoUploadCompletedCount());
		}
	
		return row;
	}
	
	private QsyncTransferListItem showTask(int position, View convertView,
			QsyncUploadTask object)
	{
		QsyncTransferListItem item = null;
		// Every view this adapter returns carries an Integer tag, which the cast relies on; only
		// tag 0 views are reused, and header views get a freshly inflated task row instead.
		if (convertView==null)
		{
			item = (QsyncTransferListItem) mInflater.inflate(R.layout.hd_widget_listitem_qsynctransfer, null, false);
		}
		else
		{
			if( ((Integer)convertView.getTag()) == 0) 
			{
				item  = (QsyncTransferListItem ) convertView;
			}
			else 
			{
				item = (QsyncTransferListItem ) mInflater.inflate(R.layout.hd_widget_listitem_qsynctransfer, null, false);
			}
		}
		// Retagged on each bind so a freshly inflated row is recognized as a reusable task row
		// next time.
		item.setTag(Integer.valueOf(0));
		item.setData(object, position, mStatus);
		item.setTextTargetPath(object.getDisplayRemoteFolderPath());
		item.setFileName(object.getLocalFileName());
		item.setNasName(object.getServer().getName());
		item.setProgress(object.getProgress());
		item.setTextStartTime(object.getInsertTime());
		// New listener objects are attached on every bind; they read the task from the row with
		// getData when clicked, so a recycled row acts on the task bound last.
		item.setTransferItemRemoveActionNotifyListener(new RemoveItemActionNotifyListener());
		item.setTransferItemPauseActionNotifyListener(new StopItemActionNotifyListener());
		item.setTransferItemPlayActionNotifyListener(new PlayItemActionNotifyListener());
		item.setTransferItemRetryActionNotifyListener(new RetryItemActionNotifyListener());
		
		// The authentication, SSL certificate and two-step failures share the failed look but
		// differ in text; any status not listed falls back to the waiting look.
		switch(object.getStatus())
		{
			case QsyncUploadTask.WAITING:
				item.setTextStatus(R.string.wating);
				item.showWaitingStatus();
				break;
	
			case QsyncUploadTask.DONE_SUCCESS:
				item.setTextStatus(R.string.uploaded);
				item.showTransferSuccessStatus();
				break;
	
			case QsyncUploadTask.DONE_FAILED:
				
				item.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
				item.showTransferFailedStatus();
				break;
	
			case QsyncUploadTask.PROCESSING:
				item.setTextStatus(R.string.uploading);
				item.showTransferringStatus();
				break;
	
			case QsyncUploadTask.STOPPED:
				item.setTextStatus(R.string.str_stopped);
				item.showTransferStoppedStatus();
				break;
	
			case QsyncUploadTask.SKIPPED:
				item.setTextStatus(R.string.str_upload_skipped);
				item.showTransferSkippedStatus();
				break;
				
			case QsyncUploadTask.DONE_FAILED_WIFI_ONLY:
				item.setTextStatus(R.string.str_paused_wifi_only);
				item.showTransferFailedWifiOnlyStatus();
				break;
			case QsyncUploadTask.DONE_FAILED_AUTHENTICATION_FAILURE:
				item.setTextStatus(R.string.str_failed_authentication_failure);
				item.showTransferFailedStatus();
				break;
			case QsyncUploadTask.DONE_FAILED_SSLCERTIFICATE_FAILURE:
				item.setTextStatus(R.string.str_failed_sslcertificate_failure);
				item.showTransferFailedStatus();
				break;
			case QsyncUploadTask.DONE_FAILED_TWOSTEP_VERIFY_FAILURE:
				item.setTextStatus(R.string.str_failed_two_step_failure);
				item.showTransferFailedStatus();
				break;
			default:
				item.setTextStatus(R.string.wating);
				item.showWaitingStatus();
				break;
		}
		item.setTextTransferedSize(object.getTransferedFileLengthInBytes());
		item.setTextTotalSize(object.getLocalFileSizeInBytes());
		item.setAverageSpeed(object.getAverageSpeed());
		String ext = null;
		// Takes everything after the last dot; with no dot, lastIndexOf gives -1 and the whole
		// name is used. For "a.JPG" this gives "JPG", lowercased to "jpg" for the icon lookup.
		ext = object.getLocalFileName().substring(object.getLocalFileName().lastIndexOf( "." ) + 1);
		if( CommonResource.isImage( object.getLocalFileName()) ) 
		{			
			String thumbnailPath = CommonResource.getMediaStoreThumbnailContentUriPath(mContext, object.getLocalFileName());
			DebugLog.log("thumbnailPath: " + thumbnailPath);			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
            										.showStubImage(iconFilterResourceId( ext.toLowerCase() ))
            										.showImageForEmptyUri(iconFilterResourceId( ext.toLowerCase() ))
            										.showImageOnFail(iconFilterResourceId( ext.toLowerCase() ))
            										.cacheInMemory(true)
            										.cacheOnDisc(false)
            										.bitmapConfig(Bitmap.Config.RGB_565)
            										.build();
			mImageLoader.displayImage(thumbnailPath, item.getItemImageView(), options );
		}
		else
		{
			DisplayImageOptions options = new DisplayImageOptions.Builder()
            										.showStubImage(iconFilterResourceId( ext.toLowerCase() ))
            										.showImageForEmptyUri(iconFilterResourceId( ext.toLowerCase() ))
            										.showImageOnFail(iconFilterResourceId( ext.toLowerCase() ))
            										.cacheInMemory(true)
            										.cacheOnDisc(false)
            										.preProcessor(mThumbnailProcessor)
            										.bitmapConfig(Bitmap.Config.RGB_565)
            										.build();
			mImageLoader.displayImage("file://" + object.getLocalFileName(), item.getItemImageView(), options );
		}
		
		return item;
	}

	/**
	 * Remove and stop hand the row's task straight to QsyncService; play and retry return early
	 * when it is null.
	 */
	private class RemoveItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
	{
		@Override
		public void actionExecuted(int actionId, int actionValue, QsyncTransferListItem item)
		{
			QsyncService.removeTask(item.getData());
		}
	}
	
	private class StopItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
	{
		@Override
		public void actionExecuted(int actionId, int actionValue, QsyncTransferListItem item)
		{
			QsyncService.stopTask(item.getData());
		}
	}

	/**
	 * Statuses 7 and 5 show a dialog and start the task only on confirm, after setting network
	 * policy 0 with forced 3G transfer, or the overwrite rule; cancel does nothing. For status 10
	 * both buttons start the task, and confirm first sets the SSL certificate pass flag. Any other
	 * status starts at once.
	 */
	private class PlayItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
	{
		@Override
		public void actionExecuted(int actionId, int actionValue, final QsyncTransferListItem item)
		{
			final QsyncUploadTask task = item.getData();
			if( task == null ) return;
			
			if( task.getStatus() == 7 ) 
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
				builder.setTitle(  R.string.appName );
				builder.setMessage( R.string.str_dialog_message_use_3G );
				
				builder.setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener() 
				{
                    public void onClick( DialogInterface dialog, int which )
                    {
                        try
                        {
                            task.setNetworkPolicy( 0 );
                            task.setForce3GTransfer(true);
                            QsyncService.startTask( task );
                        }
                        catch ( Exception e )
                        {
                            DebugLog.log( e );
                        }
                    }
                } );
				
				builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick( DialogInterface dialog, int which ) 
					{
					}
				});
				
				builder.show();
			}
			else if( task.getStatus() == 5 ) 
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
				builder.setTitle(  R.string.appName );
				builder.setMessage( R.string.str_dialog_message_overwrite_existing_file );
				
				builder.setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener()
                {

                    public void onClick( DialogInterface dialog, int which )
                    {
                        try
                        {
                            task.setOverwritePolicy( QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE );
                            QsyncService.startTask( task );
                        }
                        catch ( Exception e )
                        {
                            DebugLog.log( e );
                        }
                    }
                } );
				
				builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick( DialogInterface dialog, int which ) 
					{
					}
				});
				
				builder.show();
			}
			else if (task.getStatus() == 10) 
			{
				// The format string gets the app name as its one argument.
				String msg = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
				QBU_DialogManagerV2.showMessageDialog2(
						mContext, 
						mContext.getResources().getString(R.string.appName), 
						msg,
						false, 
						"", 
						null, 
						mContext.getResources().getString(R.string.confirm), 
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which )
		                    {

		                        if (task != null) {
		                        	task.setSSLCertificatePass(true);
		                        }                                    
		                        QsyncService.startTask( task );
		                    }
                    },mContext.getResources().getString(R.string.cancel),
		                    new DialogInterface.OnClickListener() {
					
		                    @Override
		                    public void onClick(DialogInterface arg0, int arg1) {
		                    	QsyncService.startTask( task );     
		                    }
                    }
	                    );
			}
			else
			{
				QsyncService.startTask( task );
			}
		}		
	}
	
	/**
	 * Follows the same status checks and dialogs as PlayItemActionNotifyListener; the two differ
	 * only in which row button triggers them.
	 */
	private class RetryItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
	{
		@Override
		public void actionExecuted(int actionId, int actionValue, QsyncTransferListItem item)
		{
			final QsyncUploadTask task = item.getData();
			if( task == null ) return;
			
			if( task.getStatus() == 7 ) 
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
				builder.setTitle(  R.string.appName );
				builder.setMessage( R.string.str_dialog_message_use_3G );
				
				builder.setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener() 
				{
                    public void onClick( DialogInterface dialog, int which )
                    {
                        try
                        {
                            task.setNetworkPolicy( 0 );
                            task.setForce3GTransfer(true);
                            QsyncService.startTask( task );
                        }
                        catch ( Exception e )
                        {
                            DebugLog.log( e );
                        }
                    }
                } );
				
				builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick( DialogInterface dialog, int which ) 
					{
					}
				});
				
				builder.show();
			}
			else if( task.getStatus() == 5 ) 
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
				builder.setTitle(  R.string.appName );
				builder.setMessage( R.string.str_dialog_message_overwrite_existing_file );
				
				builder.setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener()
                {

                    public void onClick( DialogInterface dialog, int which )
                    {
                        try
                        {
                            task.setOverwritePolicy( QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE );
                            QsyncService.startTask( task );
                        }
                        catch ( Exception e )
                        {
                            DebugLog.log( e );
                        }
                    }
                } );
				
				builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick( DialogInterface dialog, int which ) 
					{
					}
				});
				
				builder.show();
			}
			else  if (task.getStatus() == 10) 
			{
				String msg = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
				QBU_DialogManagerV2.showMessageDialog2(
						mContext, 
						mContext.getResources().getString(R.string.appName), 
						msg,
						false, 
						"", 
						null, 
						mContext.getResources().getString(R.string.confirm), 
						new DialogInterface.OnClickListener() {
							public void onClick( DialogInterface dialog, int which )
		                    {
		                        if (task != null) {
		                        	task.setSSLCertificatePass(true);
		                        }                                    
		                        QsyncService.startTask( task );
		                    }
                    },mContext.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
				
	                    @Override
	                    public void onClick(DialogInterface arg0, int arg1) {
	                    	QsyncService.startTask( task );     
	                    }
                    }
                    );
			}
			else
			{			
				QsyncService.startTask( task );
			}	
		}		
	}
	
    public final class ThumbnailProcessor implements BitmapProcessor 
    {
		@Override
		public Bitmap process(Bitmap bmp)
		{
			// Decodes the overlay drawable from resources on every call, so each non-image bitmap
			// costs one extra decode.
			return CommonResource.bitmapOverlay( bmp, BitmapFactory.decodeResource(mContext.getResources(), R.drawable.video_icon));
		}
    }
	
}
