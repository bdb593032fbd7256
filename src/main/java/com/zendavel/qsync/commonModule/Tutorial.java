/*
 * Tutorial screen with a toolbar whose content is a new TutorialFragment on each
 * getTutorialFragment call.
 */
package com.zendavel.qsync.commonModule;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialWithToolbar;

public class Tutorial extends QBU_TutorialWithToolbar {
    @Override
    protected Fragment getTutorialFragment() {
        return new TutorialFragment();
    }
}
