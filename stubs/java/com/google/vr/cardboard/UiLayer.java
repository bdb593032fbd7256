/*
 * Stand-in for the Google VR SDK's Cardboard UI layer (com.google.vr.cardboard.UiLayer): the VR
 * SDK is not served here (its AARs carry native gvr libraries). Holds the layer's settings and back
 * buttons, which vrwidget reads by reflection.
 */
package com.google.vr.cardboard;

import android.content.Context;
import android.widget.ImageButton;

public class UiLayer {
    private ImageButton settingsButton;
    private ImageButton backButton;

    public UiLayer(Context context) {
        settingsButton = new ImageButton(context);
        backButton = new ImageButton(context);
    }
}
