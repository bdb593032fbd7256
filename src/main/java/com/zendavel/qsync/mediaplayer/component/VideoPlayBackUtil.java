package com.zendavel.qsync.mediaplayer.component;

import android.app.Activity;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.common.videoplaybackprocess.VideoPlaybackProcess;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The qualities a video can be played in, for the quality choice of the players. Each entry of
 * the table has a VideoPlaybackProcess in the process map under the same index, which builds
 * the stream URL of that quality. The original file is always the last entry.
 */
public class VideoPlayBackUtil {
    private static final String TAG = "[VideoPlayBackUtil]---";

    /**
     * Resolutions 1 to 5 of VideoInfo and their heights.
     */
    private static final int[] RESOLUTION_HEIGHTS = {240, 360, 480, 720, 1080};

    /**
     * Firmware from which the NAS seeks a real-time transcoded stream by the ss parameter (the
     * same version VideoPlaybackProcess picks the size parameter by).
     */
    private static final String SEEK_FIRMWARE_VERSION = "4.1.1";

    private static final HashMap<Integer, VideoPlaybackProcess> sVideoPlaybackProcessMap = new HashMap<Integer, VideoPlaybackProcess>();

    /**
     * Builds the quality names of the item and fills the process map. A NAS video (with a session)
     * is offered transcoded on the fly in every size up to its own height (all sizes when the height
     * is unknown); a local video only as it is.
     */
    public static synchronized ArrayList getVideoResolutionTable(Activity activity, QCL_Session session, String isAdmin, String currentFolderPath,
                                                                 QCL_FileItem fileItem, VideoInfo videoInfo) {
        ArrayList<String> table = new ArrayList<String>();
        sVideoPlaybackProcessMap.clear();
        if (fileItem == null) {
            return table;
        }
        boolean nasVideo = session != null && !CommonResource.isLocalFile(fileItem.getPath());
        if (nasVideo) {
            int height = fileItem.getHeight();
            for (int i = 0; i < RESOLUTION_HEIGHTS.length; i++) {
                if (height > 0 && RESOLUTION_HEIGHTS[i] > height) {
                    break;
                }
                sVideoPlaybackProcessMap.put(table.size(), new VideoPlaybackProcess(activity, session, fileItem, new VideoInfo(i + 1, true)));
                table.add(RESOLUTION_HEIGHTS[i] + "p");
            }
        }
        String original = (activity != null) ? activity.getString(R.string.str_rule_video_quality_original) : "Original";
        sVideoPlaybackProcessMap.put(table.size(), new VideoPlaybackProcess(activity, session, fileItem, new VideoInfo(0, false)));
        table.add(original);
        DebugLog.log(TAG + "getVideoResolutionTable " + fileItem.getName() + ": " + table);
        return table;
    }

    public static String[] convertToQualityList(ArrayList choiceList) {
        String[] qualityList = new String[choiceList.size()];
        for (int i = 0; i < choiceList.size(); i++) {
            qualityList[i] = String.valueOf(choiceList.get(i));
        }
        return qualityList;
    }

    /**
     * Index of the quality the VideoInfo plays; the original (last entry) when it is not offered.
     */
    public static int getSelectResolutionIndex(VideoInfo videoInfo, String[] qualityList) {
        if (qualityList == null || qualityList.length == 0) {
            return 0;
        }
        int last = qualityList.length - 1;
        if (videoInfo == null || videoInfo.getResolution() < 1 || videoInfo.getResolution() > RESOLUTION_HEIGHTS.length) {
            return last;
        }
        String name = RESOLUTION_HEIGHTS[videoInfo.getResolution() - 1] + "p";
        for (int i = 0; i < qualityList.length; i++) {
            if (name.equals(qualityList[i])) {
                return i;
            }
        }
        return last;
    }

    /**
     * Index (into the last quality table) to VideoPlaybackProcess.
     */
    public static HashMap<Integer, VideoPlaybackProcess> getVideoPlaybackProcessMap() {
        return sVideoPlaybackProcessMap;
    }

    /**
     * A stream transcoded on the fly has no seekable length: on firmware that takes a start time
     * the player seeks by asking the stream again from there (the host handles the seek).
     */
    public static boolean needSeekCallback(VideoInfo videoInfo, QCL_Session session) {
        if (videoInfo == null || session == null || !videoInfo.isRealTimeTranscode()) {
            return false;
        }
        return QCL_FirmwareParserUtil.compareNASFWversion(SEEK_FIRMWARE_VERSION, session.getFirmwareVersion()) >= 0;
    }

    /**
     * On older firmware a stream transcoded on the fly cannot be seeked at all.
     */
    public static boolean isLockSeekMode(VideoInfo videoInfo, QCL_Session session) {
        if (videoInfo == null || !videoInfo.isRealTimeTranscode()) {
            return false;
        }
        return !needSeekCallback(videoInfo, session);
    }
}
