/*
 * Plays a list of NAS files on one of the NAS's media renderers. showDMCListDlg fixes the list and
 * the start item, fetches the renderers for the media type on a worker thread, and then shows them
 * in a dialog on the UI thread. A tap hands the chosen renderer to playOnDevice. playOnDevice
 * resets the shared player, points its output at the renderer, queues the list and opens the
 * matching player screen in device-control view.
 */
package com.zendavel.qsync.multizone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsync.mediaplayer.MediaPlayerManager;
import com.zendavel.qsync.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsync.mediaplayer.VideoPlayerActivity;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerDefineValue;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * "Stream to": lets the user pick one of the NAS's media renderers for the media type and plays
 * the files there, then opens the player of that type in device-control view.
 */
public class MultiZoneUtil {
    private static final String TAG = "[MultiZoneUtil]---";

    /**
     * mediaType is "photo", "video" or "audio". With isMultiDevice the whole list is played from
     * index playIndex; otherwise only the item at playIndex.
     */
    public static void showDMCListDlg(final Activity activity, final QCL_Session session, final QCL_Server server, final String mediaType,
                                      final boolean isMultiDevice, final ArrayList<QCL_FileItem> fileList, final int playIndex) {
        // A missing activity or session, or an empty or null file list, ends the call before any
        // dialog or thread starts, so later code can index the list safely.
        if (activity == null || session == null || fileList == null || fileList.size() == 0) {
            return;
        }
        final ArrayList<QCL_FileItem> list = new ArrayList<QCL_FileItem>();
        // The start index is clamped into the list's range: with 3 files, a playIndex of 7 becomes
        // 2 and a playIndex of -1 becomes 0.
        int index = Math.max(0, Math.min(playIndex, fileList.size() - 1));
        if (isMultiDevice) {
            list.addAll(fileList);
        } else {
            // In single-item mode the queue holds only the chosen file, so the start index inside
            // the queue is reset to 0.
            list.add(fileList.get(index));
            index = 0;
        }
        final int startIndex = index;
        // The loading dialog covers the network fetch; it is dismissed on the UI thread before any
        // other outcome is handled, including when the activity is finishing.
        CommonResource.showLoadingProgressDialog(activity, false, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ListController.getDmcRenderlist is a network call, so it runs off the UI thread;
                // a null result is handled below the same way as an empty one.
                final ArrayList<QCL_RenderDeviceInfo> devices = ListController.getDmcRenderlist(session, mediaType);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonResource.dismissLoadingProgressDialog();
                        // The fetch can outlast the screen; once the activity is finishing, no
                        // dialog is shown on it.
                        if (activity.isFinishing()) {
                            return;
                        }
                        String title = activity.getString(R.string.streaming_to);
                        if (devices == null || devices.size() == 0) {
                            QBU_DialogManagerV2.showMessageDialog(activity, title, activity.getString(R.string.no_support_device));
                            return;
                        }
                        // names is built in the same order as devices, so the index a tap reports
                        // picks the matching renderer.
                        String[] names = new String[devices.size()];
                        for (int i = 0; i < devices.size(); i++) {
                            names[i] = devices.get(i).getDeviceName();
                        }
                        new AlertDialog.Builder(activity).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                playOnDevice(activity, session, server, mediaType, devices.get(which), list, startIndex);
                            }
                        }).show();
                    }
                });
            }
        }).start();
    }

    /**
     * The output mode of a renderer type: DLNA, AirPlay, else the NAS's Chromecast.
     */
    static int getOutputMode(String deviceType) {
        // The type strings are matched ignoring case; any type string that matches none of the
        // three gives OUTPUTMODE_STREAMING.
        if (deviceType.equalsIgnoreCase("Nas dlna device")) {
            return AudioPlayerService.OUTPUTMODE_DMC_DEVICE_DLNA;
        } else if (deviceType.equalsIgnoreCase("Nas Airplay device")) {
            return AudioPlayerService.OUTPUTMODE_DMC_DEVICE_AIRPLAY;
        } else if (deviceType.equalsIgnoreCase("Nas chromecast device")) {
            return AudioPlayerService.OUTPUTMODE_NAS_CHROMECAST;
        }
        return AudioPlayerService.OUTPUTMODE_STREAMING;
    }

    private static void playOnDevice(Activity activity, QCL_Session session, QCL_Server server, String mediaType,
                                     QCL_RenderDeviceInfo device, ArrayList<QCL_FileItem> list, int startIndex) {
        String deviceType = device.getBaseDeviceType();
        OutputDeviceInfo info = new OutputDeviceInfo(device.getDeviceID(), deviceType);
        // Any mediaType other than "photo" or "video" is treated as audio and opens the audio
        // player.
        int fileType = MediaPlayerDefineValue.FILE_TYPE_AUDIO;
        Class<?> playerClass = AudioPlayerActivity.class;
        if (mediaType.equals("photo")) {
            fileType = MediaPlayerDefineValue.FILE_TYPE_PHOTO;
            playerClass = PhotoPlayerActivity.class;
        } else if (mediaType.equals("video")) {
            fileType = MediaPlayerDefineValue.FILE_TYPE_VIDEO;
            playerClass = VideoPlayerActivity.class;
        }
        DebugLog.log(TAG + "play " + list.size() + " " + mediaType + " on " + device.getDeviceName() + " (" + deviceType + ")");

        // The player is stopped and its list emptied before the output changes; the list is then
        // played on the device from the chosen item.
        final MediaPlayerManager playerManager = MediaPlayerManager.initialize(activity, server, null, mediaType);
        playerManager.stop();
        playerManager.clearNowPlayingList();
        // getInstance is passed a null listener here, so it keeps whatever listener an earlier
        // call registered, and that listener is told a device is connected.
        MultiZoneManager.getInstance(activity, null, server).setOutputDeviceInfo(info);
        // The output mode comes from the renderer's base type through getOutputMode, and the same
        // info object is given both to the manager and to the player.
        playerManager.switchOutputMode(getOutputMode(deviceType), info, fileType);
        // The item at startIndex is passed as the one to start from, so a multi-item queue begins
        // at the file the user picked.
        playerManager.addToNowPlayingList(session, list, list.get(startIndex), true);
        playerManager.runWithService(new Runnable() {
            @Override
            public void run() {
                playerManager.release();
            }
        });

        Intent intent = new Intent(activity, playerClass);
        intent.putExtra("server", server);
        intent.putExtra("session", session);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // dmcviewmode asks the player screen for its device-control view; FLAG_ACTIVITY_SINGLE_TOP
        // reuses a player already on top instead of stacking a second one.
        intent.putExtra("dmcviewmode", true);
        if (fileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
            // For audio, issameaudio is set to false so the player does not treat this queue as
            // the one it was already playing.
            intent.putExtra("issameaudio", false);
        }
        activity.startActivity(intent);
    }
}
