package com.zendavel.media;

/**
 * What a player fragment offers its host. Times are in milliseconds.
 */
public interface IPlayerFunc {
    long getPlayTime();

    void playLocation(String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam);

    /**
     * time is where the stream begins within the media (a stream transcoded from a seek point);
     * 0 or -1 for a stream from the start.
     */
    void playLocation(String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam, long time);

    void updateMultiZonePlayTime(long time);

    void updateSeekOffset(long offset);

    /**
     * Plays another url of the same item (another quality); with change, from time on.
     */
    void changeLocation(String url, long time, boolean change);

    void changeLocation(String url);

    void enableNextPrevious(boolean enable);

    void disableMultiZoneMode();

    void enableMultiZoneMode(MultiZoneParam multiZoneParam);

    void dismissAllSettingDlg();

    /**
     * seek: seeking is locked. autoRotate: a seek is handed to the host (which loads a stream
     * from the new point) instead of seeking in the stream.
     */
    void updateSeekControl(boolean seek, boolean autoRotate);

    /**
     * first clears the subtitles given before; an empty path gives none.
     */
    void setImportSubtitle(String filePath, String displayName, boolean first);
}
