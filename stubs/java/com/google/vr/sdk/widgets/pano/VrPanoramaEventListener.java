/*
 * Stand-in for the Google VR SDK's panorama listener (com.google.vr.sdk.widgets.pano.VrPanoramaEventListener):
 * the VR SDK is not served here. Callbacks do nothing unless overridden.
 */
package com.google.vr.sdk.widgets.pano;

public class VrPanoramaEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onClick() {
    }

    public void onDisplayModeChanged(int newDisplayMode) {
    }
}
