package com.zendavel.qsync.multizone;

import android.app.Activity;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerDefineValue;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerStatusListener;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * Where the app plays media: on this device, a cast device, or a media renderer the NAS drives
 * (the output mode and the renderer are kept in CommonResource for the player service), and
 * whether the screens may offer the choice of output (not while a cast device is connected).
 */
public class MultiZoneManager {
    private static MultiZoneManager sInstance = null;

    private boolean mCanShowDeviceOutputMenu = true;
    private MediaPlayerStatusListener mStatusListener = null;

    private MultiZoneManager() {
    }

    /**
     * listener (may be null) is told when a renderer is chosen.
     */
    public static synchronized MultiZoneManager getInstance(Activity activity, MediaPlayerStatusListener listener, QCL_Server server) {
        if (sInstance == null) {
            sInstance = new MultiZoneManager();
        }
        if (listener != null) {
            sInstance.mStatusListener = listener;
        }
        return sInstance;
    }

    /**
     * AudioPlayerService.OUTPUTMODE_*.
     */
    public int getRenderDeviceOutputMode() {
        return CommonResource.getRenderDeviceOutputMode();
    }

    public boolean isCanShowDeviceOutputMenu() {
        return mCanShowDeviceOutputMenu;
    }

    public void setCanShowDeviceOutputMenu(boolean canShow) {
        mCanShowDeviceOutputMenu = canShow;
    }

    /**
     * The renderer media is played on; the output mode is set when the player switches to it.
     */
    public void setOutputDeviceInfo(OutputDeviceInfo info) {
        CommonResource.setRenderDeviceOutput(CommonResource.getRenderDeviceOutputMode(), info);
        if (mStatusListener != null && info != null) {
            mStatusListener.onPlayerStatusChanged(MediaPlayerDefineValue.PLAYER_STATUS_DEVICE_CONNECTED);
        }
    }
}
