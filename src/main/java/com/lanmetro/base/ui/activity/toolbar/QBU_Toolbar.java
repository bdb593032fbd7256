package com.lanmetro.base.ui.activity.toolbar;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicRequestAllPermissionResult;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity with the app's action bar (mActionBar). onCreate sets getIdMainContentLayout() as the
 * content (or a bare container when it is 0) and then calls initMainFrameControl(). Fragments go
 * into the view getIdMainContainerView(). Back is offered first to the activity
 * (processBackPressed), then to the QBU_BaseFragment shown in the main container.
 */
public abstract class QBU_Toolbar extends AppCompatActivity
{
    protected ActionBar mActionBar = null;
    private QBU_DynamicPermission mQbuDynamicPermission = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // a page added over another (addFragmentToMainContainer) leaves the one under it resumed, so when
        // the page leaves the back stack the one under it sets its title again here
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                Fragment fragment = getVisibleFragmentFromMainContainer();
                if (fragment instanceof QBU_BaseFragment)
                {
                    ((QBU_BaseFragment) fragment).updateActionBarTitle();
                }
            }
        });
        initToolbarFrame(savedInstanceState);
    }

    /**
     * Lays out the content and calls initMainFrameControl(); a frame with its own layout (the
     * slide menu frame) overrides it.
     */
    protected void initToolbarFrame(Bundle savedInstanceState)
    {
        int idLayout = getIdMainContentLayout();
        setContentView(idLayout != 0 ? idLayout : R.layout.qbu_activity_toolbar);

        mActionBar = getSupportActionBar();

        if (!initMainFrameControl(savedInstanceState))
        {
            DebugLog.log("QBU_Toolbar initMainFrameControl failed");
        }
    }

    /**
     * Layout of the activity; 0 gives a bare main container.
     */
    protected abstract int getIdMainContentLayout();

    protected abstract boolean initMainFrameControl(Bundle savedInstanceState);

    /**
     * Returns true when the activity handled the back key itself.
     */
    protected abstract boolean processBackPressed();

    /**
     * The view that replaceFragmentToMainContainer() and addFragmentToMainContainer() fill.
     */
    protected int getIdMainContainerView()
    {
        return R.id.qbu_main_container;
    }

    public void replaceFragmentToMainContainer(Fragment fragment)
    {
        if (fragment == null)
        {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(getIdMainContainerView(), fragment)
                .commitAllowingStateLoss();
    }

    public void addFragmentToMainContainer(Fragment fragment, boolean addToBackStack)
    {
        if (fragment == null)
        {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(getIdMainContainerView(), fragment);
        if (addToBackStack)
        {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    public Fragment getVisibleFragmentFromMainContainer()
    {
        return getSupportFragmentManager().findFragmentById(getIdMainContainerView());
    }

    public void setActionBarTitle(int resId)
    {
        if (mActionBar != null)
        {
            mActionBar.setTitle(resId);
        }
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled)
    {
        if (mActionBar != null)
        {
            mActionBar.setDisplayHomeAsUpEnabled(enabled);
            mActionBar.setHomeButtonEnabled(enabled);
        }
    }

    /**
     * The permission request whose system result this activity forwards.
     */
    public void setQbuDynamicPermission(QBU_DynamicPermission dynamicPermission)
    {
        mQbuDynamicPermission = dynamicPermission;
    }

    public QBU_DynamicPermission getQbuDynamicPermission()
    {
        return mQbuDynamicPermission;
    }

    /**
     * Asks for every given permission type at once; the result lists the types still denied
     * (empty when all were granted).
     */
    public void firstCheckAllPermission(ArrayList<Integer> permissionTypes, final QBU_DynamicRequestAllPermissionResult result)
    {
        mQbuDynamicPermission = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback()
        {
            @Override
            public void onPermissionsGranted()
            {
                if (result != null)
                {
                    result.onRequestAllPermissionResult(new ArrayList<Integer>());
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> deniedTypes)
            {
                if (result != null)
                {
                    result.onRequestAllPermissionResult(deniedTypes);
                }
            }
        });
        mQbuDynamicPermission.checkPermission(permissionTypes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mQbuDynamicPermission != null)
        {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mQbuDynamicPermission);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (processBackPressed())
        {
            return;
        }
        Fragment fragment = getVisibleFragmentFromMainContainer();
        if (fragment instanceof QBU_BaseFragment && ((QBU_BaseFragment) fragment).processBackPressed())
        {
            return;
        }
        super.onBackPressed();
    }
}
