/*
 * Brings on-device data up to the step number held in the VERSION_CTL string resource, one step at
 * a time. checkUpdate compares that target with the step stored in qsync_preferences, shows a
 * progress dialog on the main looper, and calls doUpdate for each missing step, committing the new
 * step number after each success. A failed step stops the loop and posts a failure toast, while
 * finishing every step posts a done toast. doUpdate knows steps 0 and 1: converting date-time
 * columns of three databases, then moving two file-list files from the external cache into a .sync
 * folder.
 */
package com.zendavel.qsync.commonModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.NotificationMgr;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.transferstatus.DetectFileChange;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class VersionController {
	private Context mContext = null;
	private QBU_ProgressDialog mQBU_ProgressDialog = null;

	public VersionController(Context context)
	{
		this.mContext = context;
	}

	public void checkUpdate()
	{
		// The target step is parsed from a string resource, so a non-numeric resource throws
		// NumberFormatException here.
		final int VERSION_CTL = Integer.valueOf(mContext.getString(R.string.VERSION_CTL));
		SharedPreferences pref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
		// Last completed step stored on the device, or 0 when it was never saved.
		int now = pref.getInt("pref_version_control", 0);
		{
			// When second_launch is 0 or unset, the stored step jumps straight to the target and
			// no doUpdate step runs.
			if(pref.getInt("second_launch", 0) == 0) {
				pref.edit().putInt("pref_version_control", VERSION_CTL).commit();
				return;
			}
		}
		if(VERSION_CTL == now) {
			return;
		}
		// Dialog and toast work is posted to the main looper, while the update loop below runs on
		// whatever thread called checkUpdate.
		final Handler handle = new Handler(mContext.getMainLooper());
		// Failure handler, posted one second after a step fails: it closes the progress dialog if
		// one is shown and shows the failure toast.
		final Runnable runnable = new Runnable(){
			@Override
			public void run(){
				if(mQBU_ProgressDialog != null){
					mQBU_ProgressDialog.setDialogTerminated();
					mQBU_ProgressDialog = null;
				}
				Toast.makeText(mContext, mContext.getString(R.string.version_ctl_dialog_message_fail), Toast.LENGTH_LONG).show();
			}
		};
		handle.post(new Runnable(){
			@Override
			public void run(){
				// The null check keeps a second dialog from being created while one is still open.
				if(mQBU_ProgressDialog == null) {
					mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
					mQBU_ProgressDialog.setDialogParam(
							mContext.getString(R.string.version_ctl_dialog_title),
							mContext.getString(R.string.version_ctl_dialog_message),
							true,
							true,
							false,
							NotificationMgr.PROGRESS_DIALOG_ID_VERSION_UPGRADE,
							R.drawable.ic_notofication_qsync,
							0,
							null,
							0,
							null,
							0,
							null,
							null);
					mQBU_ProgressDialog.show();
				}
			}
		});
		// Each success is committed before the next step, so a later failure resumes from the last
		// finished step. Example: stored 0 and target 2 run doUpdate(0), save 1, run doUpdate(1),
		// save 2, then post the done toast. A stored value above the target, or a target above 2,
		// reaches the default case and fails.
		while(VERSION_CTL != now){
			if(doUpdate(now)) {
				DebugLog.log(String.format("Version Control success, from %d to %d, target:%d", now, (now + 1), VERSION_CTL));
				pref.edit().putInt("pref_version_control", (++now)).commit();
			}
			else {
				handle.postDelayed(runnable, DateUtils.SECOND_IN_MILLIS * 1);
				return;
			}
		}
		// Reached only when every step succeeded, with the same one-second delay as the failure
		// path.
		handle.postDelayed(new Runnable(){
			@Override
			public void run(){
				if(mQBU_ProgressDialog != null) {
					mQBU_ProgressDialog.setDialogTerminated();
					mQBU_ProgressDialog = null;
				}
				Toast.makeText(mContext, mContext.getString(R.string.version_ctl_dialog_message_done), Toast.LENGTH_LONG).show();
			}
		}, DateUtils.SECOND_IN_MILLIS * 1);
	}

	private boolean doUpdate(int now)
	{
		boolean result = true;
		// Each case moves the data from step now to step now+1.
		switch (now) {
			case 0:
				// The three conversions run in order and stop at the first failure with result
				// false; earlier conversions are not undone, and the stored step stays 0, so this
				// case runs all three again on the next check.
				result = new QCL_OfflineFileInfoDatabaseManager(mContext).transferDataTimeToTimestamp("OfflineFileInfoTable");
				if (!result) {
					DebugLog.log("Update transferDataTimeToTimestamp QCL_OfflineFileInfoDatabase fail");
					break;
				}
				result = new QCL_SyncedViewDatabaseManager(mContext).transferDataTimeToTimestamp("SyncedViewInfoTable");
				if (!result) {
					DebugLog.log("Update transferDataTimeToTimestamp QCL_SyncedViewDatabase fail");
					break;
				}
				result = new QCL_QsyncTransferDatabaseManager(mContext).transferDataTimeToTimestamp("transferStatus");
				if (!result) {
					DebugLog.log("Update transferDataTimeToTimestamp QCL_QsyncTransferDatabase fail");
					break;
				}
				break;
			case 1:
				String tmpDir = null;

				QCL_File tmpFolder = SystemConfig.getExternalCacheDir(mContext);

				// Without an external cache directory nothing is moved and the step still reports
				// success.
				if (tmpFolder != null) {

					tmpDir = tmpFolder.getAbsolutePath();

					QCL_File tmpBeforeFileList = new QCL_File(mContext,tmpDir, "/.beforeFileList");
					QCL_File tmpCurrentFileList = new QCL_File(mContext, tmpDir, "/.currentFileList");
					String path = tmpDir + "/.sync";
					String formatPath = SyncUtils.formatDir(path);
					QCL_File svnFolder = new QCL_File(mContext, formatPath);
					// An existing .sync folder is deleted before the lists are moved into it, and
					// a delete IOException is only printed.
					if (svnFolder.exists()) {
						try {
							FileUtils.forceDelete(svnFolder);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Each list is parsed by DetectFileChange before it moves into .sync, and the
					// destination is created if absent; an IOException is printed and result stays
					// true, so the step is still recorded as done.
					try {
						if (tmpBeforeFileList.exists()) {
							DetectFileChange.getInstance(mContext).parseCompareFile(tmpBeforeFileList.getPath());
							FileUtils.moveToDirectory(tmpBeforeFileList, svnFolder, true);
						}
						if (tmpCurrentFileList.exists()) {
							DetectFileChange.getInstance(mContext).parseCompareFile(tmpCurrentFileList.getPath());
							FileUtils.moveToDirectory(tmpCurrentFileList, svnFolder, true);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
}
