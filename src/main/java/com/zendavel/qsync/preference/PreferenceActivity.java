package com.zendavel.qsync.preference;

import android.os.Bundle;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;

/**
 * Hosts PreferenceFragment (sync conflict policy and central control) for the "server" extra.
 */
public class PreferenceActivity extends CommonActionBarActivity {

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        replaceFragmentToMainContainer(new PreferenceFragment());
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.preferences);
        return true;
    }
}
