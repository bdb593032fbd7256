/*
 * Lists one directory on a background thread and hands the result to a Handler. run() reads the
 * entries and splits them into the SD-card directory, other directories and files, building an
 * IconifiedText for each with an icon, a date and size text. It then sorts directories and files
 * separately with sortList and posts a message with what 500 carrying a DirectoryContents, while
 * updateProgress posts what 501 along the way. The caller sets options such as
 * setFileSizeInNumeric and sortList(int,int) before start(), and may set cancel from another
 * thread at any time. Every exit of run() calls clearData, so an instance scans only once.
 */
package org.talraren.filemanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.zendavel.Qsync.R;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.talraren.filemanager.util.MimeTypes;

public class DirectoryScanner extends Thread {
	/**
	 * The comparators check direction only against their own SORT_ASC of 0, so any direction other
	 * than 0 sorts descending.
	 */
	private static final int SORT_ASC = 0;
	private static final int SORT_DESC = 1;
	private static final int SORT_BY_NAME = 0;
	private static final int SORT_BY_TIME = 1;
	private static final int SORT_BY_SIZE = 2;
	private static final int SORT_BY_TYPE = 3;

	/**
	 * Marker annotations on the sort parameters; they declare no members, so they do not restrict
	 * the int values passed.
	 */
	public static  @interface SortByType {}
	public static  @interface SortByDirection {}

	private static final String TAG = "OIFM_DirScanner";
	
	/**
	 * updateProgress posts only on every 50th entry.
	 */
	private static final int PROGRESS_STEPS = 50;
	/**
	 * Static, so each new scanner replaces the icons seen by all instances; the resized copy is
	 * used for every directory row except the SD-card path.
	 */
	private static Drawable mFolderIcon = null;
	private static Drawable mResized120x120FolderIcon = null;

	private long operationStartTime;
	/**
	 * Set from another thread to stop a scan; volatile so run() sees the change. run() checks it
	 * after the initial sleep, before each entry and before posting the result.
	 */
	public volatile boolean cancel;
	
	private File currentDirectory;
	private Context context;
	private Handler handler;
	private MimeTypes mMimeTypes;
	private String mSdCardPath;
	private boolean mWriteableOnly;
	private boolean mDirectoriesOnly;
	
	/**
	 * When true, file info holds the raw byte count, which ISizeComparator can parse; otherwise it
	 * holds formatted text.
	 */
	public boolean mGetFileSizeInNumeric = false;
	
	private int mCompareType = SORT_BY_NAME;
	private int mCompareDirection = SORT_ASC;

	public DirectoryScanner(File currentDirectory, Context context, Handler handler, MimeTypes mimeTypes, String sdCardPath, boolean writeableOnly, boolean directoriesOnly) {
		super("Directory Scanner");
		this.currentDirectory = currentDirectory;
		this.context = context;
		this.handler = handler;
		this.mMimeTypes = mimeTypes;
		this.mSdCardPath = sdCardPath;
		this.mWriteableOnly = writeableOnly;
		this.mDirectoriesOnly = directoriesOnly;
		
		// The folder icon is resized here rather than in run(), so the shrunk copy is built once
		// per scanner.
		mFolderIcon = context.getResources().getDrawable(MultiIconUtil.ICON_FOLDER);
		if (mFolderIcon != null) {
			mResized120x120FolderIcon = resizeDrawable(mFolderIcon,120, 120);
		}

	}
	
	public void setFileSizeInNumeric() {
		mGetFileSizeInNumeric = true;
	}	
	
	/**
	 * Only stores the choice; run() applies it to both lists after scanning. The size sort parses
	 * info with Long.parseLong, so it relies on setFileSizeInNumeric having been called.
	 */
	public void sortList(@SortByType int compareType, @SortByDirection int compareDirection) {
		mCompareType = compareType;
		mCompareDirection = compareDirection;
	}
	
	/**
	 * Drops the references run() needs, so run() must not be called again on this instance.
	 */
	private void clearData() {
		context = null;
		mMimeTypes = null;
		handler = null;
	}

