/*
 * Stand-in for the Google VR SDK's video listener (com.google.vr.sdk.widgets.video.VrVideoEventListener):
 * the VR SDK is not served here. Callbacks do nothing unless overridden.
 */
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onClick() {
    }

    public void onDisplayModeChanged(int newDisplayMode) {
    }

    public void onNewFrame() {
    }

    public void onCompletion() {
    }
}
