package com.lanmetro.common.library.util;

/**
 * Told how a transfer goes.
 */
public interface QCL_PercentageListener {

    /** @param percent 0 to 100 */
    void notifyProgress(int percent);

    /** @param bytesPerSecond the average speed so far */
    void notifyAverageSpeed(float bytesPerSecond);

    /** @param transferredBytes the bytes moved so far */
    void notifyInfo(long transferredBytes);
}
