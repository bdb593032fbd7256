/*
 * Stand-in for org.videolan.libvlc.ExternalLibVLC: libvlc is served as an AAR, but only with
 * Android native libraries (libvlc.so for ARM/x86 Android) that cannot load on a JVM, so no VLC
 * engine is present here and the app keeps to android.media.MediaPlayer.
 */
package org.videolan.libvlc;

public class ExternalLibVLC {
    /** True only when the native VLC libraries could be loaded. */
    public static boolean isSupported() {
        try {
            System.loadLibrary("vlc");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
