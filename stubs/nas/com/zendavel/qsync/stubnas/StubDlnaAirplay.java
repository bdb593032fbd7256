/*
 * Stand-in for the renderers a NAS with older firmware (below 4.2.0) drives through its own calls:
 * its DLNA media controller (func=qdmc, XML replies) and its AirPlay service (/airplay/signin.php and
 * /airplay/api.php, JSON replies). They are not renderers and play nothing. The stub NAS offers one
 * plain DLNA renderer, "Stand-in DLNA renderer", and one plain AirPlay receiver, "Stand-in AirPlay
 * receiver". A play names real files on the NAS, which must exist; each renderer then adds them to
 * its play list and counts as playing the one sent. Each keeps its play list, track and state
 * (playing, paused, stopped) and answers from them. The AirPlay web page is one plain page that
 * shows the receiver's state and play list; it has no sign-in.
 */
package com.zendavel.qsync.stubnas;

import static com.zendavel.qsync.stubnas.StubNas.obj;

import com.google.gson.Gson;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

class StubDlnaAirplay {
    static final String DLNA_ID = "stub-dlna-renderer-1";
    static final String DLNA_NAME = "Stand-in DLNA renderer";
    static final String AIRPLAY_ID = "airplayer_00:00:00:00:00:01";
    static final String AIRPLAY_NAME = "Stand-in AirPlay receiver";

    private final List<String> mDlnaFiles = new ArrayList<>(); // NAS paths of the DLNA play list
    private int mDlnaTrack = 0; // 1-based, 0 while nothing was sent
    private String mDlnaState = "STOPPED"; // PLAYING or STOPPED

    private final List<Map<String, Object>> mItems = new ArrayList<>(); // the AirPlay play list, as the app sent it
    private int mItem = -1; // index of the current item, -1 while the list is empty
    private String mState = "stopped"; // playing, paused or stopped
    private long mPlayedMs = 0, mStartedAt = 0;

