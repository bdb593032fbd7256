/*
 * Builds a developer settings page whose two switches read the current debug-log and log-reporter
 * state in init and write every change straight back through DebugLog and LogReporter. The
 * customer portal row is shown only when enableCustomerPortal was given a callback before init,
 * and a tap on it forwards to that callback.
 */
package com.lanmetro.base.ui.activity.debuglog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

/**
 * Developer page: switches for the debug log and the diagnostic log file, and, when the host
 * enabled it, an entry to the customer portal.
 */
public class QBU_DevelopFragment extends QBU_BaseFragment
{
    public interface OnCustomerPortal
    {
        void onStart();
    }

    /**
     * Null hides the portal row; QBU_AboutFragment opens this page without setting it.
     */
    private OnCustomerPortal mOnCustomerPortal = null;

    /**
     * Must be called before the view is built, because init decides the row's visibility once.
     */
    public void enableCustomerPortal(OnCustomerPortal onCustomerPortal)
    {
        mOnCustomerPortal = onCustomerPortal;
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.qbu_fragment_develop;
    }

    @Override
    protected boolean init(ViewGroup rootView)
    {
        SwitchCompat debugLog = (SwitchCompat) rootView.findViewById(R.id.qbu_develop_debug_log);
        // The initial state is set before the listener is attached, so setting it does not write
        // the same value back.
        debugLog.setChecked(DebugLog.getEnable());
        debugLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                DebugLog.setEnable(buttonView.getContext(), isChecked);
            }
        });

        SwitchCompat logReporter = (SwitchCompat) rootView.findViewById(R.id.qbu_develop_log_reporter);
        // The reporter's state is read with the filter string from resources, while setLogReorter
        // below is called without that string.
        logReporter.setChecked(LogReporter.isLogReorterEnabled(rootView.getContext(), getString(R.string.DEBUG_LOG_FILTER)));
        logReporter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                LogReporter.setLogReorter(buttonView.getContext(), isChecked);
            }
        });

        View customerPortal = rootView.findViewById(R.id.qbu_develop_customer_portal);
        customerPortal.setVisibility(mOnCustomerPortal != null ? View.VISIBLE : View.GONE);
        customerPortal.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked again because the field can be set to null after the view was built,
                // while the row stays visible.
                if (mOnCustomerPortal != null)
                {
                    mOnCustomerPortal.onStart();
                }
            }
        });
        return true;
    }

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.qbu_develop_mode);
    }
}
