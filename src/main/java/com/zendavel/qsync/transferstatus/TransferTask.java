/*
 * Abstract base for transfer tasks that holds per-task settings: flags for cloud link info, forced
 * mobile-network transfer, SSL certificate pass and rename-on-conflict, a spare average-speed
 * field, the action to perform and a free-form tag string. Subclasses report their transfer type
 * through getActionType. The class extends Observable so observers can be attached, and implements
 * Callable so a task can be submitted to an executor. The base call() produces no TaskResult, so a
 * subclass that needs a result overrides it.
 */
package com.zendavel.qsync.transferstatus;

import java.util.Observable;
import java.util.concurrent.Callable;

public abstract class TransferTask extends Observable implements Callable<TaskResult> {
    protected boolean mGetCloudLinkInfo = false;
    /**
     * 強制使用行動網路傳輸的旗標.
     */
    protected boolean mForce3GTransfer = false;
    /**
     * SSL認證通過旗標.
     */
    protected boolean mIsSSLCertificatePass = false;
    /**
     * 命名衝突處理方式，是否為更改檔名的處理方式.
     */
    protected boolean mConflictPolicyRename = false;
    /**
     * 目前檔案連續傳輸平均速度，單位為bytes/s. 備用欄位
     */
    protected float mAverageTransferSpeedInBytesPerSecond = 0.0f;
    /**
     * 要進行的動作.
     */
    protected TransferStatusDefineValue.ActionTodo mActionTodo = TransferStatusDefineValue.ActionTodo.NONE;
    /**
     * Tag that callers set and read back through setFlagAddAt and getFlagAddAt; nothing in this
     * class interprets it.
     */
    protected String flagAddAt = null;
    /**
     * Each concrete task returns the transfer type it represents.
     */
    protected abstract TransferStatusDefineValue.TypeCode getActionType();
    @Override
    public TaskResult call() throws Exception {
        // Returns null, so a caller of the base implementation gets no TaskResult to inspect.
        return null;
    }

    /**
     * 取得SSL認證通過與否的旗標.
     *
     * @return SSL認證通過與否的旗標
     */
    public boolean isSSLCertificatePass() {
        return mIsSSLCertificatePass;
    }

    /**
     * 設定SSL認證是否通過的旗標.
     *
     * @param flag 是否通過SSL認證
     */
    public void setSSLCertificatePass(boolean flag) {
        mIsSSLCertificatePass = flag;
    }

    /**
     * 取得 動作.
     *
     * @return action
     */
    public TransferStatusDefineValue.ActionTodo getActionTodo() {
        return mActionTodo;
    }

    /**
     * 設定動作.
     *
     * @param actionTodo 動作值
     */
    public void setActionTodo(TransferStatusDefineValue.ActionTodo actionTodo) {
        mActionTodo = actionTodo;
    }

    public boolean isConflictPolicyRename() {
        return mConflictPolicyRename;
    }

    public void setConflictPolicyRename(boolean flag) {
        mConflictPolicyRename = flag;
    }

    public void setFlagAddAt(String flag) {
        this.flagAddAt = flag;
    }

    public String getFlagAddAt(){
        return this.flagAddAt;
    }
}
