/*
 * Detail page that only supplies its layout and title resources to AbstractAbouItemActivity.
 */
package com.zendavel.qsync.about;

import com.zendavel.qsync.R;

public class DisclaimerActivity extends AbstractAbouItemActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_about_disclaimer;
    }

    @Override
    protected int getTitleId() {
        return R.string.str_disclaimer;
    }

}
