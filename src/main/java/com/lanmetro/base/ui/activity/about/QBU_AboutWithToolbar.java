/*
 * Hosts the subclass's About fragment in the main container of a toolbar activity, with the up
 * arrow enabled and set to close the activity.
 */
package com.lanmetro.base.ui.activity.about;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * Toolbar activity showing getAboutFragment(); the up button closes it.
 */
public abstract class QBU_AboutWithToolbar extends QBU_Toolbar
{
    protected abstract Fragment getAboutFragment();

    @Override
    protected int getIdMainContentLayout()
    {
        return 0;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        setActionBarDisplayHomeAsUpEnabled(true);
        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment already there and adding it again would stack a second copy.
        if (savedInstanceState == null)
        {
            replaceFragmentToMainContainer(getAboutFragment());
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
        finish();
        return true;
    }
}
