package com.zendavel.qsync.filestation;

/**
 * Reply of qbox_share_to: the CGI status (0 is started, -1 when the background task failed) and the pid of that task. Before a reply is read the status is -1 and the pid is empty.
 */
public class ShareToReturnValue {
    private int status = -1;
    private String pid = "";

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
