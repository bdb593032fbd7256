package com.zendavel.qsync.nasfilelist;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.commonModule.CommonDrawerActivity;

/**
 * Host of the advanced search page (AdvancedSearchFragment) as a screen of its own. Its file lists take their grid column
 * count from getGridViewNumColumns, as in DownloadFolderActivity.
 */
public class AdvancedSearchActivity extends CommonDrawerActivity {

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        setActionBarTitle(R.string.appui_advanced_search);
        replaceFragmentToMainContainer(new AdvancedSearchFragment());
        return true;
    }

    /**
     * In portrait one style gives the column count; in landscape the style depends on
     * SystemConfig.PIN_THE_LEFT_PANEL. If the attribute is absent, the count is 4.
     */
    public int getGridViewNumColumns() {
        TypedArray typedArray;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            typedArray = obtainStyledAttributes(R.style.DownloadFileListGridItemNumColumns, new int[]{android.R.attr.numColumns});
        } else {
            typedArray = obtainStyledAttributes(SystemConfig.PIN_THE_LEFT_PANEL ? R.style.DownloadFileListGridItemNumColumns_Landscape_PinLeftDrawer
                    : R.style.DownloadFileListGridItemNumColumns_Landscape_LeftDrawerClose, new int[]{android.R.attr.numColumns});
        }
        int numColumns = typedArray.getInt(0, 4);
        typedArray.recycle();
        return numColumns;
    }

    @Override
    protected String getCurrentServerUniqueID() {
        return SelServer != null ? SelServer.getUniqueID() : null;
    }

    @Override
    protected int getIdMainContentLayout() {
        return 0;
    }

    @Override
    protected boolean enableSlideMenuManualControl() {
        return true;
    }
}
