/*
 * Builds an About page inside a fragment and sends each row tap to a page, an activity or an HTML
 * dialog. init fills the logo, version and disclaimer rows, hides the tutorial and software update
 * rows when the subclass supplies neither a fragment nor an activity class, and draws the portal
 * rows from mAboutItems. mRootView is kept so that setAboutItemsSupported can redraw the portal
 * rows when it is called after init; before init it only stores the array. Fragments opened from
 * here replace this page in its parent container and go on the back stack, while HTML files load
 * in a WebView shown in a dialog.
 */
package com.lanmetro.base.ui.activity.about;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.Locale;

/**
 * About page: logo, version, and rows for the tutorial, the software update, the requirements,
 * the disclaimer and the customer portal entries (setAboutItemsSupported). Tapping the version
 * TAPS_FOR_DEVELOP_PAGE times opens the developer page.
 */
public abstract class QBU_AboutFragment extends QBU_BaseFragment implements View.OnClickListener
{
    /**
     * Number of version-row taps that opens the developer page; the counter restarts at zero each
     * time it is reached, so every fifth tap opens it again.
     */
    public static final int TAPS_FOR_DEVELOP_PAGE = 5;
    /**
     * Set as the Intent action on activities started by open().
     */
    private static final String ACTION_ABOUT_PAGE = "aboutpage";

    /**
     * Portal entry types as given by setAboutItemsSupported; never null, since null input is
     * replaced by an empty array.
     */
    private int[] mAboutItems = new int[0];
    /**
     * Version taps counted since the developer page last opened; taps on other rows do not reset
     * it.
     */
    private int mVersionTaps = 0;
    /**
     * Root view from init; while it is null, setAboutItemsSupported only stores the items because
     * the portal container does not exist yet.
     */
    private ViewGroup mRootView = null;

    /**
     * Used for the tutorial row only when getTutorialFragment() returns null; when both are null
     * the row is hidden.
     */
    protected abstract Class<?> getTutorialClass();

    protected abstract Fragment getTutorialFragment();

    protected abstract int getLogoId();

    /**
     * Preferred over getSoftwareUpdateClass(); when both are null the row is hidden.
     */
    protected abstract Fragment getSoftwareUpdateFragment();

    protected abstract Class<?> getSoftwareUpdateClass();

    /**
     * Passed to the HTML dialog as the URL exactly as returned, without the locale folder lookup
     * used for the disclaimer; null makes the row do nothing.
     */
    public abstract String getRequirementFileName();

    /**
     * Opens the customer portal entry type; true when it was handled.
     */
    protected abstract boolean useCustomerPortal(int type);

    /**
     * Text added to the disclaimer row's title.
     */
    protected String getDisclaimerAppendString()
    {
        return "";
    }

    public String getDisclaimerFileName()
    {
        // Looked up in the html/ asset folders for the current locale by
        // getFullPathWithCountryLanguage before it is shown.
        return "disclaimer.html";
    }

