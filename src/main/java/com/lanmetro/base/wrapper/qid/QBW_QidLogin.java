package com.lanmetro.base.wrapper.qid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanmetro.base.ui.R;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.customerportallibrary.tutkcontroller.VlinkController1_1;
import com.lanmetro.debugtools.DebugLog;

/**
 * Signs in with a cloud ID: shows the cloud ID portal's sign-in page and, when the portal sends the
 * browser back with the account's tokens, reads the account (VlinkController1_1.fetchQidMeInfo)
 * and stores it (QCL_CloudUtil). Finishes with RESULT_OK and the QID as extra "qid", or
 * RESULT_CANCELED.
 * <p>
 * The app names the NAS the sign-in is for (may be null) and the QID to sign in with (may be
 * empty).
 */
public abstract class QBW_QidLogin extends Activity {

    public static final String EXTRA_QID = "qid";
    /** Where the portal sends the browser back after the sign-in. */
    private static final String REDIRECT_PATH = "/oauth/app_redirect";

    private VlinkController1_1 mVlinkController = null;
    private WebView mWebView = null;

    protected abstract QCL_Server getTargetServer();

    protected abstract String getAssignedQid();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initControl();
        setResult(RESULT_CANCELED);
        String domain = mVlinkController.getAccountConnectionDomain();
        Uri.Builder builder = Uri.parse("https://" + domain + "/oauth/authorize").buildUpon()
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("redirect_uri", "https://" + domain + REDIRECT_PATH);
        String qid = getAssignedQid();
        if (qid != null && !qid.isEmpty()) {
            builder.appendQueryParameter("login_hint", qid);
        }
        mWebView.loadUrl(builder.build().toString());
    }

    /** Sets up the sign-in page; the app reads its intent extras here. */
    protected boolean initControl() {
        mVlinkController = new VlinkController1_1(this);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.contains(REDIRECT_PATH)) {
                    onPortalRedirect(Uri.parse(url.replace('#', '?')));
                    return true;
                }
                return false;
            }
        });
        setContentView(mWebView);
        return true;
    }

    /** Called just before the screen finishes, whatever the outcome. */
    protected void beforeActivityFinished() {
        DebugLog.log("QBW_QidLogin - finished, target server:" + (getTargetServer() != null ? getTargetServer().getName() : "none"));
    }

    private void onPortalRedirect(Uri uri) {
        final String accessToken = uri.getQueryParameter("access_token");
        final String refreshToken = uri.getQueryParameter("refresh_token");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = mVlinkController.fetchQidMeInfo("", accessToken, refreshToken);
                final String qid = mVlinkController.getQid();
                final boolean success = result == VlinkController1_1.QID_SUCESS && qid != null && !qid.isEmpty();
                if (success) {
                    QCL_CloudUtil.updateQidInfoIntoDB(QBW_QidLogin.this, qid, accessToken, refreshToken,
                            mVlinkController.getQIDDisplayName(), mVlinkController.getQIDPhone(), mVlinkController.getQIDEmail(), "");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            Intent data = new Intent();
                            data.putExtra(EXTRA_QID, qid);
                            setResult(RESULT_OK, data);
                        } else {
                            Toast.makeText(QBW_QidLogin.this, R.string.qbw_qid_login_failed, Toast.LENGTH_LONG).show();
                        }
                        beforeActivityFinished();
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        beforeActivityFinished();
        super.onBackPressed();
    }
}
