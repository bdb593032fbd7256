/*
 * Holds the state of one background task on the NAS, filled from a JSON status reply by parse and
 * read back through isSuccess, isProcessing and hasCompleted. Fields start at -1, "" or
 * TASK_OTHER, so keys missing from a reply leave those defaults in place. parse never sets the
 * task type, so setTaskType must be called before isProcessing gives type-specific answers.
 */
package com.zendavel.qsync.controller;

import org.json.JSONException;
import org.json.JSONObject;

public class NasDaemonTaskState {
    public static final int TASK_ZIP = 0;
    public static final int TASK_UNZIP = 1;
    public static final int TASK_MOVE = 2;
    public static final int TASK_COPY = 3;
    public static final int TASK_DELETE = 4;
    public static final int TASK_OTHER = 5;
    
    public static final int STATUS_UNKNOWN = -1;
    
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_ERROR_RESOURCE_FULL = -2;
    public static final int STATUS_FAILED = -3;
    public static final int STATUS_PERMISSION_DENIED = 4;
    public static final int STATUS_FILE_NOT_EXIST = 5;
    public static final int STATUS_PROCESSING = 6;
    public static final int STATUS_IGNORE = 7;
    public static final int STATUS_READ_DELETABLE = 46;
    
    public static final int STATUS_PROFILE_FILE_EXISTENCE = -40;
    public static final int STATUS_PROFILE_FILE_TYPE = -41;
    public static final int STATUS_PROFILE_FILE_SIZE = -42;
    public static final int STATUS_PROFILE_FILE_TIME = -43;
    
    /**
     * A value of -1 in status, pid, percent or copying marks a value not yet reported.
     */
    private int status = STATUS_UNKNOWN;
    private int pid = -1;
    private int percent = -1;
    private String filename = "";
    private String filesize = "";
    private int taskType = TASK_OTHER;
    private int copying = -1;
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public int getPid() {
        return pid;
    }
    
    public void setPid(int pid) {
        this.pid = pid;
    }
    
    public int getPercent() {
        return percent;
    }
    
    public void setPercent(int percent) {
        this.percent = percent;
    }
    
    public String getFilename() {
        return filename;
    }
    
    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    public String getFilesize() {
        return filesize;
    }
    
    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }
    
    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }
    
    public int getCopying() {
        return this.copying;
    }
    
    public void setCopying(int copying) {
        this.copying = copying;
    }
    
    public boolean isSuccess() {
        return this.status == NasDaemonTaskState.STATUS_SUCCESS;
    }
    
    /**
     * Status 6 always counts as processing. For move and copy, success with a percent below 100
     * also counts, including the unreported -1; for other types the percent must be 0 to 99. For
     * example, a copy with status 1 and percent -1 is processing, but a zip with the same values
     * is not.
     */
    public boolean isProcessing() {
        if (this.status == NasDaemonTaskState.STATUS_PROCESSING) {
            return true;
        } else if ((this.taskType == TASK_MOVE || this.taskType == TASK_COPY)) {
            return this.status == NasDaemonTaskState.STATUS_SUCCESS && this.percent < 100;
        } else if (this.status == NasDaemonTaskState.STATUS_SUCCESS &&
                this.percent > -1 && this.percent < 100) {
            return true;
        }
        
        return false;
    }
    
    /**
     * True only for status 1 with a percent of at least 100. A success reply without a percent
     * keeps -1 and is not complete.
     */
    public boolean hasCompleted() {
        return this.status == STATUS_SUCCESS && this.percent >= 100;
    }
    
    /**
     * Only keys present in the reply overwrite fields, so a reused object keeps older values for
     * absent keys. Malformed JSON, or a non-numeric value for an int key, throws JSONException,
     * possibly after earlier fields were already set.
     */
    public void parse(String jsonString) throws JSONException {
        JSONObject jobj = new JSONObject(jsonString);
        if (jobj.has("status")) {
            this.setStatus(jobj.getInt("status"));
        }
        if (jobj.has("pid")) {
            this.setPid(jobj.getInt("pid"));
        }
        if (jobj.has("percent")) {
            this.setPercent(jobj.getInt("percent"));
        }
        if (jobj.has("filename")) {
            this.setFilename(jobj.getString("filename"));
        }
        if (jobj.has("filesize")) {
            this.setFilesize(jobj.getString("filesize"));
        }
        if (jobj.has("copying")) {
            this.setCopying(jobj.getInt("copying"));
        }
    }
    
    /**
     * Marks the task finished so that isSuccess and hasCompleted return true and isProcessing
     * returns false, with copying set to 2.
     */
    public void setStatusSuccess(int pid) {
        this.setStatus(STATUS_SUCCESS);
        this.setPid(pid);
        this.setPercent(100);
        this.setCopying(2);
    }
}
