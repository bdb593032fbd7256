/*
 * Shows the details of one file by passing stored parameters to the FileDetailsController
 * singleton's build. notifyFileInfoClick can arrive before or after the view exists: it always
 * stores the parameters, and builds at once only if init has already supplied a root view.
 * Otherwise init builds with whatever was stored. deinit drops the view, file, icon, server and
 * session references.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qsync.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

public class FileDetailsFragment extends QBU_BaseFragment
{

    private Context mContext = null;
    private String mIntentFilter = null;
    private View mRootView = null;
    private QCL_FileItem mFileItem = null;
    private Drawable mFileIcon = null;
    private QCL_Server mSelServer = null;
    private QCL_Session mSession = null;
    private boolean mIsFolder;
    private int mPosition;
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_file_details_view;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        // If notifyFileInfoClick has not been called yet, the fields still hold their null, false
        // or zero defaults when build runs.
        FileDetailsController.getInstance().build(mContext, mIntentFilter, mRootView, mIsFolder, mPosition, mFileItem, mFileIcon, mSelServer, mSession, mType);
        return true;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        // This fragment contributes no options menu, so the menu hooks below do nothing.
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu sm) {

    }

    @Override
    protected void deinit() {
        // Context, intent filter and the primitive fields are kept; a later notifyFileInfoClick
        // overwrites them.
        mRootView = null;
        mFileItem = null;
        mFileIcon = null;
        mSelServer = null;
        mSession = null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    public void notifyFileInfoClick(Context context, String intentFilter, boolean isFolder, int position, QCL_FileItem fileItem, Drawable fileIcon, QCL_Server server, QCL_Session session, int dataMode) {
        mContext = context;
        mIntentFilter = intentFilter;
        mIsFolder = isFolder;
        mPosition = position;
        mFileItem = fileItem;
        mFileIcon = fileIcon;
        mSelServer = server;
        mSession = session;
        mType = dataMode;
        // Before init the root view is null, so building is deferred until init runs with the
        // parameters stored above.
        if(mRootView!=null){
            FileDetailsController.getInstance().build(mContext, mIntentFilter, mRootView, mIsFolder, mPosition, mFileItem, mFileIcon, mSelServer, mSession, mType);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
