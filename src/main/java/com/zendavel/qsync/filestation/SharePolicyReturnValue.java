package com.zendavel.qsync.filestation;

/**
 * Reply of qbox_set_policy: the CGI status (0 is done) and its "success" flag. Before a reply is read the
 * status is -1 and success false.
 */
public class SharePolicyReturnValue {
    private int status = -1;
    private boolean success = false;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