    /**
     * Customer portal entries (their types) shown as rows, in this order.
     */
    public void setAboutItemsSupported(int[] items)
    {
        // Stores the given array itself, not a copy.
        mAboutItems = items != null ? items : new int[0];
        // Before init there is no view to fill; init draws the rows itself later.
        if (mRootView != null)
        {
            showAboutItems();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.qbu_fragment_about;
    }

    @Override
    protected boolean init(ViewGroup rootView)
    {
        // Kept for showAboutItems, which may run again later from setAboutItemsSupported.
        mRootView = rootView;
        Context context = rootView.getContext();
        ((ImageView) rootView.findViewById(R.id.qbu_about_logo)).setImageResource(getLogoId());
        ((TextView) rootView.findViewById(R.id.qbu_IDTV_Version)).setText(getString(R.string.qbu_version, getVersionName(context)));
        TextView disclaimer = (TextView) rootView.findViewById(R.id.qbu_IDTV_DISCLAIMER);
        // A space is always put between the title and the appended text, even when
        // getDisclaimerAppendString() returns the empty default.
        disclaimer.setText(getString(R.string.qbu_disclaimer) + " " + getDisclaimerAppendString());
        // All fixed rows share this fragment as their click listener, and onClick tells them apart
        // by view id.
        int[] rows = {R.id.qbu_IDTV_Version, R.id.qbu_IDTV_Tutorial, R.id.qbu_IDTV_SoftwareUpdate, R.id.qbu_IDTV_Requirement, R.id.qbu_IDTV_DISCLAIMER, R.id.qbu_IDTV_ABOUT_QNAP};
        for (int id : rows)
        {
            rootView.findViewById(id).setOnClickListener(this);
        }
        // Shown when either the fragment or the activity class is available; open() tries the
        // fragment first.
        rootView.findViewById(R.id.qbu_IDTV_Tutorial).setVisibility(getTutorialClass() != null || getTutorialFragment() != null ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.qbu_IDTV_SoftwareUpdate).setVisibility(getSoftwareUpdateClass() != null || getSoftwareUpdateFragment() != null ? View.VISIBLE : View.GONE);
        showAboutItems();
        return true;
    }

    private void showAboutItems()
    {
        LinearLayout container = (LinearLayout) mRootView.findViewById(R.id.qbu_about_portal_items);
        // Clears earlier rows so that a repeated call from setAboutItemsSupported does not append
        // duplicates.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mRootView.getContext());
        for (final int type : mAboutItems)
        {
            // attachToRoot is false so the row gets the container's layout params and is added
            // exactly once, by addView below.
            TextView row = (TextView) inflater.inflate(R.layout.qbu_about_item, container, false);
            row.setText(getAboutItemTitle(type));
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each row captures its own type through the final loop variable.
                    useCustomerPortal(type);
                }
            });
            container.addView(row);
        }
    }

    private int getAboutItemTitle(int type)
    {
        // Maps the three listed portal types to their title strings; any other value gets the
        // report-problem title.
        switch (type)
        {
            case -1003:
                return R.string.qbu_about_technical_support;
            case -1004:
                return R.string.qbu_about_feedback;
            case -1005:
                return R.string.qbu_about_feature_request;
            default:
                return R.string.qbu_about_report_problem;
        }
    }

    private static String getVersionName(Context context)
    {
        try
        {
            // Reads the version of the running app's own package; flags 0 request no extra data.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception e)
        {
            DebugLog.log(e);
            return "";
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.qbu_IDTV_Version)
        {
            // Pre-increment: with TAPS_FOR_DEVELOP_PAGE at 5, the fifth tap reaches 5, resets the
            // counter and opens the page, while taps one to four do nothing visible.
            if (++mVersionTaps >= TAPS_FOR_DEVELOP_PAGE)
            {
                mVersionTaps = 0;
                showFragment(new QBU_DevelopFragment());
            }
        } else if (id == R.id.qbu_IDTV_Tutorial)
        {
            open(getTutorialFragment(), getTutorialClass());
        } else if (id == R.id.qbu_IDTV_SoftwareUpdate)
        {
            open(getSoftwareUpdateFragment(), getSoftwareUpdateClass());
        } else if (id == R.id.qbu_IDTV_Requirement)
        {
            showHtml(R.string.qbu_requirement, getRequirementFileName());
        } else if (id == R.id.qbu_IDTV_DISCLAIMER)
        {
            // Only the disclaimer goes through the locale folder lookup; the requirement file name
            // is used as given.
            showHtml(R.string.qbu_disclaimer, getFullPathWithCountryLanguage(getDisclaimerFileName()));
        } else if (id == R.id.qbu_IDTV_ABOUT_QNAP)
        {
            // Plain text dialog; the OK button has no listener and only dismisses it.
            new AlertDialog.Builder(v.getContext()).setTitle(R.string.qbu_about).setMessage(R.string.qbu_about_text)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    private void open(Fragment fragment, Class<?> activityClass)
    {
        // A fragment wins over an activity class; if both are null, or this fragment has no
        // activity, the tap does nothing.
        if (fragment != null)
        {
            showFragment(fragment);
        } else if (activityClass != null && getActivity() != null)
        {
            Intent intent = new Intent(getActivity(), activityClass);
            intent.setAction(ACTION_ABOUT_PAGE);
            startActivity(intent);
        }
    }

    /**
     * Shows fragment in place of this page; back returns here.
     */
    private void showFragment(Fragment fragment)
    {
        View view = getView();
        // Without a view, or with a parent that is not a ViewGroup, there is no container id to
        // replace into, so nothing happens.
        if (view == null || !(view.getParent() instanceof ViewGroup))
        {
            return;
        }
        // Replaces whatever the parent container holds, this page included, and keeps the
        // transaction on the back stack so that back restores this page; commitAllowingStateLoss
        // lets the change go through even after state is saved, though it may then be lost on
        // restore.
        getParentFragmentManager().beginTransaction()
                .replace(((ViewGroup) view.getParent()).getId(), fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void showHtml(int titleResId, String url)
    {
        Context context = getContext();
        // With no context (after detach) or no URL, no dialog is shown.
        if (context == null || url == null)
        {
            return;
        }
        WebView webView = new WebView(context);
        webView.loadUrl(url);
        new AlertDialog.Builder(context).setTitle(titleResId).setView(webView)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * URL of the asset fileName for the current language: html/lang-COUNTRY/, then html/lang/,
     * then html/.
     */
    public String getFullPathWithCountryLanguage(String fileName)
    {
        Locale locale = Locale.getDefault();
        // Most specific folder first. Example with locale en_US and disclaimer.html:
        // html/en-US/disclaimer.html, then html/en/disclaimer.html, then html/disclaimer.html; the
        // first one that opens wins.
        String[] folders = {"html/" + locale.getLanguage() + "-" + locale.getCountry(), "html/" + locale.getLanguage(), "html"};
        Context context = getContext();
        for (String folder : folders)
        {
            String path = folder + "/" + fileName;
            // With no context no folder is checked, and the html/ fallback below is returned.
            if (context != null && assetExists(context, path))
            {
                return "file:///android_asset/" + path;
            }
        }
        // Same path as the last folder, returned even when that asset is missing.
        return "file:///android_asset/html/" + fileName;
    }

    private static boolean assetExists(Context context, String path)
    {
        try
        {
            // Opening the asset proves it exists; the stream is closed at once because only its
            // existence matters.
            context.getAssets().open(path).close();
            return true;
        } catch (IOException e)
        {
            return false;
        }
    }
}
