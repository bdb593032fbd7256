/*
 * An about-screen activity built on QBU_AboutWithToolbar, which supplies AboutFragment as its page
 * content. It also provides a static helper that opens the user's mail app with a prefilled
 * feedback report.
 */
package com.zendavel.qsync.commonModule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.zendavel.qsync.R;
import com.lanmetro.base.ui.activity.about.QBU_AboutWithToolbar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class About extends QBU_AboutWithToolbar {
    public static final String ACTION_ABOUT_PAGE = "aboutpage";
    @Override
    protected Fragment getAboutFragment() {
        return new AboutFragment();
    }

    /**
     * Fills the subject with a bracketed timestamp. The body gets a prompt string plus the app
     * version, device manufacturer and model, and Android release. If the package lookup fails,
     * the stack trace is printed and no chooser is shown.
     */
    public static void sendFeedbackMail(Context context) {
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.i("Status", "Send Email");
            Intent email = new Intent(Intent.ACTION_SEND);

            SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]");
            String date = dateFormat.format(new Date());

            String subject = "Qsync issue report "+date;
            String message = "\n"+context.getString(R.string.str_please_provide_detail_information)+"\n\n";
            message += "[Qsync Version: "+ pInfo.versionName + "]\n";
            message += "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]\n";
            message += "[Android version: " + Build.VERSION.RELEASE + "]\n";


            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, message);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            //need this to prompts email client only
            email.setType("message/rfc822");

            // A null title leaves the chooser's heading to the platform. The context must be able
            // to start activities from where it is called.
            context.startActivity(Intent.createChooser(email, null));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
