/*
 * Runs the sync check for one file item as a Callable and hands back the result both as the return
 * value and to its observers. Callers set the file item, session and context first. call() asks
 * SyncProcessHelper for a compare decision and, on conflict, attaches the other side's file info.
 * Observers are notified from the finally block, so they get the result on every path.
 */
package com.zendavel.qsync.process;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.Observable;
import java.util.concurrent.Callable;

public class SyncProcessTask extends Observable implements Callable<SyncProcessResult> {

    protected boolean mCancel = false;
    protected QCL_FileItem mFileItem = null;
    protected QCL_Session mSession = null;
    protected Context mContext = null;
    protected OnTaskListener mOnTaskListener = null;

    @Override
    public SyncProcessResult call() throws Exception {
        SyncProcessResult processResult = new SyncProcessResult();

        // Resets any earlier cancel request at the start of each run.
        mCancel = false;

        try {
            // Missing inputs end the run with error code 90 and no decision, and the finally block
            // still notifies observers.
            if (mFileItem == null || mSession == null || mContext == null) {
                processResult.setErrorCode(90);
                return processResult;
            }

            processResult.setFileItem(mFileItem);
            SyncProcessDefineValue.CompareDecision decision = SyncProcessHelper.getInstance(mContext).syncProcess(mFileItem, mSession);
            processResult.setDecision(decision);

            // Error code 81 is set only after the helper returns a decision without throwing.
            processResult.setErrorCode(81);

            if (decision == SyncProcessDefineValue.CompareDecision.CONFLICT) {
                // A local item gets the matching NAS file info, and a NAS item gets the actual
                // local file found by its target path and name for the session's server.
                if (mFileItem.isLocalFile()) {
                    QBW_CommandResultController queryNasResult = new QBW_CommandResultController();
                    int[] commandResultCode = {0};
                    QCL_FileItem nasFile = SyncProcessHelper.getInstance(mContext).getNasFileInfo(mFileItem, mSession, commandResultCode, queryNasResult);
                    processResult.setExtraInfo(nasFile);
                } else {
                    QCL_FileItem localFile = SyncProcessHelper.getInstance(mContext).getLocalActualFileInfo(mFileItem.getTargetPath(), mFileItem.getName(), mSession.getServer());
                    processResult.setExtraInfo(localFile);
                }
            }

            return processResult;
        } catch (Exception e) {
            processResult.setErrorCode(88);
            processResult.setException(e);
        } finally {
            // Observable ignores notifyObservers unless setChanged is called first.
            setChanged();
            notifyObservers(processResult);
        }

        return processResult;
    }

    public QCL_FileItem getFileItem() {
        return mFileItem;
    }

    public void setFileItem(QCL_FileItem item) {
        mFileItem = item;
    }


    public Context getContext() {
        return mContext;
    }

    public void setContext(Context ct) {
        mContext = ct;
    }

    public QCL_Session getSession() {
        return mSession;
    }

    public void setSession(QCL_Session session) {
        if (session != null) {
            // Stores a new QCL_Session built from the given one instead of keeping the caller's
            // instance.
            mSession = new QCL_Session(session);
        } else {
            mSession = null;
        }
    }

    public void cancel() {
        mCancel = true;
    }

    public boolean isCancelled() {
        return mCancel;
    }

    public void setOnTaskListener(OnTaskListener listener) {
        mOnTaskListener = listener;
    }

    public interface OnTaskListener {
        void onTaskTransferRate(float rate);
    }
}
