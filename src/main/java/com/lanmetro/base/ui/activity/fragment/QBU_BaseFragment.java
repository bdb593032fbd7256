package com.lanmetro.base.ui.activity.fragment;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

/**
 * Fragment base: the view is inflated from getIdFragmentContentLayout() and handed to init();
 * deinit() runs when the view goes away. The option-menu callbacks go to the doXxx hooks when
 * hasFragmentOptionsMenu() is true, and a top-level fragment puts its title and subtitle into the
 * host's action bar when it resumes and when the host's back stack changes (QBU_Toolbar).
 */
public abstract class QBU_BaseFragment extends Fragment
{
    protected abstract int getIdFragmentContentLayout();

    /**
     * Called with the inflated root view; false is only logged.
     */
    protected abstract boolean init(ViewGroup rootView);

    protected void deinit()
    {
    }

    /**
     * Returns true when the fragment handled the back key itself.
     */
    public boolean processBackPressed()
    {
        return false;
    }

    /**
     * Action bar title while this fragment is shown; null leaves the title as it is.
     */
    public String getActionBarTitleString()
    {
        return null;
    }

    public String getActionBarSubtitleString()
    {
        return null;
    }

    protected boolean hasFragmentOptionsMenu()
    {
        return false;
    }

    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    }

    protected void doPrepareOptionsMenu(Menu menu)
    {
    }

    protected boolean doOptionsItemSelected(MenuItem item)
    {
        return false;
    }

    protected void doConfigurationChanged(Configuration newConfig)
    {
    }

    // File list hooks; the file list fragments override them.
    public void onFileItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }

    public boolean onFileItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        return false;
    }

    public void onFileInfoClick(boolean isDir, int position, QCL_FileItem fileItem, Drawable drawable, QCL_Server server, QCL_Session session)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(hasFragmentOptionsMenu());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = null;
        int idLayout = getIdFragmentContentLayout();
        if (idLayout != 0)
        {
            rootView = (ViewGroup) inflater.inflate(idLayout, container, false);
        } else
        {
            rootView = new FrameLayout(inflater.getContext());
        }
        if (!init(rootView))
        {
            DebugLog.log(getClass().getSimpleName() + " init failed");
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateActionBarTitle();
    }

    @Override
    public void onDestroyView()
    {
        deinit();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (hasFragmentOptionsMenu())
        {
            doCreateOptionsMenu(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        if (hasFragmentOptionsMenu())
        {
            doPrepareOptionsMenu(menu);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (hasFragmentOptionsMenu() && doOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        doConfigurationChanged(newConfig);
    }

    public void updateActionBarTitle()
    {
        // Pages nested in another fragment (a view pager) leave the title to their parent.
        if (getParentFragment() != null || !(getActivity() instanceof AppCompatActivity))
        {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null)
        {
            return;
        }
        String title = getActionBarTitleString();
        if (title != null)
        {
            actionBar.setTitle(title);
        }
        String subtitle = getActionBarSubtitleString();
        if (subtitle != null)
        {
            actionBar.setSubtitle(subtitle);
        }
    }
}
