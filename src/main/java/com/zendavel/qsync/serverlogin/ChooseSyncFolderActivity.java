/*
 * Puts ChooseSyncFolderFragment into the main container under an action bar that has up navigation
 * and is titled for managing paired folders.
 */
package com.zendavel.qsync.serverlogin;

import android.os.Bundle;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;

/**
 * Hosts ChooseSyncFolderFragment (manage paired folders) for the "server" extra.
 */
public class ChooseSyncFolderActivity extends CommonActionBarActivity {

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        replaceFragmentToMainContainer(new ChooseSyncFolderFragment());
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.manage_paired_folders);
        return true;
    }
}
