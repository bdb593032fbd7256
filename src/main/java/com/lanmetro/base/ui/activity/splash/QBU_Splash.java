/*
 * Shows a full-screen splash with a background image chosen by screen orientation, waits
 * m_nTimeout milliseconds, then runs a hook and moves to the next screen. Full screen is set in
 * preLoadLayout; initControl picks the image and posts mainRunnable on m_Handler;
 * onConfigurationChanged picks the image again; onDestroy removes the pending runnable. When
 * mainTask allows it, mainRunnable may first show a non-cancelable dialog about diagnostic
 * logging, and every button of that dialog ends in gotoNextPage. Subclasses supply the next-page
 * intent and both image resource ids.
 */
package com.lanmetro.base.ui.activity.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.base.QBU_Base;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.debugtools.LogReporter;

public abstract class QBU_Splash extends QBU_Base
{
    protected LinearLayout m_llSplash;
    /**
     * Delay in milliseconds before mainRunnable runs; it is read only when initControl posts the
     * runnable, so setTimeout must be called before that to have any effect.
     */
    protected int m_nTimeout = 2000;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so
     * mainRunnable and its dialogs run on the UI thread.
     */
    protected android.os.Handler m_Handler = new Handler();
    /**
     * Display size in pixels, reused as a buffer and refilled at startup and on each configuration
     * change.
     */
    protected android.graphics.Point m_pointDisplaySize = new android.graphics.Point();

    @Override
    protected int getIdContentLayout()
    {
        return R.layout.qbu_activity_splash;
    }

    @Override
    protected boolean preLoadLayout()
    {
        try
        {
            Window window = getWindow();

            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e)
        {
            return false;
        }
        return true;
    }

    @Override
    protected boolean initControl()
    {
        if (!super.initControl())
        {
            return false;
        }
        try
        {
            // A launcher MAIN/LAUNCHER intent arriving when this activity is not the task root
            // means the app's task already exists, so this extra splash instance finishes instead
            // of stacking over it.
            if (!isTaskRoot())
            {
                Intent intent = getIntent();
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && action != null
                        && action.equals(Intent.ACTION_MAIN))
                {
                    finish();
                }
            }

            if (null != mActionBar)
            {
                mActionBar.hide();
            }

            m_llSplash = (LinearLayout) findViewById(R.id.qbu_ll_Splash);

            getWindowManager().getDefaultDisplay().getSize(m_pointDisplaySize);

            if (m_llSplash != null)
            {
                // Width greater than height selects landscape; a square display such as 1080x1080
                // falls to the portrait image.
                int idResImg = m_pointDisplaySize.x > m_pointDisplaySize.y ? getIDimgLandscapeSplash() : getIDimgProtraitSplash();

                m_llSplash.setBackgroundResource(idResImg);
            }

            // One-shot post; because onDestroy removes it, a splash closed before the delay ends
            // does not navigate afterwards.
            m_Handler.postDelayed(mainRunnable, m_nTimeout);

            return true;
        } catch (Exception e)
        {
            DebugToast.show(getApplication(), "Something error happens !", Toast.LENGTH_LONG);
            e.printStackTrace();
            finish();
        }
        return false;
    }

    /**
     * Tries three cases in order: logging enabled offers to disable it, otherwise an existing log
     * file offers to delete it, otherwise it goes straight to the next page. If mainTask returns
     * false nothing further happens here, and the splash stays open.
     */
    protected Runnable mainRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (mainTask())
                {
                    // The filter string from resources is what LogReporter uses to decide whether
                    // diagnostic logging counts as enabled.
                    String strDebugLogFilter = getApplicationContext().getString(R.string.DEBUG_LOG_FILTER);

                    if (LogReporter.isLogReorterEnabled(getApplicationContext(), strDebugLogFilter))
                    {
                        AlertDialog.Builder debugLogDialog = new AlertDialog.Builder(QBU_Splash.this, R.style.qbu_AlertDialogStyle);
                        debugLogDialog.setTitle(getString(R.string.qbu_diagnostic_logging));
                        debugLogDialog.setMessage(getString(R.string.qbu_message_diagnostic));

                        debugLogDialog.setPositiveButton(getString(R.string.qbu_disable), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                LogReporter.setLogReorter(QBU_Splash.this, false);
                                gotoNextPage();
                            }
                        });

                        debugLogDialog.setNegativeButton(getString(R.string.qbu_no_thanks), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                gotoNextPage();
                            }
                        });

                        // Not cancelable, so back or an outside tap cannot dismiss the dialog
                        // without choosing a button, and both buttons navigate.
                        debugLogDialog.setCancelable(false);

                        debugLogDialog.show();

                    } else if (LogReporter.isExistLoggerFile(getApplicationContext()))
                    {
                        AlertDialog.Builder cleanLoggerDialog = new AlertDialog.Builder(QBU_Splash.this, R.style.qbu_AlertDialogStyle);
                        cleanLoggerDialog.setTitle(getString(R.string.qbu_diagnostic_logging));
                        cleanLoggerDialog.setMessage(getString(R.string.qbu_message_clean_logger));

                        cleanLoggerDialog.setPositiveButton(getString(R.string.qbu_ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                LogReporter.cleanLoggerFile(QBU_Splash.this);
                                gotoNextPage();
                            }
                        });

                        cleanLoggerDialog.setNegativeButton(getString(R.string.qbu_no_thanks), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                gotoNextPage();
                            }
                        });

                        cleanLoggerDialog.setCancelable(false);

                        cleanLoggerDialog.show();
                    } else
                    {
                        gotoNextPage();
                    }
                }
            } catch (Exception e)
            {
                DebugToast.show(getApplication(), "Something error happens !", Toast.LENGTH_LONG);
                e.printStackTrace();
            }
        }
    };

    /**
     * Hook run on the UI thread after the delay; returning true lets the splash continue to the
     * dialogs and the next page.
     */
    protected boolean mainTask()
    {
        return true;
    }

    /**
     * A null intent still finishes the splash, just without starting another screen.
     */
    protected void gotoNextPage()
    {
        Intent intent = getNextPageIntent();
        if (intent != null)
        {
            startActivity(intent);
        }
        finish();
    }

    protected abstract Intent getNextPageIntent();

    protected abstract int getIDimgLandscapeSplash();

    protected abstract int getIDimgProtraitSplash();

    public int getTimeout()
    {
        return m_nTimeout;
    }

    public void setTimeout(int nTimeout)
    {
        this.m_nTimeout = nTimeout;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops a still-pending mainRunnable so a destroyed splash does not start the next page.
        m_Handler.removeCallbacks(mainRunnable);
        if (m_llSplash != null)
        {
            m_llSplash = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Android calls this only when the activity handles the change itself; rotation swaps
        // width and height, so the image is chosen again.
        getWindowManager().getDefaultDisplay().getSize(m_pointDisplaySize);
        try
        {
            if (m_llSplash != null)
            {
                int idResImg = m_pointDisplaySize.x > m_pointDisplaySize.y ? getIDimgLandscapeSplash() : getIDimgProtraitSplash();

                m_llSplash.setBackgroundResource(idResImg);
            }
        } catch (Exception e)
        {
            DebugToast.show(getApplication(), "Something error happens !", Toast.LENGTH_LONG);
            e.printStackTrace();
            finish();
        }
    }
}