	/**
	 * On cancel it returns without posting anything; a directory that listFiles cannot read yields
	 * empty lists, which are still posted.
	 */
	@Override
	public void run() {
		DebugLog.log("Scanning directory "+currentDirectory);

		File[] files = currentDirectory.listFiles();
		
		try {
			Thread.sleep(10); // let UI handle cancel first
		} catch (InterruptedException e) {
			DebugLog.log(e);
		}
		if (cancel) {
			DebugLog.log("Scan aborted");			
			clearData();
			return;
		}

		int totalCount;
		if (files == null) {
			totalCount = 0;
			DebugLog.log("Returned null - inaccessible directory?");
		} else {
			totalCount = files.length;
		}

		// Start time for the one-second quiet period in updateProgress.
		operationStartTime = SystemClock.uptimeMillis();
		
		DebugLog.log("Counting files... (total count="+totalCount+")");

		boolean containsNomedia = false;
		// A capacity of totalCount covers the case where every entry lands in one list.
		List<IconifiedText> listDir = new ArrayList<IconifiedText>(totalCount);
		List<IconifiedText> listFile = new ArrayList<IconifiedText>(totalCount);
		List<IconifiedText> listSdCard = new ArrayList<IconifiedText>(3);		

		Drawable currentIcon = null;
		// These Drawables are loaded fresh for each scan: folderIcon is used unscaled for the
		// SD-card entry, and defaultIcon is used for files that get no icon.
		Drawable folderIcon = context.getResources().getDrawable(MultiIconUtil.ICON_FOLDER);
		Drawable sdcard1Icon = context.getResources().getDrawable(MultiIconUtil.ICON_FOLDER);
		Drawable defaultIcon = context.getResources().getDrawable(R.drawable.qbu_ic_filetype_unknow);
		
		if (files != null) {						
			int i = 0;
			for (File currentFile : files) {						

				if (cancel) {
					DebugLog.log("Scan aborted while checking files");
					clearData();
					return;
				}

				i++;
				// i counts entries from 1, so with 120 entries progress can be posted only at i=50
				// and i=100.
				updateProgress(i, totalCount);
				// A directory whose absolute path equals mSdCardPath goes to listSdCard regardless
				// of mWriteableOnly. Other directories are kept only if writeable-only is off or
				// canWrite() is true.
				if (currentFile.isDirectory()) {				
					//add dir
					if (currentFile.getAbsolutePath().equals(mSdCardPath)) {
						//add sdcard0 into "sdcard folder list"
						listSdCard.add(new IconifiedText(
								currentFile.getAbsolutePath(),					
								currentFile.getName(),
								"",
								folderIcon,
								new Date(currentFile.lastModified()),
								currentFile.isDirectory()
								));	
					} else {
						currentIcon = mResized120x120FolderIcon;
						if(!mWriteableOnly || currentFile.canWrite()){
							listDir.add(new IconifiedText(
								currentFile.getAbsolutePath(),					
								currentFile.getName(),
								"",
								currentIcon,
								new Date(currentFile.lastModified()),
								currentFile.isDirectory()
								));
						}
					}
					

				} else {
					// is file
					String filename = currentFile.getName();
					
					// A .nomedia file in any letter case sets noMedia in the result, even when
					// mDirectoriesOnly drops the file rows.
					if (!containsNomedia && filename.equalsIgnoreCase(".nomedia")) {
						containsNomedia = true;
					}


					// Look up mime type and icon
					String mimeType = mMimeTypes.getMimeType(filename);
					// A null mime type gives no icon here, so the row falls back to the
					// unknown-file icon.
					Drawable fileIcon = getDrawableForMimetype(currentFile, mimeType);
					if (fileIcon == null) {
						fileIcon = defaultIcon;
					}
					
					// Set file size
					String fileSizeString;

					if(mGetFileSizeInNumeric)
						fileSizeString = String.valueOf(currentFile.length());
					else {
						// Calls Formatter.formatFileSize through the Method found in the static
						// block. If the lookup failed, the field is null and invoke throws, so the
						// fallback gives whole kilobytes: 5000 bytes becomes "4 KB".
						try {
							fileSizeString = (String) formatter_formatFileSize.invoke(null, context, currentFile.length());
						} catch (Exception e) {
							fileSizeString = Long.toString(currentFile.length() / 1024) + " KB";
						}
					}
					
					// Files are still examined when only directories are wanted, so the icon and
					// size work is done and the row is then discarded.
					if(!mDirectoriesOnly){
						listFile.add(new IconifiedText(
								currentFile.getAbsolutePath(),					
								currentFile.getName(),
								fileSizeString,
								fileIcon,
								new Date(currentFile.lastModified()),
								mimeType,
								currentFile.isDirectory()
								));
					}
				}
			}
		}
		DebugLog.log("Sorting results...");
		// Sorting runs even if cancel was set during the last step of the loop; the flag is
		// checked again before posting.
		sortList(listDir, listFile, mCompareType, mCompareDirection);

		if (!cancel) {
			DebugLog.log("Sending data back to main thread");

			// After that send to Main thread.
			DirectoryContents contents = new DirectoryContents();
			contents.listDir = listDir;
			contents.listFile = listFile;
			contents.listSdCard = listSdCard;
			contents.noMedia = containsNomedia;
			// The message carries the lists themselves, and this thread does not touch them after
			// posting.
			Message m = handler.obtainMessage(500); // directory read result
			m.obj = contents;
			m.sendToTarget();
		}

		// Also reached after a successful post, so the handler, context and mime table are
		// released in every case.
		clearData();
	}
	/**
	 * Sorts directories and files separately with the same kind of comparator, so the two are
	 * never interleaved. An unknown compareType leaves both lists in scan order.
	 */
	public static void sortList(List<IconifiedText> listDir, List<IconifiedText> listFile, @SortByType int compareType, @SortByDirection int compareDirection) {

		  //sort directory list and file list
		switch (compareType) {
		case SORT_BY_NAME:
			Collections.sort(listDir, new INameComparator(compareDirection));
			Collections.sort(listFile, new INameComparator(compareDirection));
			break;
		case SORT_BY_TIME:
			Collections.sort(listDir, new ITimeComparator(compareDirection));
			Collections.sort(listFile, new ITimeComparator(compareDirection));
			break;
		case SORT_BY_TYPE:
			Collections.sort(listDir, new ITypeComparator(compareDirection));
			Collections.sort(listFile, new ITypeComparator(compareDirection));
			break;
		case SORT_BY_SIZE:
			Collections.sort(listDir, new ISizeComparator(compareDirection));
			Collections.sort(listFile, new ISizeComparator(compareDirection));
			break;
		default:
			break;
		}
	}

