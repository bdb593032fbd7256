/*
 * A single process() action, implemented by VideoPlaybackProcess to build a stream URL and start
 * playback.
 */
package com.zendavel.qsync.common.videoplaybackprocess;

public interface VideoProcessInterface {
    public void process();
}
