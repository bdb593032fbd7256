package com.lanmetro.base.ui.activity.startupwizard.region;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.startupwizard.QBU_StartupWizardActivity;

/**
 * The wizard with the region page only. Opened without STARTUP_IS_INIT it is the settings entry,
 * which always shows the page.
 */
public class QBU_RegionSettingActivity extends QBU_StartupWizardActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (getIntent() != null && !getIntent().hasExtra(STARTUP_IS_INIT))
        {
            getIntent().putExtra(STARTUP_IS_INIT, false);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean supportPrivacy()
    {
        return false;
    }

    @Override
    protected boolean supportRegion()
    {
        return true;
    }

    @Override
    protected Fragment getPrivacyFragment()
    {
        return null;
    }
}
