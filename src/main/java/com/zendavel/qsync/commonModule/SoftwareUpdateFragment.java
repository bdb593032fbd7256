/*
 * Software update fragment that keeps the base initialization unchanged and reports an empty
 * application name.
 */
package com.zendavel.qsync.commonModule;

import android.view.ViewGroup;

import com.lanmetro.base.wrapper.softwareupdate.QBW_SoftwareUpdateFragment;

public class SoftwareUpdateFragment extends QBW_SoftwareUpdateFragment {
    @Override
    protected boolean init(ViewGroup contentView) {
        return super.init(contentView);
    }

    @Override
    protected String getApplicationName() {
        return "";
    }
}
