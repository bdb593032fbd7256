/*
 * Mutable record of one background transfer row. It holds text fields, a numeric status code with
 * the status object derived from it, an optional speed summary, and an opaque attached object that
 * is handed back to listeners. The fields are public, and the swipe detail fragment and its view
 * holders read and overwrite them in place, so a change shows up on the next bind.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview;

public class QBU_TransferTaskData {
    /**
     * Empty strings rather than null, so a default-constructed item binds without null text.
     */
    public String tittle = "";
    public String startDate = "";
    public String targetNas = "";
    public String path = "";
    public int statusCode = 0;
    /**
     * The seven-argument constructor leaves this null; the main holder may then create it through
     * the status callback during bind.
     */
    public QBU_BGTaskStatus status = null;
    /**
     * When null, no progress or sizes are shown: the main holder skips both the progress value and
     * the summary.
     */
    public TransferSpeedSummary transferSpeedSummary = null;
    /**
     * Opaque caller data, passed back in action notices and in image loading requests.
     */
    public Object attached = null;
    public boolean showInfoMenu = false;
    /**
     * Replaced as a whole snapshot on each progress update rather than changed field by field.
     */
    public static class TransferSpeedSummary
    {
        public long   currentSize   = 0;
        public long   totalSize     = 0;
        public float  averageSpeed  = 0;
        public int    progress      = 0;

        /**
         * incrementalSize goes to currentSize and finishSize to totalSize. Progress is stored as
         * given and not computed from the sizes, so (512, 2048, 100f, 25) means 512 of 2048 done
         * at 25 percent.
         */
        public TransferSpeedSummary(long incrementalSize, long finishSize, float averageSpeed , int progress ) {
            this.currentSize    = incrementalSize;
            this.totalSize      = finishSize;
            this.averageSpeed   = averageSpeed;
            this.progress       = progress;
        }
    }

    public QBU_TransferTaskData() {
        super();
    }

    public QBU_TransferTaskData(String tittle,
                                String time,
                                String targetNas,
                                String path,
                                int status,
                                TransferSpeedSummary tfSpeedSummary,
                                Object attachedData) {
        super();
        this.tittle    = tittle;
        this.startDate = time;
        this.targetNas = targetNas;
        this.path      = path;
        this.statusCode= status;
        this.transferSpeedSummary = tfSpeedSummary;
        this.attached  = attachedData;
    }

    public QBU_TransferTaskData(String tittle,
                                String startDate,
                                String targetNas,
                                String path,
                                int statusCode,
                                QBU_BGTaskStatus status,
                                TransferSpeedSummary tfSpeedSummary,
                                Object attachedData) {
        this.tittle    = tittle;
        this.startDate = startDate;
        this.targetNas = targetNas;
        this.path      = path;
        this.statusCode= statusCode;
        this.status    = status;
        this.transferSpeedSummary = tfSpeedSummary;
        this.attached  = attachedData;
    }

    public QBU_TransferTaskData(String tittle,
                                String startDate,
                                String targetNas,
                                String path,
                                int statusCode,
                                QBU_BGTaskStatus status,
                                TransferSpeedSummary tfSpeedSummary,
                                boolean showInfoMenu,
                                Object attachedData) {
        // Delegates to the eight-argument form, then sets the flag that the right holder reads to
        // show its info menu.
        this(tittle,startDate,targetNas,path,statusCode,status,tfSpeedSummary,attachedData);
        this.showInfoMenu = showInfoMenu; //Option override.
    }
}
