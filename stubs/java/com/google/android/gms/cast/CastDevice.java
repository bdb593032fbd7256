/*
 * Stand-in for Google Play services' cast device (com.google.android.gms.cast.CastDevice): Play
 * services is not served here and no Cast receiver can be reached. The one device there is comes
 * from the stand-in Cast; the app shows its name and passes it along in its connection callbacks.
 */
package com.google.android.gms.cast;

public class CastDevice {
    private final String mDeviceId;
    private final String mFriendlyName;

    CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
