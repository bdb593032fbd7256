/*
 * Builds the software update page: it shows the app's name and version, and binds a checkbox to
 * the automatic update setting. The name comes from the subclass, or from the app's label when the
 * subclass gives none. The version is read from the package info. Both values are handed to
 * QCL_SoftwareUpdateHelper before the views are filled.
 */
package com.lanmetro.base.wrapper.softwareupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.util.QCL_SoftwareUpdateHelper;
import com.lanmetro.debugtools.DebugLog;

/**
 * The software update page of About: the app's name and version, and whether updates are checked
 * automatically (kept by QCL_SoftwareUpdateHelper). The app may name itself; an empty name stands
 * for the app's label.
 */
public abstract class QBW_SoftwareUpdateFragment extends QBU_BaseFragment {

    /**
     * A null or empty result makes init fall back to the app's label.
     */
    protected abstract String getApplicationName();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbw_fragment_software_update;
    }

    @Override
    protected boolean init(ViewGroup contentView) {
        final Context context = getActivity();
        // Returns false before touching any view or the helper when there is no activity or
        // content view.
        if (context == null || contentView == null) {
            return false;
        }
        String name = getApplicationName();
        if (name == null || name.isEmpty()) {
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        // Stays "" when the package lookup throws or versionName is null, so the helper and the
        // text never get null.
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName != null ? info.versionName : "";
        } catch (Exception e) {
            DebugLog.log(e);
        }
        QCL_SoftwareUpdateHelper.setSoftwareName(context, name);
        QCL_SoftwareUpdateHelper.setSoftwareVersion(context, version);

        TextView versionText = (TextView) contentView.findViewById(R.id.qbw_software_update_version);
        // Two lines: the name, then the formatted version string, e.g. the label above the
        // current-version text.
        versionText.setText(name + "\n" + getString(R.string.qbw_current_version, version));

        CheckBox autoUpdate = (CheckBox) contentView.findViewById(R.id.qbw_software_update_auto);
        // The initial state is set before the listener is attached, so loading the page does not
        // write the setting back.
        autoUpdate.setChecked(QCL_SoftwareUpdateHelper.isAutoSoftwareUpdateEnabled(context));
        autoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle saves the setting at once through the captured activity context.
                QCL_SoftwareUpdateHelper.setAutoSoftwareUpdate(context, isChecked);
            }
        });
        return true;
    }
}
