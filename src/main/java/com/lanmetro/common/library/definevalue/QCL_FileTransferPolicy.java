package com.lanmetro.common.library.definevalue;

/**
 * How a transfer treats a file that already exists at its destination, and how long transfers
 * wait before retrying on their own.
 * <p>
 * The int rules are the ordinals of OverWriteRule, which is what the transfer tables store; the
 * "upload_rule" setting holds them too (0 overwrite, 1 skip).
 */
public class QCL_FileTransferPolicy {

    public enum OverWriteRule {
        OVERWRITE_RULE_OVERWRITE,
        OVERWRITE_RULE_SKIP_EXISTING,
        /** Not a rule itself: take the one the user set in "upload_rule". */
        OVERWRITE_RULE_USE_PREFERENCE
    }

    public static final int OVERWRITE_RULE_OVERWRITE = 0;
    public static final int OVERWRITE_RULE_SKIP_EXISTING = 1;

    /**
     * Idle times, in seconds, after which unfinished transfers are retried; each retry that finds
     * nothing done waits for the next, longer one, and the last one repeats.
     */
    public static final int[] THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS = {30, 60, 300, 600, 1800};
}
