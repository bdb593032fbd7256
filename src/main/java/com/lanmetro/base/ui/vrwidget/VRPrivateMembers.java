/*
 * Collects references to non-public fields of a VR widget view and of its UI layer by field name
 * through VRTools reflection. PhotoVRView uses them to hide buttons, reuse the sensors helper and
 * insert content views.
 */
package com.lanmetro.base.ui.vrwidget;

import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.vr.cardboard.UiLayer;
import com.google.vr.sdk.widgets.common.TrackingSensorsHelper;
import com.google.vr.sdk.widgets.common.VrWidgetView;

public class VRPrivateMembers {
    public ImageButton mEnterStereoModeButton = null; //VR Mode
    public ImageButton mEnterFullscreenButton = null; //for "enterFullscreenButton"
    public ImageButton mFullscreenBackButton = null; //for "fullscreenBackButton"
    public ImageButton mInfoButton = null; //for Info Button
    public TrackingSensorsHelper mSensorsHelper = null; //for "sensorsHelper"
    public ViewGroup mInnerWidgetView = null;
    public UiLayer mVRUiLayer = null;
    public ImageButton mSettingsButton = null; //for "settingsButton"
    public ImageButton mBackButton = null; //for "backButton"

    /**
     * Returns null for a null widget; otherwise each field of the result can still be null when
     * its named field is not found, so every use must check it. Because the lookup walks up the
     * class chain, a name may be declared on the widget's class or on any superclass.
     */
    public static VRPrivateMembers getInstance(VrWidgetView widgetView) {
        if (widgetView == null) return null;
        VRPrivateMembers members = new VRPrivateMembers();
        members.mEnterStereoModeButton = (ImageButton) VRTools.getPrivateMemberOfParent(widgetView, "enterStereoModeButton");
        members.mEnterFullscreenButton = (ImageButton) VRTools.getPrivateMemberOfParent(widgetView, "enterFullscreenButton");
        members.mFullscreenBackButton = (ImageButton) VRTools.getPrivateMemberOfParent(widgetView, "fullscreenBackButton");
        members.mInfoButton = (ImageButton) VRTools.getPrivateMemberOfParent(widgetView, "infoButton");
        members.mSensorsHelper = (TrackingSensorsHelper) VRTools.getPrivateMemberOfParent(widgetView, "sensorsHelper");
        members.mInnerWidgetView = (ViewGroup) VRTools.getPrivateMemberOfParent(widgetView, "innerWidgetView");
        members.mVRUiLayer = (UiLayer) VRTools.getPrivateMemberOfParent(widgetView, "vrUiLayer");
        // The settings and back buttons are fields of the UI layer, so they are looked up only
        // when the layer itself was found.
        if(members.mVRUiLayer != null) {
            members.mSettingsButton = (ImageButton) VRTools.getPrivateMemberOfParent(members.mVRUiLayer, "settingsButton");
            members.mBackButton = (ImageButton) VRTools.getPrivateMemberOfParent(members.mVRUiLayer, "backButton");
        }
        return members;
    }
}