	/**
	 * Posts only when i is a multiple of PROGRESS_STEPS and at least one second has passed since
	 * operationStartTime. For example, i=100 at 1.5 s sends arg1=100 and arg2=totalCount, while
	 * i=100 at 0.8 s sends nothing.
	 */
	private void updateProgress(int i, int totalCount) {
		// Only update every PROGRESS_STEPS. Don't update to often.
		if (i % PROGRESS_STEPS != 0) {
			return;
		}
		
		// Don't update the progress bar for the first second
		if ((SystemClock.uptimeMillis() - operationStartTime) < 1000) {
			return;
		}

		Message m = handler.obtainMessage(501); // directory read progress
		m.arg1 = i;
		m.arg2 = totalCount;
		m.sendToTarget();

	}
	

	/**
	 * Returns null when there is no mime type. Regular files get an icon chosen by extension;
	 * other entries get the icon of the last activity able to view them.
	 */
	Drawable getDrawableForMimetype(File file, String mimeType) {
		
		if (mimeType==null) {
			return null;
		} else if (file.isFile()){
			// Takes the text after the last dot. A name without a dot gives lastIndexOf -1, so the
			// whole name becomes the extension: "README" is looked up as "readme".
			String ext = file.getName().substring(file.getName().lastIndexOf(".")+1);
			return context.getResources().getDrawable(MultiIconUtil.iconFilterByExtension(ext.toLowerCase()));
		} else {
			PackageManager packageManager = context.getPackageManager();
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        Uri _uri;
			_uri = QCL_Uri.fromFile(file, context, intent);
	        
	        intent.setDataAndType(_uri, mimeType);
	        // Only activities in the default category are matched; if there are none, the result
	        // stays null.
	        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
	        Drawable mIcon = null;
	        if (resolveInfos != null && resolveInfos.size() > 0) {
	        	mIcon = resolveInfos.get(resolveInfos.size() - 1).loadIcon(packageManager);
	        } 
	        return mIcon;
		}

 	}
	
	/**
	 * Resize a bitmap to given width and height
	 * @param drawable
	 * @param dstWidth new image width
	 * @param dstHeight new image height
	 * @return resized image
	 */
	private Drawable resizeDrawable(Drawable drawable, int dstWidth, int dstHeight) {
		// Intrinsic sizes may be -1 for drawables without a fixed size.
		int o_width = drawable.getIntrinsicWidth();
		int o_height = drawable.getIntrinsicHeight();
		if ((o_width > 0 && o_height > 0 && dstWidth < o_width || dstHeight < o_height)) {
			// A single factor, the smaller of the two, keeps the aspect ratio within both limits:
			// a 240x180 icon gives min(0.5, 0.667)=0.5 and becomes 120x90.
			float scaleWidth = ((float) dstWidth) / o_width;
			float scaleHeight = ((float) dstHeight) / o_height; 
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			float update_ratio = Math.min(scaleWidth, scaleHeight);
			matrix.postScale(update_ratio, update_ratio);
			
			// Requires a BitmapDrawable; the scaled bitmap replaces the drawable passed in.
			Bitmap bm = Bitmap.createBitmap(((BitmapDrawable)drawable).getBitmap(), 0, 0, o_width, o_height, matrix, true);
			Canvas canvas = new Canvas(bm);
			canvas.drawBitmap(bm, 0, 0, null);
			drawable = new BitmapDrawable(bm);
			
		}
		return drawable;
	}
	/**
	 * Set once by the static initializer. It stays null if Formatter or its
	 * formatFileSize(Context,long) cannot be found, which sends run() to the kilobyte fallback.
	 */
	static Method	formatter_formatFileSize = null;
    static {
        initializeCupcakeInterface();
    }

    /**
     * Looks the method up by reflection and swallows any failure, leaving formatter_formatFileSize
     * null.
     */
    private static void initializeCupcakeInterface() {
        
        try {
            Class formatterClass = Class.forName("android.text.format.Formatter");
            formatter_formatFileSize = formatterClass.getMethod("formatFileSize", Context.class, long.class);
        } catch (Exception e) {}
    }
}
