/*
 * Stand-in for Google Play services' Cast discovery and connection (the media router's cast
 * routes and com.google.android.gms.cast.Cast's application launch): there is no network and no
 * Cast receiver here. It offers one plain device; launching the receiver application on it always
 * works and gives a RemoteMediaPlayer that only logs what it is asked to play.
 */
package com.google.android.gms.cast;

import java.util.Collections;
import java.util.List;

public class Cast {
    private static final CastDevice DEVICE = new CastDevice("stand-in-cast-1", "Stand-in Cast device");

    /** The cast devices found on the network: always the one stand-in device. */
    public static List<CastDevice> getDevices() {
        return Collections.singletonList(DEVICE);
    }

    /** Launches the receiver application applicationId on device and returns its media player. */
    public static RemoteMediaPlayer launchApplication(CastDevice device, String applicationId) {
        return new RemoteMediaPlayer(device);
    }
}
