/*
 * Hosts GlobalSettingsFragment as the settings screen and passes activity results on to it.
 */
package com.zendavel.qsync.globalsettings;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

public class GlobalSettingsActivity extends CommonActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        // Puts the settings fragment into the container that getIdMainContainerView names, then
        // turns on the up button and sets the settings title.
        replaceFragmentToMainContainer(new GlobalSettingsFragment());
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.settings);

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a visible fragment that is a QBU_BaseFragment gets the result; other fragments get
        // nothing from here.
        Fragment fragment = getVisibleFragmentFromMainContainer();

        if (fragment instanceof QBU_BaseFragment) {
            ((QBU_BaseFragment) fragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.fragment_container;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_global_settings;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
