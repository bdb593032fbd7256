/*
 * Stand-in for Google Play services' cast device (com.google.android.gms.cast.CastDevice): Play
 * services is not served here and no Cast receiver can be reached. The app only passes the object
 * along in its connection callbacks.
 */
package com.google.android.gms.cast;

public class CastDevice {
}
