package com.zendavel.qsync.filestation;

/**
 * Reply of qbox_accept_share: the CGI status (0 is done, -3 no such team folder, -6 nested share) and the path of the accepted team folder. Before a reply is read the status is -1 and the filePath is empty.
 */
public class AcceptShareReturnValue {
    private int status = -1;
    private String filePath = "";

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
