/*
 * Shows the about screen: it builds a version line from the package version name, a build-date
 * string and an optional ".alpha" suffix, and sends taps on five text entries to their own detail
 * activities. Views are bound and the version line is set in initMainFrameControl, using the
 * layout named by getIdMainContentLayout, rather than in onCreate. The action bar's up item closes
 * the screen. The feedback item calls the static sendFeedbackMail, which the detail pages also
 * call, to offer an email chooser filled in with version and device details.
 */
package com.zendavel.qsync.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.welcomepage.TutorialActivity;
import com.lanmetro.customerportallibrary.tutkcontroller.VlinkController1_1;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends CommonActionBarActivity {
    /**
     * Filled once by ininLayout, and each one is given the shared infoClickEvent listener.
     */
    private TextView mTextViewIntroduction = null;
    private TextView mTextViewRequirements = null;
    private TextView mTextViewDisclaimer = null;
    private TextView mTextViewAboutQnap = null;
    private TextView mTextViewLicense = null;
    /**
     * Action put on the intent that opens TutorialActivity from the introduction entry; no other
     * intent sent from this screen gets an action.
     */
    public final static String ACTION_ABOUT_PAGE = "aboutpage";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        // The base call comes first; the findViewById lookups below read views from the
        // activity_about content.
        super.initMainFrameControl(savedInstanceState);
        ininLayout();
        PackageInfo pInfo = null;
        try {
            // Reads this app's own package info; flag 0 asks for basic data, which is enough for
            // versionName.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = getResources().getString(R.string.aboutVersion) + pInfo.versionName;
            TextView versionInfo = (TextView) findViewById(R.id.versionText);
            // With versionName "1.4" and build_date "b7", the text is the aboutVersion prefix
            // followed by "1.4.b7", plus ".alpha" only when useAlphaSite() returns true.
            versionInfo.setText(versionName + "." + getResources().getString(R.string.build_date) + (VlinkController1_1.useAlphaSite()?".alpha":""));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the versionText view keeps its layout text, and the action-bar setup
            // below still runs.
            e.printStackTrace();
        }

        // With no action bar, the title and up arrow are skipped and the screen still loads.
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.about);
        }
        // Returns true even when the version lookup failed.
        return true;
    }

    /**
     * Each id must exist in activity_about, because the lookup result is used without a null
     * check.
     */
    private void ininLayout() {
        mTextViewIntroduction = (TextView) findViewById(R.id.introductionText);
        mTextViewIntroduction.setOnClickListener(infoClickEvent);
        mTextViewRequirements = (TextView) findViewById(R.id.requirementText);
        mTextViewRequirements.setOnClickListener(infoClickEvent);
        mTextViewDisclaimer = (TextView) findViewById(R.id.disclaimerText);
        mTextViewDisclaimer.setOnClickListener(infoClickEvent);
        mTextViewAboutQnap = (TextView) findViewById(R.id.aboutqnapText);
        mTextViewAboutQnap.setOnClickListener(infoClickEvent);
        mTextViewLicense = (TextView) findViewById(R.id.licenseText);
        mTextViewLicense.setOnClickListener(infoClickEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true as consumed; any other id gets the base class's answer.
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow only finishes this activity, which returns to whatever is beneath it in
            // the back stack.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_feedback:
                AboutActivity.sendFeedbackMail(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the about menu, which holds the action_feedback item handled above, before the base
        // class adds to or decides on the menu.
        getMenuInflater().inflate(R.menu.activity_about_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_about;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * Shared by all five entries; it dispatches on the tapped view's id, opens each page by
     * explicit class, and ignores any id not listed.
     */
    private View.OnClickListener infoClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DebugLog.log("infoClickEvent, v.getId(): " + v.getId());
            switch (v.getId()) {
                case R.id.introductionText:
                    Intent intent = new Intent();
                    intent.setAction(ACTION_ABOUT_PAGE);
                    intent.setClass(AboutActivity.this, TutorialActivity.class);
                    startActivity(intent);
                    break;
                case R.id.requirementText:
                    Intent i = new Intent();
                    i.setClass(AboutActivity.this, RequirementsActivity.class);
                    startActivity(i);
                    break;
                case R.id.disclaimerText:
                    Intent disclaimerIntent = new Intent();
                    disclaimerIntent.setClass(AboutActivity.this, DisclaimerActivity.class);
                    startActivity(disclaimerIntent);
                    break;
                case R.id.aboutqnapText:
                    Intent aboutQnapIntent = new Intent();
                    aboutQnapIntent.setClass(AboutActivity.this, AboutQnapActivity.class);
                    startActivity(aboutQnapIntent);
                    break;
                case R.id.licenseText:
                    Intent licenseIntent = new Intent();
                    licenseIntent.setClass(AboutActivity.this, LicenseActivity.class);
                    startActivity(licenseIntent);
                    break;
            }
        }
    };

    /**
     * Static and takes a Context so the detail pages can send the same report; nothing is sent if
     * the version lookup fails.
     */
    public static void sendFeedbackMail(Context context) {
        PackageInfo pInfo = null;
        try {
            // The version is read first; a NameNotFoundException skips building the mail entirely
            // and only prints a stack trace.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.i("Status", "Send Email");
            String[] TO = {"feedback@company.example"};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // Bracketed year/month/day with 24-hour time, in the default locale and time zone; it
            // makes the subject of each report distinct.
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                "[yyyy/MM/dd HH:mm:ss]");
            String stringDateFormat = dateFormat.format(new Date());

            String strSubject = "Qsync issue report " + stringDateFormat;
            // The body is a blank line, the detail prompt, a blank line, then three bracketed
            // lines: app version, manufacturer plus model, and Android release.
            String strMessage = "\n";
            strMessage = strMessage + context.getString(R.string.str_please_provide_detail_information) + "\n\n";
            strMessage = strMessage + "[Qsync Version: " + pInfo.versionName + "]" + "\n";
            strMessage = strMessage + "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]" + "\n";
            strMessage = strMessage + "[Android version: " + Build.VERSION.RELEASE + "]" + "\n";
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
            // EXTRA_EMAIL takes an array of recipient addresses, not a single string.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
            // The message/rfc822 type limits the chooser to apps that handle mail messages.
            emailIntent.setType("message/rfc822");
            // A null chooser title leaves the system's default title.
            context.startActivity(Intent.createChooser(emailIntent, null));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
