/*
 * Stand-in for the Google VR SDK's widget base (com.google.vr.sdk.widgets.common.VrWidgetView): the
 * VR SDK is not served here (its AARs carry native gvr libraries), so nothing is rendered. It keeps
 * the display mode and the private members vrwidget reads by reflection (sensorsHelper,
 * innerWidgetView, vrUiLayer, the buttons).
 */
package com.google.vr.sdk.widgets.common;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.vr.cardboard.UiLayer;

public class VrWidgetView extends FrameLayout {
    public static final int DISPLAY_MODE_EMBEDDED = 1;

    private TrackingSensorsHelper sensorsHelper;
    private FrameLayout innerWidgetView;
    private UiLayer vrUiLayer;
    private ImageButton enterStereoModeButton;
    private ImageButton enterFullscreenButton;
    private ImageButton fullscreenBackButton;
    private ImageButton infoButton;
    private int mDisplayMode = DISPLAY_MODE_EMBEDDED;

    public VrWidgetView(Context context) {
        super(context);
        sensorsHelper = new TrackingSensorsHelper(context.getPackageManager());
        innerWidgetView = new FrameLayout(context);
        addView(innerWidgetView);
        vrUiLayer = new UiLayer(context);
        enterStereoModeButton = new ImageButton(context);
        enterFullscreenButton = new ImageButton(context);
        fullscreenBackButton = new ImageButton(context);
        infoButton = new ImageButton(context);
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    public void setDisplayMode(int mode) {
        if (mDisplayMode == mode) {
            return;
        }
        mDisplayMode = mode;
        onDisplayModeChanged(mode);
    }

    protected void onDisplayModeChanged(int mode) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
        infoButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
        enterFullscreenButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
        enterStereoModeButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }

    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void shutdown() {
        removeAllViews();
    }
}
