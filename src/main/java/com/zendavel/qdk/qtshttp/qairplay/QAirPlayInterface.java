/*
 * Declares the AirPlay operations on the NAS. Every call takes a QtsHttpCancelController and may
 * throw. Devices are addressed by their did from getDeviceList, and playback state is read back as
 * DeviceStatus or PlayListStatus.
 */
package com.zendavel.qdk.qtshttp.qairplay;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;

import java.util.ArrayList;

/**
 * Playing media from the NAS on AirPlay devices through the NAS's AirPlay service.
 * A device is named by its device id (did).
 */
public interface QAirPlayInterface {
    void login(QtsHttpCancelController controller) throws Exception;

    ArrayList<Device> getDeviceList(QtsHttpCancelController controller) throws Exception;

    DeviceStatus getDeviceStatus(String did, QtsHttpCancelController cancelCtl) throws Exception;

    PlayListStatus getPlayListStatus(String did, QtsHttpCancelController cancelCtl) throws Exception;

    /**
     * Returns the play list status after adding the items, which is the source of the checksum and
     * play item ids that playPlayList takes.
     */
    PlayListStatus addMediaListToPlayList(String did, ArrayList<MediaItem> mediaList, boolean bkeepPlaying, QtsHttpCancelController cancelCtl) throws Exception;

    void playPlayList(String did, String playItemID, String plMd5, QtsHttpCancelController cancelCtl) throws Exception;

    void pause(String did, QtsHttpCancelController cancelCtl) throws Exception;

    void resume(String did, QtsHttpCancelController cancelCtl) throws Exception;

    void stop(String did, QtsHttpCancelController cancelCtl) throws Exception;

    /**
     * targetPosition is a long position on the device given by did.
     */
    void seek(String did, long targetPosition, QtsHttpCancelController cancelCtl) throws Exception;
}
