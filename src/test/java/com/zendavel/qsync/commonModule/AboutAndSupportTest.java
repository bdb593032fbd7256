/*
 * Drives the About page, the tutorial's feedback menu and the support screen under Robolectric and
 * checks the intents and dialogs they produce. openAbout starts About with a QCL_Server extra and
 * drains the main looper. The tests then click views by id and read the next started activity or
 * the latest dialog. findWebView and find walk a dialog's view tree to reach the WebView whose
 * last loaded URL is checked.
 */
package com.zendavel.qsync.commonModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.transferstatus.TransferService;
import com.zendavel.qsync.welcomepage.TutorialActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.customerportallibrary.qid.QCP_QidLogin;
import com.lanmetro.customerportallibrary.support.QCP_DefineValue;
import com.lanmetro.customerportallibrary.support.QCP_SupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

/** Help and feedback (the About page), the feedback mail and contact support. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndSupportTest {

    /**
     * The application context both builds the intents and opens the asset files.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The server extra is set before setup, and idle() runs whatever setup left queued on the main
     * looper before a test clicks anything.
     */
    private About openAbout() {
        Intent intent = new Intent(mContext, About.class).putExtra("server", new QCL_Server("Stub NAS", "127.0.0.1"));
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return about;
    }

    @Test
    public void aboutPageOpensTheTutorialAndItsLocalPages() throws Exception {
        About about = openAbout();
        // Tutorial here is the class in this package, not TutorialActivity, and the test expects
        // it to be started with About's own action.
        about.findViewById(com.lanmetro.base.ui.R.id.qbu_IDTV_Tutorial).performClick();
        Intent tutorial = shadowOf(about).getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(About.ACTION_ABOUT_PAGE, tutorial.getAction());

        // The requirement item opens a dialog rather than an activity, so the looper is drained
        // and the URL is read from the WebView inside the latest dialog.
        about.findViewById(com.lanmetro.base.ui.R.id.qbu_IDTV_Requirement).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(findWebView((AlertDialog) ShadowDialog.getLatestDialog())).getLastLoadedUrl();
        assertEquals("file:///android_asset/html/requirement.html", url);
        // Reading one byte proves each asset is bundled and starts with content; read() returns -1
        // on an empty stream.
        try (InputStream in = mContext.getAssets().open("html/requirement.html")) {
            assertTrue(in.read() > 0);
        }
        try (InputStream in = mContext.getAssets().open("html/disclaimer.html")) {
            assertTrue(in.read() > 0);
        }
    }

    @Test
    public void feedbackMailCarriesTheAppAndDevice() {
        // the tutorial's page binds the transfer service
        TransferService service = Robolectric.setupService(TransferService.class);
        // Registering the binder for TransferService's component gives the tutorial's bindService
        // a service to connect to under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, TransferService.class), service.onBind(new Intent(mContext, TransferService.class)));
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertTrue(shadowOf(tutorial).clickMenuItem(R.id.action_feedback));
        // The feedback action starts a chooser; the mail itself is the chooser's EXTRA_INTENT,
        // which must be ACTION_SEND to the configured address with the Android version in the
        // body.
        Intent chooser = shadowOf(tutorial).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[Android version: "));
    }

    @Test
    public void contactSupportWithoutCloudIdAsksToSignIn() {
        About about = openAbout();
        ViewGroup items = about.findViewById(com.lanmetro.base.ui.R.id.qbu_about_portal_items);
        // The portal list must hold exactly four items. Clicking the first one without a signed-in
        // cloud ID is expected to open QCP_QidLogin with page type -1003 instead of a support
        // form.
        assertEquals(4, items.getChildCount());
        items.getChildAt(0).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(QCP_QidLogin.class.getName(), next.getComponent().getClassName());
        assertEquals(-1003, next.getIntExtra(QCP_DefineValue.KEY_PAGE_TYPE, 0));
    }

    @Test
    public void supportRequestIsMailedWithTheNasDetails() {
        // Model and firmware go in as extras so the test can look for the same strings in the mail
        // body.
        Intent intent = new Intent(mContext, QCP_SupportActivity.class)
                .putExtra(QCP_DefineValue.KEY_NAS_MODEL, "TS-x53")
                .putExtra(QCP_DefineValue.KEY_FIRMWARE_VERSION, "4.3.4");
        QCP_SupportActivity support = Robolectric.buildActivity(QCP_SupportActivity.class, intent).setup().get();
        ((EditText) support.findViewById(com.lanmetro.customerportallibrary.R.id.qcp_support_description)).setText("Sync stops");
        support.findViewById(com.lanmetro.customerportallibrary.R.id.qcp_support_send).performClick();

        // The support screen also sends through a chooser; its EXTRA_INTENT is expected to be
        // ACTION_SENDTO with a mailto URI.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must start with the typed description and contain both extras; passing text as
        // the message shows the whole body on failure. The screen is also expected to finish after
        // sending.
        assertTrue(text, text.startsWith("Sync stops") && text.contains("TS-x53") && text.contains("4.3.4"));
        assertTrue(support.isFinishing());
    }

    private static WebView findWebView(AlertDialog dialog) {
        assertNotNull(dialog);
        ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
        return find(root);
    }

    /**
     * Depth-first search in child order. Each child is tested for being a WebView before the
     * search descends into it, so the first match wins; null means this subtree holds none.
     */
    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) {
                return (WebView) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                WebView found = find((ViewGroup) group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
