/*
 * Stand-in for the media renderer the NAS drives (its multizone "qrpac" requests): it is not a
 * renderer and plays nothing. The stub NAS offers this one plain DLNA renderer for photos, videos
 * and music; a play request names real files on the NAS, which must exist, and the renderer then
 * counts as playing them. It keeps the play list, the track, the state, the volume and when the
 * track started, and answers the list, play, resume, pause, stop and volume requests from that.
 */
package com.zendavel.qsync.stubnas;

import static com.zendavel.qsync.stubnas.StubNas.obj;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

class StubRenderer {
    static final String DEVICE_ID = "stub-renderer-1";
    static final String DEVICE_NAME = "Stand-in renderer";

    private final List<String> mFiles = new ArrayList<>(); // NAS paths of the play list
    private int mTrack = 0; // 1-based, 0 while nothing was played
    private String mState = "STOP"; // PLAYING, PAUSED or STOP
    private int mVolume = 50;
    private long mPlayedMs = 0, mStartedAt = 0;

    /** One qrpac request; resolve maps a NAS path to its file (or throws the NAS's error reply). */
    synchronized Object request(StubNas.Req r, Function<String, File> resolve) {
        int op = (int) r.longParam("op", -1);
        if (op == 1) {
            return obj("status", "0", "deviceCount", "1", "devices", Arrays.asList(obj("device", obj("deviceName", DEVICE_NAME,
                    "deviceId", DEVICE_ID, "ip", "127.0.0.1", "type", "photo,video,audio", "maxVolume", "100", "mac", "00:00:00:00:00:00",
                    "deviceType", "Nas dlna device", "active", mState.equals("STOP") ? "0" : "1", "playerStatus", playerStatus()))));
        }
        if (!r.param("deviceId").equals(DEVICE_ID)) return obj("status", "0", "response", StubNas.json(obj("status", "-1")));
        switch (op) {
            case 5: case 24:
                if (r.p.containsKey("filecount")) return play(r, resolve);
                if (mTrack == 0) return obj("status", "0"); // resume with nothing to play
                setState("PLAYING");
                return obj("status", "1");
            case 6: setState("STOP"); return obj("status", "1");
            case 7: if (mState.equals("PLAYING")) setState("PAUSED"); return inner();
            case 11: return inner();
            case 15: mVolume = (int) Math.max(0, Math.min(100, r.longParam("volume", mVolume))); return inner();
            default: return obj("status", "0", "response", StubNas.json(obj("status", "-1")));
        }
    }

    private Object play(StubNas.Req r, Function<String, File> resolve) {
        String folder = r.param("path").endsWith("/") ? r.param("path") : r.param("path") + "/";
        List<String> files = new ArrayList<>();
        for (String name : r.all("filename")) {
            if (!resolve.apply(folder + name).isFile()) return obj("status", "5", "title", "");
            files.add(folder + name);
        }
        int track = (int) r.longParam("track", 1);
        if (files.isEmpty() || track < 1 || track > files.size()) return obj("status", "0", "title", "");
        mFiles.clear();
        mFiles.addAll(files);
        mTrack = track;
        mPlayedMs = 0;
        mStartedAt = 0;
        setState("PLAYING");
        System.out.println("stub renderer: plays " + mFiles.get(mTrack - 1) + " (track " + mTrack + " of " + mFiles.size() + ")");
        return obj("status", "1", "title", new File(mFiles.get(mTrack - 1)).getName());
    }

    private void setState(String state) {
        long now = System.currentTimeMillis();
        if (mState.equals("PLAYING")) mPlayedMs += now - mStartedAt;
        if (state.equals("PLAYING")) mStartedAt = now;
        if (state.equals("STOP")) mPlayedMs = 0;
        mState = state;
    }

    private Object playerStatus() {
        long played = mPlayedMs + (mState.equals("PLAYING") ? System.currentTimeMillis() - mStartedAt : 0);
        return obj("playerState", mState, "playMode", "NORMAL", "playlistTitle", mTrack == 0 ? "" : new File(mFiles.get(mTrack - 1)).getName(),
                "appType", "qsync", "trackContent", mTrack == 0 ? "" : mFiles.get(mTrack - 1), "currTrack", String.valueOf(mTrack),
                "totalTracks", String.valueOf(mFiles.size()), "currTime", String.valueOf(played / 1000));
    }

    /** The pause and volume replies carry the renderer's answer as a JSON string. */
    private Object inner() {
        return obj("status", "1", "response", StubNas.json(obj("status", "0", "volume", mVolume, "playerState", mState)));
    }
}
