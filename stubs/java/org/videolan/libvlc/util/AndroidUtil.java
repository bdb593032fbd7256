/*
 * Stand-in for org.videolan.libvlc.util.AndroidUtil: libvlc is served as an AAR, but only with
 * Android native libraries that cannot load on a JVM, so its Java helpers are not on the class
 * path. The platform-level flag is read from the running Android version.
 */
package org.videolan.libvlc.util;

import android.os.Build;

public class AndroidUtil {
    public static final boolean isMarshMallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
}
