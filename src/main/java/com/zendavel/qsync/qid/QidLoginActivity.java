/*
 * Extends QBW_QidLogin by reading a target server and an assigned id from the launching intent in
 * initControl, then returning them through the getter overrides.
 */
package com.zendavel.qsync.qid;

import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.common.library.datastruct.QCL_Server;

public class QidLoginActivity extends QBW_QidLogin {

    private QCL_Server mTargetServer = null;
    private String mAssignedQid = "";

    @Override
    protected boolean initControl() {
        super.initControl();
        // Stays null when the intent carries no "targetServer" parcelable, so getTargetServer can
        // return null.
        mTargetServer = getIntent().getParcelableExtra("targetServer");
        // With no extras the id keeps its empty default; with extras but no "assignedQid" key,
        // Bundle.getString yields null.
        if(getIntent().getExtras()!=null) {
            mAssignedQid = getIntent().getExtras().getString("assignedQid");
        }
        return true;
    }

    @Override
    protected QCL_Server getTargetServer() {
        return mTargetServer;
    }

    @Override
    protected String getAssignedQid() {
        return mAssignedQid;
    }

    @Override
    protected void beforeActivityFinished() {
        super.beforeActivityFinished();
    }
}
