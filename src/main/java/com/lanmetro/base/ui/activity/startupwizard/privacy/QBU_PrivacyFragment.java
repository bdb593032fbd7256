/*
 * Builds the consent page. Each consent the subclass supports gets a checkbox that starts from the
 * stored agreed bits, and toggling it sets or clears that bit in the privacy preferences at once.
 * Binding a shown checkbox also ORs its bit into the answered mask, so only items actually
 * displayed are recorded as answered. Unsupported items are hidden and leave both masks untouched.
 */
package com.lanmetro.base.ui.activity.startupwizard.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;

/**
 * Startup wizard page asking for the privacy consents the app supports: cloud access (bit 1) and
 * crash reports (bit 2). Showing an item marks it answered; the consents are kept as bits under
 * KEY_AGREED.
 */
public abstract class QBU_PrivacyFragment extends QBU_BaseFragment
{
    public static final String KEY_AGREED = "privacy_agreed";
    /**
     * Each consent is a distinct power of two so several fit in one long; with both agreed,
     * KEY_AGREED holds 3.
     */
    public static final long PRIVACY_CLOUD = 1L;
    public static final long PRIVACY_CRASH_REPORT = 2L;

    protected boolean mFromInit = false;

    public abstract boolean supportMyQNAPcloud();

    public abstract boolean supportCrashReport();

    public void setFromInit(boolean fromInit)
    {
        mFromInit = fromInit;
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.qbu_fragment_privacy;
    }

    @Override
    protected boolean init(ViewGroup rootView)
    {
        Context context = rootView.getContext();
        bind(context, (CheckBox) rootView.findViewById(R.id.qbu_privacy_cloud), supportMyQNAPcloud(), PRIVACY_CLOUD);
        bind(context, (CheckBox) rootView.findViewById(R.id.qbu_privacy_crash_report), supportCrashReport(), PRIVACY_CRASH_REPORT);
        return true;
    }

    private void bind(final Context context, CheckBox checkBox, boolean supported, final long bit)
    {
        checkBox.setVisibility(supported ? View.VISIBLE : View.GONE);
        // Returning before any preference access means a hidden consent is neither marked answered
        // nor changeable.
        if (!supported)
        {
            return;
        }
        final SharedPreferences preferences = context.getSharedPreferences(QCL_PrivacyUtil.PRIVACY_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Bit test: with stored agreed 3 and bit 2, 3 & 2 = 2, so the box starts checked; a
        // missing key reads 0 and leaves it unchecked.
        checkBox.setChecked((preferences.getLong(KEY_AGREED, 0L) & bit) != 0);
        // The OR keeps bits already answered, so answered 1 plus bit 2 becomes 3, and binding
        // again changes nothing.
        preferences.edit().putLong(QCL_PrivacyUtil.PRIVACY_PREFERENCE_KEY_ANSWERED,
                preferences.getLong(QCL_PrivacyUtil.PRIVACY_PREFERENCE_KEY_ANSWERED, 0L) | bit).apply();
        // Attached after setChecked, so the initial state does not trigger a write.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The mask is reread on every change so the other checkbox's latest write is kept;
                // unchecking bit 2 turns 3 into 1 through & ~bit.
                long agreed = preferences.getLong(KEY_AGREED, 0L);
                agreed = isChecked ? (agreed | bit) : (agreed & ~bit);
                preferences.edit().putLong(KEY_AGREED, agreed).apply();
            }
        });
    }

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.qbu_privacy);
    }
}
