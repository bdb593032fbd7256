/*
 * Hosts the tutorial fragment in a bare main container (layout 0) and leaves back handling to the
 * fragment and default behaviour.
 */
package com.lanmetro.base.ui.activity.tutorial;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Toolbar activity showing getTutorialFragment(); the up button closes it.
 */
public abstract class QBU_TutorialWithToolbar extends QBU_Toolbar
{
    protected abstract Fragment getTutorialFragment();

    @Override
    protected int getIdMainContentLayout()
    {
        return 0;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already shown, and replacing it would restart at page one.
        if (savedInstanceState == null)
        {
            replaceFragmentToMainContainer(getTutorialFragment());
        }
        return true;
    }

    @Override
    protected boolean processBackPressed()
    {
        return false;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Closes without marking the tutorial seen, so it shows again next launch.
        finish();
        return true;
    }
}
