/*
 * Detail page that only supplies its layout and title resources to AbstractAbouItemActivity.
 */
package com.zendavel.qsync.about;

import com.zendavel.qsync.R;

public class AboutQnapActivity extends AbstractAbouItemActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_about_qnap;
    }

    @Override
    protected int getTitleId() {
        return R.string.aboutQNAP;
    }

}
