package com.lanmetro.base.ui.activity.base;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.debugtools.DebugLog;

/**
 * Plain activity base: onCreate runs preLoadLayout() (before any content is set), sets the layout
 * from getIdContentLayout() and then runs initControl(). A failing initControl() closes the
 * activity.
 */
public abstract class QBU_Base extends AppCompatActivity
{
    protected ActionBar mActionBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!preLoadLayout())
        {
            DebugLog.log("QBU_Base preLoadLayout failed");
        }

        int idLayout = getIdContentLayout();
        if (idLayout != 0)
        {
            setContentView(idLayout);
        }
        mActionBar = getSupportActionBar();

        if (!initControl())
        {
            DebugLog.log("QBU_Base initControl failed");
            finish();
        }
    }

    /**
     * Layout set as the content view; 0 sets none.
     */
    protected abstract int getIdContentLayout();

    /**
     * Runs before the content view is set (window flags, features).
     */
    protected boolean preLoadLayout()
    {
        return true;
    }

    /**
     * Runs after the content view is set; false closes the activity.
     */
    protected boolean initControl()
    {
        return true;
    }
}
