/*
 * Eagerly created singleton that routes runtime-permission checks through the QBU permission
 * helpers and asks the user to exempt the app from battery optimization. The check methods create
 * a QBU_DynamicPermission, register it on the activity cast to QBU_Toolbar, and only then start
 * the check. The has* methods build a helper without an activity or callback for a one-off query.
 * The battery flow tries the direct exemption request first and falls back to the system settings
 * list behind a confirm dialog.
 */
package com.zendavel.qsync.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.zendavel.qsync.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicRequestAllPermissionResult;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public final class DynamicPermissionManager {
    /**
     * The two request codes passed to startActivityForResult, 289 for the direct exemption request
     * and 290 for the settings list, let a result handler tell the two paths apart.
     */
    public static final int RESULT_CODE_BATTERY_OPTIMIZE = 289;
    public static final int RESULT_CODE_BATTERY_OPTIMIZE_SETTINGS = 290;
    private static final DynamicPermissionManager ourInstance = new DynamicPermissionManager();

    public static DynamicPermissionManager getInstance() {
        return ourInstance;
    }

    private DynamicPermissionManager() {
    }

    public ArrayList<Integer> getPermissionList() {
        // Returns a new list on every call, holding codes 200 and 130 in that order, so callers
        // may change it without affecting others. The double-brace form creates an anonymous
        // ArrayList subclass.
        return new ArrayList<Integer>(){{
            add(200);
            add(130);
        }};
    }

    public void checkAllPermission(QBU_Toolbar qbu_toolbar, QBU_DynamicRequestAllPermissionResult dynamicRequestAllPermissionResult) {
        // A null toolbar makes this a no-op, and dynamicRequestAllPermissionResult is never
        // called.
        if ( null == qbu_toolbar ) {
            return;
        }
        qbu_toolbar.firstCheckAllPermission(getPermissionList(), dynamicRequestAllPermissionResult);
    }

    @SuppressWarnings("ResourceType")
    public void checkPermission(Activity activity, int requestCode, QBU_DynamicPermissionCallback qbu_dynamicPermissionCallback) {
        QBU_DynamicPermission qbu_permission = new QBU_DynamicPermission(activity, qbu_dynamicPermissionCallback);
        // The cast throws ClassCastException for any activity that is not a QBU_Toolbar. The
        // helper is stored on the toolbar before checkPermission runs.
        QBU_Toolbar qbu_toolbar = (QBU_Toolbar) activity;
        qbu_toolbar.setQbuDynamicPermission(qbu_permission);
        qbu_permission.checkPermission(requestCode);
    }

    @SuppressWarnings("ResourceType")
    public void checkPermission(Activity activity, ArrayList<Integer> permission, QBU_DynamicPermissionCallback qbu_dynamicPermissionCallback) {
        QBU_DynamicPermission qbu_permission = new QBU_DynamicPermission(activity, qbu_dynamicPermissionCallback);
        QBU_Toolbar qbu_toolbar = (QBU_Toolbar) activity;
        qbu_toolbar.setQbuDynamicPermission(qbu_permission);
        qbu_permission.checkPermission(permission);
    }

    public boolean hasPermission(Context context, int permission) {
        QBU_DynamicPermission qbu_permission = new QBU_DynamicPermission();
        return qbu_permission.hasPermission(context, permission);
    }

    public boolean hasStoragePermission(Context context) {
        QBU_DynamicPermission qbu_permission = new QBU_DynamicPermission();
        // Checks code 200, the first entry of getPermissionList.
        return qbu_permission.hasPermission(context, 200);
    }

    public void showBatteryOptimizeDialog(final Activity activity, final DialogInterface.OnClickListener positiveBtnClickListener,
                                           final DialogInterface.OnClickListener negativeBtnClickListener) {
        // The exemption exists only from API 23 (M); older releases only log. If the package is
        // already exempt, nothing happens and neither listener is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            String packageName = activity.getPackageName();
            boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);

            if (!isIgnoringBatteryOptimizations) {
                final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // resolveActivity covers devices with no handler for the direct request. In that
                // case the settings list is offered instead, and if it has no handler either,
                // nothing happens.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(intent, RESULT_CODE_BATTERY_OPTIMIZE);
                } else {
                    final Intent intent2 = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    if (intent2.resolveActivity(activity.getPackageManager()) != null) {
                        final String Message = String.format(activity.getString(R.string.str_source_info), activity.getString(R.string.appName));

                        // The caller's listeners run only on this fallback path, and either may be
                        // null. The positive button first launches the settings list with code 290
                        // and then calls positiveBtnClickListener. The negative button dismisses
                        // the dialog and then calls negativeBtnClickListener.
                        QBU_DialogManagerV2.showMessageDialog(activity, "", Message, false, false, "",
                                null, false, R.string.str_goto_system_page, R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivityForResult(intent2, RESULT_CODE_BATTERY_OPTIMIZE_SETTINGS);
                                        if (positiveBtnClickListener != null) {
                                            positiveBtnClickListener.onClick(dialog, which);
                                        }
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }

                                        if (negativeBtnClickListener != null) {
                                            negativeBtnClickListener.onClick(dialog, which);
                                        }
                                    }
                                });
                    }
                }
            }
        } else {
            DebugLog.log("Does not have battery optimize function");
        }


    }
}
