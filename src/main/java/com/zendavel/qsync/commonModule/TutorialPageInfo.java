package com.zendavel.qsync.commonModule;

import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialPageInfo;

/**
 * One page of the app's tutorial (TutorialFragment): title, picture and detail text, as resource ids.
 */
public class TutorialPageInfo extends QBU_TutorialPageInfo {

    public TutorialPageInfo(int titleResId, int imageResId, int detailResId) {
        super(titleResId, imageResId, detailResId);
    }
}
