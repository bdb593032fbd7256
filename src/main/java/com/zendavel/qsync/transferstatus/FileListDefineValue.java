/*
 * Defines status codes for file-list entries and classifies a code as processing, done or failed.
 * It also renders fixed sets of codes as single-quoted, comma-joined strings. The named constants
 * run from 100 to 111, and the lower codes in the switches are bare numbers. isProcessing and
 * getProcessingStatus hold the same set, and so do isDone and getDoneStatus, but each method keeps
 * its own list, so a code added to one must be added to its partner by hand.
 */
package com.zendavel.qsync.transferstatus;

public class FileListDefineValue {
    public static final int DONE_RENAME = 100;
    public static final int DONE_DELETE = 101;
    public static final int DONE_MOVE = 102;
    public static final int DONE_MKDIR = 103;
    public static final int FAIL_RENAME = 104;
    public static final int FAIL_DELETE = 105;
    public static final int FAIL_MOVE = 106;
    public static final int FAIL_MKDIR = 107;
    public static final int DONE_DISABLE_FOLDERSYNC = 108;
    public static final int DONE_TARGET_FILE_NOT_EXIST = 109;
    public static final int DONE_FAILED_STORAGE_OUT_OF_SPACE = 110;
    public static final int DONE_FAILED_VOLUMN_READ_DELETABLE = 111;

    public FileListDefineValue() {
    }

    /**
     * Returns true only for 0, 1, 4 and 10. The listed cases 2 to 9 fall through to default, so
     * every other value, including negatives, gives false.
     */
    public static boolean isProcessing(int status) {
        switch (status) {
            case 0:
            case 1:
            case 4:
            case 10:
                return true;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                return false;
        }
    }

    /**
     * True for 2, 6 and the DONE_* constants 100 to 103, 108 and 109. Any other value, including
     * 110 and 111, returns false.
     */
    public static boolean isDone(int status) {
        switch (status) {
            case 2:
            case 6:
            case DONE_RENAME:
            case DONE_DELETE:
            case DONE_MOVE:
            case DONE_MKDIR:
            case DONE_DISABLE_FOLDERSYNC:
            case DONE_TARGET_FILE_NOT_EXIST:
                return true;
            default:
                return false;
        }
    }

    /**
     * The only named constant counted as failed is DONE_FAILED_STORAGE_OUT_OF_SPACE (110). The
     * listed 4, 5, 6, 10 and 11, and any unlisted value, fall to false.
     */
    public static boolean isFail(int status) {
        switch (status) {
            case 3:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case DONE_FAILED_STORAGE_OUT_OF_SPACE:
                return true;
            case 4:
            case 5:
            case 6:
            case 10:
            case 11:
            default:
                return false;
        }
    }

    public static String getProcessingStatus() {
        // Yields '0','1','4','10', which is the same set isProcessing accepts.
        String input = "'%s','%s','%s','%s'";
        return String.format(input, new Object[]{Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(4), Integer.valueOf(10)});
    }

    public static String getDoneStatus() {
        // Yields '2','101','100','102','103','108','109','6'. The order differs from isDone, but
        // the set is identical.
        String input = "'%s','%s','%s','%s','%s','%s','%s','%s'";
        return String.format(input, new Object[]{Integer.valueOf(2), Integer.valueOf(DONE_DELETE), Integer.valueOf(DONE_RENAME), Integer.valueOf(DONE_MOVE),
                Integer.valueOf(DONE_MKDIR), Integer.valueOf(DONE_DISABLE_FOLDERSYNC), Integer.valueOf(DONE_TARGET_FILE_NOT_EXIST), 6});
    }

    public static String getFailRetryStatus() {
        // Yields '0','4','3','9','13','110','105'. This set is written out only here and is not
        // built from isFail.
        String input = "'%s','%s','%s','%s','%s','%s','%s'";
        return String.format(input, new Object[]{Integer.valueOf(0), Integer.valueOf(4), Integer.valueOf(3), Integer.valueOf(9),
                Integer.valueOf(13), Integer.valueOf(DONE_FAILED_STORAGE_OUT_OF_SPACE), Integer.valueOf(FAIL_DELETE)});
    }
}
