/*
 * Checks the quality choices the video player builds for a file, and how it treats seeking in a
 * transcoded stream depending on the firmware in the session. The first test builds a resolution
 * table for a 480-pixel-high video served by the NAS and turns it into labels. It then reads the
 * shared process map that the same call fills, and shows that a device path yields only the
 * original. The second test shows needSeekCallback and isLockSeekMode giving opposite answers for
 * one transcoded VideoInfo on firmware 4.2.0 and 4.0.3.
 */
package com.zendavel.qsync.mediaplayer.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The quality choice of the video player: a NAS video is offered transcoded up to its own
 * height and as the original (last); a stream transcoded on the fly seeks through the host on new
 * firmware and is locked on old firmware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoPlayBackUtilTest {

    /**
     * Builds a session in which only the firmware string changes between calls; every other
     * argument is fixed.
     */
    private static QCL_Session session(String firmware) {
        return new QCL_Session("nas", "127.0.0.1", "admin", "pw", true, "sid", "8080", "0", firmware, "");
    }

    @Test
    public void qualityTableFollowsTheVideoHeightAndEndsWithTheOriginal() {
        QCL_FileItem video = new QCL_FileItem();
        video.setName("movie.mp4");
        video.setPath("http://127.0.0.1:8080/cgi-bin/filemanager/utilRequest.cgi?func=download&source_path=/Movies&source_file=movie.mp4");
        video.setHeight(480);

        String[] qualities = VideoPlayBackUtil.convertToQualityList(
                VideoPlayBackUtil.getVideoResolutionTable(null, session("4.3.0"), "1", "/Movies", video, null));

        assertArrayEquals(new String[]{"240p", "360p", "480p", "Original"}, qualities);
        // The process map is read after the table call: entry 2, the 480p row, holds resolution 3,
        // and entry 3, Original, holds 0.
        assertEquals(3, VideoPlayBackUtil.getVideoPlaybackProcessMap().get(2).getVideoInfo().getResolution());
        assertEquals(0, VideoPlayBackUtil.getVideoPlaybackProcessMap().get(3).getVideoInfo().getResolution());
        // A VideoInfo with resolution 2 selects index 1 (360p), and resolution 5 gives index 3,
        // the Original row.
        assertEquals(1, VideoPlayBackUtil.getSelectResolutionIndex(new VideoInfo(2, true), qualities));
        assertEquals(3, VideoPlayBackUtil.getSelectResolutionIndex(new VideoInfo(5, true), qualities));

        // The same item with a device path instead of a NAS download URL is offered only Original.
        video.setPath("/sdcard/Download/movie.mp4");
        assertArrayEquals(new String[]{"Original"}, VideoPlayBackUtil.convertToQualityList(
                VideoPlayBackUtil.getVideoResolutionTable(null, session("4.3.0"), "1", "", video, null)));
    }

    @Test
    public void transcodedStreamSeeksThroughTheHostOnNewFirmwareAndIsLockedOnOld() {
        VideoInfo transcoded = new VideoInfo(3, true);
        // The same transcoded info gets opposite answers by firmware: on 4.2.0 seeking uses the
        // callback and is not locked, on 4.0.3 seeking is locked.
        assertTrue(VideoPlayBackUtil.needSeekCallback(transcoded, session("4.2.0")));
        assertFalse(VideoPlayBackUtil.isLockSeekMode(transcoded, session("4.2.0")));
        assertFalse(VideoPlayBackUtil.needSeekCallback(transcoded, session("4.0.3")));
        assertTrue(VideoPlayBackUtil.isLockSeekMode(transcoded, session("4.0.3")));
        // A VideoInfo that is not transcoded is not locked, even on 4.0.3.
        assertFalse(VideoPlayBackUtil.isLockSeekMode(new VideoInfo(0, false), session("4.0.3")));
    }
}
