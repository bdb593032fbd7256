/*
 * Bundles everything needed to submit one transfer: the tag string, the action, the server, the
 * file item, the target path and the sync type. It can also carry a log ID and a listener that is
 * told about rejection or completion. There are three constructors. The shortest leaves the
 * listener null and the log ID at -1, and the seven-argument one delegates with FOLDER_SYNC as the
 * sync type. The remaining options are set afterwards through setters. Fields are protected and
 * have no getters, so they are read directly by code in the same package or by subclasses.
 */
package com.zendavel.qsync.transferstatus;

import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class TransferTaskParam {
        protected String flagAddAt = null;
        protected TransferStatusDefineValue.ActionTodo actionTodo = null;
        protected QCL_Server server = null;
        protected QCL_FileItem item = null;
        protected String targetPath = null;
        protected TransferTaskListener transferTaskListener = null;
        /**
         * -1 means no log entry is attached; it stays -1 when the six-argument constructor is
         * used.
         */
        protected long qsyncLogId = -1;
        protected SyncType syncType = null;
        /**
         * NONE by default, meaning no copy or move into a folder-sync folder is requested.
         */
        protected TransferStatusDefineValue.ActionTodo copyMoveToFolderSyncFolder = TransferStatusDefineValue.ActionTodo.NONE;
        /**
         * Tasks are shown in the transfer state list unless a caller sets this to false.
         */
        protected boolean showInTransferState = true;
        protected boolean isForce3G = false;

        /**
         * Leaves transferTaskListener null, so nothing is called back for tasks built this way.
         */
        public TransferTaskParam(String flagAddAt, TransferStatusDefineValue.ActionTodo actionTodo, QCL_Server server, QCL_FileItem item, String targetPath, SyncType syncType) {
            this.actionTodo = actionTodo;
            this.flagAddAt = flagAddAt;
            this.item = item;
            this.server = server;
            this.targetPath = targetPath;
            this.syncType = syncType;
        }

        public TransferTaskParam(String flagAddAt, TransferStatusDefineValue.ActionTodo actionTodo, QCL_Server server, QCL_FileItem item, String targetPath, SyncType syncType, long qsyncLogId, TransferTaskListener transferTaskListener) {
            this.actionTodo = actionTodo;
            this.flagAddAt = flagAddAt;
            this.item = item;
            this.server = server;
            this.targetPath = targetPath;
            this.transferTaskListener = transferTaskListener;
            this.qsyncLogId = qsyncLogId;
            this.syncType = syncType;
        }
        /**
         * Delegates with SyncType.FOLDER_SYNC, so callers that pass a log ID and listener without
         * a sync type get folder-sync behaviour.
         */
        public TransferTaskParam(String flagAddAt, TransferStatusDefineValue.ActionTodo actionTodo, QCL_Server server, QCL_FileItem item, String targetPath, long qsyncLogId, TransferTaskListener transferTaskListener) {
            this(flagAddAt, actionTodo, server, item, targetPath, SyncType.FOLDER_SYNC, qsyncLogId, transferTaskListener);
        }

        public void setItem(QCL_FileItem item) {
            this.item = item;
        }

        public void setServer(QCL_Server server) {
            this.server = server;
        }

        public void setTransferTaskListener(TransferTaskListener transferTaskListener) {
            this.transferTaskListener = transferTaskListener;
        }

        public void setCopyMoveToFolderSyncFolder(TransferStatusDefineValue.ActionTodo copyMoveToFolderSyncFolder) {
            this.copyMoveToFolderSyncFolder = copyMoveToFolderSyncFolder;
        }

        public void setShowInTransferState(boolean showInTransferState) {
            this.showInTransferState = showInTransferState;
        }

        public void setForce3G(boolean isForce3G){
            this.isForce3G = isForce3G;
        }

        /**
         * Both callbacks receive the item and the log ID the param was built with, so a listener
         * can match results back to its log entries.
         */
        public interface TransferTaskListener {
            void onTaskRejected(QCL_FileItem item,long qsyncLogId);
            void onTaskComplete(QCL_FileItem item, long qsyncLogId, FolderSyncManager.SubmitTaskResult submitTaskResult);
        }

        public enum SyncType {
            NOT_SYNC,
            FOLDER_SYNC,
            OFFLINE_BROWSE,
            STOP_SYNC,
        }
    }
