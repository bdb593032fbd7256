package com.zendavel.qsync.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.mediaplayer.MediaPlayerManager;
import com.zendavel.qsync.multizone.MultiZoneManager;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CommonActionBarActivity extends QBU_Toolbar implements IServer {
    protected QCL_Server SelServer=null;

    protected TransferManager mTransferManager=null;
    protected ChromeCastManager mCastManager=null;
    protected MediaPlayerManager mAudioPlayerManager=null;
    protected MediaPlayerManager mVideoPlayerManager=null;
    protected MediaPlayerManager mPhotoPlayerManager=null;
    protected MultiZoneManager mMultiZoneManager=null;
    /**
     * Used by the progress-dialog methods to reach runOnUiThread; they return without doing
     * anything when it is null.
     */
    protected Activity mActivity=this;

    /**
     * The single progress dialog shared by showProgressDialog and showProgressDialogOnCancel. It
     * is only read and written inside their runOnUiThread runnables, which run one at a time on
     * the main thread.
     */
    private Dialog mDialog=null;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // The extra is read before TransferManager.initialize below, which receives it. If the
        // extra is absent, getParcelableExtra returns null, and that null is what the manager
        // gets.
        Intent intent = getIntent();
        if(intent!=null) {
            SelServer = intent.getParcelableExtra("server");
        }
        // Force the overflow menu to show even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // getDeclaredField throws NoSuchFieldException instead of returning null, so the catch
            // below, not the null check, handles platforms without this private field. Any failure
            // leaves the default menu behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField!=null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {

        }

        // Called only here, with the server known at this point. A later setServer call changes
        // only SelServer and does not call initialize again.
        mTransferManager = TransferManager.initialize(mActivity, SelServer);
        return true;
    }

    @Override
    protected int getIdMainContentLayout() {
        return 0;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }



    //
    // interface IServer
    //
    @Override
    public void setServer(QCL_Server server) {
        SelServer=server;
    }

    @Override
    public QCL_Server getServer() {
        return SelServer;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's home icon finishes this activity; every other item goes to the base class.
        if(android.R.id.home==menuItem.getItemId()){
            //Android navigation icon
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Shows (isShow true) or hides the tracked dialog, and may be called from any thread because
     * the work goes through runOnUiThread. Hiding with nothing tracked does nothing. Example: show
     * with listener A, then show with listener B, dismisses the first dialog, which fires A, and
     * leaves a new dialog carrying B.
     */
    public void showProgressDialog(final boolean isShow, final boolean cancelableByTouchOutside, final boolean cancelableByKeyBack, final DialogInterface.OnDismissListener dismissListener) {
        if(mActivity==null)
            return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    // A tracked dialog is dismissed and replaced even if it is no longer showing,
                    // so the listener is always set on a new dialog.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog=null;
                    }
                    if (mDialog == null) {
                        mDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, cancelableByTouchOutside, cancelableByKeyBack, "");
                        mDialog.setOnDismissListener(dismissListener);
                    }
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Follows the same replacement rules and uses the same mDialog as showProgressDialog, but
     * attaches a cancel listener. That listener fires only when the user cancels by back key or
     * outside touch, as the two flags allow, and not when isShow false calls dismiss().
     */
    public void showProgressDialogOnCancel(final boolean isShow, final boolean cancelableByTouchOutside, final boolean cancelableByKeyBack, final DialogInterface.OnCancelListener cancelListener) {
        if(mActivity==null)
            return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog=null;
                    }
                    if (mDialog == null) {
                        mDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, cancelableByTouchOutside, cancelableByKeyBack, "");
                        mDialog.setOnCancelListener(cancelListener);
                    }
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Shows a three-button dialog announcing a release for the fixed app name. Inflation, the
     * dialog and all button actions use the application context. The release note is rendered as
     * HTML with LinkMovementMethod so its links respond to taps, and the no-remind switch in the
     * layout is hidden.
     */
    public void showNotifyFinalVersionDialog() {
        final Context context=this.getApplicationContext();
        String url ="";
        String appName ="Qsync Pro Android";
        String dialogTitle = this.getResources().getString(R.string.qbu_new_version_release) + " : " + appName;

        View view = View.inflate(context, R.layout.qbu_new_version_release_dialog, null);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(dialogTitle);

        TextView textViewReleseNote = (TextView) view.findViewById(R.id.textviewReleseNote);
        final String releseNote = getString(R.string.final_version_text);
        textViewReleseNote.setLinksClickable(true);
        textViewReleseNote.setText(Html.fromHtml(releseNote));
        textViewReleseNote.setMovementMethod(LinkMovementMethod.getInstance());
        textViewReleseNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        final SwitchCompat mySwitch = (SwitchCompat) view.findViewById(R.id.switchcompat_not_remond_next_time);
        mySwitch.setVisibility(View.GONE);
        // The left store button appears only when Google Play services are available and the
        // lowercased Build.MODEL does not contain the given substring. Because the center button
        // is hidden, the right close button may be the only one.
        boolean isShowLeftBtn = QCL_AndroidDevice.isGooglePlayServicesAvailable(context)
                                    && !Build.MODEL.toLowerCase().contains("afobot");
        final String targetPackageName = "com.zendavel.qsyncpro";
        final String targetUrl = url;

        QBU_DialogMgr.getInstance().createDialog(context, QBU_DialogDef.ThreeBtnCustomDialog)
                .setTitle(dialogTitle)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setIsNoRemindShow(false)
                .setCustomView(view)
                .setShowLeftBtn(isShowLeftBtn)
                .setShowCenterBtn(false)
                .setShowRightBtn(true)
                .setLeftBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the
                        // application context rather than an activity.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", targetPackageName)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        QBU_DialogMgr.getInstance().closeDialog();

                    }
                })
                .setCenterBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // For a QBU_Toolbar context, the download task starts only after
                            // permission code 200 is granted through a helper stored on that
                            // toolbar, and a denial shows a toast. Any other context starts the
                            // download directly. Exceptions are printed, and the dialog closes
                            // either way.
                            if (context instanceof QBU_Toolbar) {
                                QBU_DynamicPermission qbuDynamicPermission = new QBU_DynamicPermission(((Activity) context), new QBU_DynamicPermissionCallback() {
                                    @Override
                                    public void onPermissionsGranted() {

                                        new QCL_SoftwareUpdateHelper.DownloadAndInstallTask(context).execute(targetUrl);
                                    }

                                    @Override
                                    public void onPermissionsDenied(ArrayList<Integer> requestCodeArrayList) {
                                        Toast.makeText(context, context.getString(R.string.str_collection_no_permission), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                ((QBU_Toolbar) context).setQbuDynamicPermission(qbuDynamicPermission);
                                ((QBU_Toolbar) context).getQbuDynamicPermission().checkPermission(200, null, null, null);
                            } else {
                                new QCL_SoftwareUpdateHelper.DownloadAndInstallTask(context).execute(targetUrl);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        QBU_DialogMgr.getInstance().closeDialog();

                    }
                })
                .setRightBtnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QBU_DialogMgr.getInstance().closeDialog();
                    }
                })
                .show();

    }
}