    /** func=qdmc: op 1 lists the renderer, 20 plays a file, 24 sets the file to play, 22 stops. */
    synchronized String qdmc(StubNas.Req r, Function<String, File> resolve) {
        int op = (int) r.longParam("op", -1);
        if (op == 1) {
            StringBuilder list = new StringBuilder();
            for (String f : mDlnaFiles) list.append("<file>").append(xml(f)).append("</file>");
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><device><deviceId>" + DLNA_ID + "</deviceId><deviceName>" + DLNA_NAME
                    + "</deviceName><state>" + mDlnaState + "</state><track>" + mDlnaTrack + "</track><playlist>" + list + "</playlist></device></root>";
        }
        boolean ok = r.param("uuid").equals(DLNA_ID);
        if (ok && (op == 20 || op == 24)) {
            String file = (r.param("path").endsWith("/") ? r.param("path") : r.param("path") + "/") + r.param("filename");
            ok = !r.param("filename").isEmpty() && resolve.apply(file).isFile();
            if (ok) {
                if (!mDlnaFiles.contains(file)) mDlnaFiles.add(file); // a file sent again is played from its place in the list
                mDlnaTrack = mDlnaFiles.indexOf(file) + 1;
                mDlnaState = op == 20 ? "PLAYING" : "STOPPED";
                System.out.println("stub DLNA renderer: " + (op == 20 ? "plays " : "is set to ") + file + " (track " + mDlnaTrack + " of " + mDlnaFiles.size() + ")");
            }
        } else if (ok && op == 22) {
            mDlnaState = "STOPPED";
        } else {
            ok = false;
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><Status>" + (ok ? "Success" : "Fail") + "</Status></root>";
    }

    /**
     * /airplay/signin.php (cmd sign_in: signIn checks uid and pwd and gives the session or null;
     * cmd sign_out: signOut ends the request's session) and /airplay/api.php (signed in, status 0
     * is success). resolve maps a NAS path to its file.
     */
    synchronized Object airplay(StubNas.Req r, String path, Supplier<StubNas.Session> signIn, Supplier<Boolean> signOut, Function<String, File> resolve) {
        String cmd = r.param("cmd");
        if (path.endsWith("/signin.php")) {
            if (cmd.equals("sign_in")) {
                StubNas.Session s = signIn.get();
                return s == null ? obj("status", 0, "sid", "") : obj("status", 1, "sid", s.sid);
            }
            return obj("status", cmd.equals("sign_out") && signOut.get() ? 1 : 0);
        }
        if (r.session == null) return obj("status", 3, "message", "not signed in");
        if (cmd.equals("list")) {
            return obj("status", 0, "devices", Arrays.asList(obj("device_id", AIRPLAY_ID, "device_name", AIRPLAY_NAME, "mac", "00:00:00:00:00:01",
                    "protovers", "1.0", "model", "AppleTV3,1")));
        }
        if (!r.param("d").equals(AIRPLAY_ID)) return obj("status", 2, "message", "no such device");
        switch (cmd) {
            case "playlist": return addToPlaylist(r, resolve);
            case "playlist_goto":
                if (!r.param("pl_md5").equals(md5())) return obj("status", 4, "message", "the play list changed");
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).get("id").equals(r.param("id"))) {
                        play(i);
                        return obj("status", 0);
                    }
                }
                return obj("status", 5, "message", "no such item");
            case "pause": if (mState.equals("playing")) setState("paused"); return obj("status", 0);
            case "resume": if (mState.equals("paused")) setState("playing"); return obj("status", 0);
            case "stop": setState("stopped"); return obj("status", 0);
            case "status": {
                long played = mPlayedMs + (mState.equals("playing") ? System.currentTimeMillis() - mStartedAt : 0);
                String id = mItem < 0 ? "" : (String) mItems.get(mItem).get("id");
                return obj("status", 0, "message", "", "state", mState, "playitem_id", id, "current_item", id, "pl_md5", md5(),
                        "duration", mItem < 0 ? "0" : String.valueOf(mItems.get(mItem).get("dur")), "position", String.valueOf(played / 1000));
            }
            case "playlist_status":
                return obj("status", 0, "message", "", "pl_md5", md5(), "current_item", mItem < 0 ? "" : mItems.get(mItem).get("id"), "items", mItems);
            default: return obj("status", -1, "message", "unsupported cmd " + cmd);
        }
    }

    /** The AirPlay web page (/airplay/web/pc/login.pc.php): a plain page naming the receiver, its state and play list. */
    synchronized String webPage() {
        StringBuilder list = new StringBuilder();
        for (Map<String, Object> item : mItems) list.append("<li>").append(xml(String.valueOf(item.get("path")))).append("</li>");
        return "<!DOCTYPE html><html><head><title>AirPlay</title></head><body><h1>" + AIRPLAY_NAME + "</h1><p>" + mState + "</p><ol>" + list + "</ol></body></html>";
    }

    /** POST body: [{id, type, dur, meta {name, ext}, url}]; each url names a file on the NAS (source_path, source_file). */
    private Object addToPlaylist(StubNas.Req r, Function<String, File> resolve) {
        List<Map<String, Object>> items = new ArrayList<>();
        try {
            for (Object o : new Gson().fromJson(r.body, List.class)) {
                Map<?, ?> in = (Map<?, ?>) o;
                Map<String, String> query = new LinkedHashMap<>();
                for (String kv : new URI(String.valueOf(in.get("url"))).getRawQuery().split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
                String folder = query.getOrDefault("source_path", "");
                String file = (folder.endsWith("/") ? folder : folder + "/") + query.getOrDefault("source_file", "");
                if (!query.containsKey("source_file") || !resolve.apply(file).isFile()) return obj("status", 5, "message", "no such file");
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", String.valueOf(in.get("id")));
                item.put("type", String.valueOf(in.get("type")));
                item.put("dur", in.get("dur") instanceof Number ? ((Number) in.get("dur")).intValue() : 0);
                item.put("meta", in.get("meta"));
                item.put("url", in.get("url"));
                item.put("path", file);
                items.add(item);
            }
        } catch (StubNas.Reply e) {
            throw e;
        } catch (Exception e) {
            return obj("status", 6, "message", "bad play list: " + e);
        }
        if (items.isEmpty()) return obj("status", 6, "message", "empty play list");
        mItems.addAll(items);
        int start = mItems.size() - items.size();
        for (int i = start; i < mItems.size(); i++) {
            if (mItems.get(i).get("id").equals(r.param("play_item"))) start = i;
        }
        if (!r.param("play_item").isEmpty() || mItem < 0) play(start); // keep_playing: the list already playing is kept
        return obj("status", 0, "pl_md5", md5());
    }

    private void play(int index) {
        mItem = index;
        setState("playing");
        mPlayedMs = 0;
        System.out.println("stub AirPlay receiver: plays " + mItems.get(mItem).get("path") + " (item " + (mItem + 1) + " of " + mItems.size() + ")");
    }

    private void setState(String state) {
        long now = System.currentTimeMillis();
        if (mState.equals("playing")) mPlayedMs += now - mStartedAt;
        if (state.equals("playing")) mStartedAt = now;
        if (state.equals("stopped")) mPlayedMs = 0;
        mState = state;
    }

    /** The play list's fingerprint: MD5 of its item ids. */
    private String md5() {
        StringBuilder ids = new StringBuilder();
        for (Map<String, Object> item : mItems) ids.append(item.get("id")).append(',');
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(ids.toString().getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
