/*
 * License page: it fills a heading with the app name, then shows eleven entries, each a library
 * name followed by its license name turned into a tappable link to the license's page. The page
 * addresses are shared constants reused across entries. setHyberLink builds each entry by joining
 * the two strings and spanning only the license part.
 */
package com.zendavel.qsync.about;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.lanmetro.debugtools.DebugLog;

public class LicenseActivity extends AbstractAbouItemActivity {

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_license;
    }
    /**
     * One view per entry, matching contentText1 to contentText11 in activity_license; each is set
     * once in onCreate.
     */
    private TextView		mTextLicense1			= null;
    private TextView		mTextLicense2			= null;
    private TextView		mTextLicense3			= null;
    private TextView		mTextLicense4			= null;
    private TextView		mTextLicense5			= null;
    private TextView		mTextLicense6			= null;
    private TextView		mTextLicense7			= null;
    private TextView		mTextLicense8			= null;
    private TextView		mTextLicense9			= null;
    private TextView		mTextLicense10			= null;
    private TextView		mTextLicense11			= null;

    /**
     * Several entries share the Apache 2.0 address, and the MIT one is used twice.
     */
    public static final String APACHE20_LINK = "http://www.apache.org/licenses/LICENSE-2.0.html";
    public static final String MIT_LINK = "http://opensource.org/licenses/mit-license.php";
    public static final String BSD_LINK = "http://opensource.org/licenses/BSD-2-Clause";
    public static final String LGPL_LINK = "http://www.gnu.org/licenses/lgpl-2.1.txt";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // license_content is used as a format string with the app name as its one argument; a
            // format or lookup exception is only logged, and the entries below still get built.
            String strDisplayContent = String.format(getString(R.string.license_content), (getString(R.string.appName)));
            ((TextView) findViewById(R.id.contentText)).setText(strDisplayContent);
        }catch (Exception e) {
            DebugLog.log("Exception: " + e.toString());
        }
        // Each pair looks up the view, then fills it; the ids must exist, because setHyberLink
        // uses the view without a null check.
        mTextLicense1 = (TextView) findViewById(R.id.contentText1);
        setHyberLink(R.string.oi_file_manager, R.string.apache2, APACHE20_LINK, mTextLicense1);

        mTextLicense2 = (TextView) findViewById(R.id.contentText2);
        setHyberLink(R.string.imagezoom, R.string.mit, MIT_LINK, mTextLicense2);

        mTextLicense3 = (TextView) findViewById(R.id.contentText3);
        setHyberLink(R.string.clink210, R.string.bsd, BSD_LINK, mTextLicense3);

        mTextLicense4 = (TextView) findViewById(R.id.contentText4);
        setHyberLink(R.string.commonscodec15, R.string.apache2, APACHE20_LINK, mTextLicense4);

        mTextLicense5 = (TextView) findViewById(R.id.contentText5);
        setHyberLink(R.string.commonsio14, R.string.apache2, APACHE20_LINK, mTextLicense5);

        mTextLicense6 = (TextView) findViewById(R.id.contentText6);
        setHyberLink(R.string.microlog4android, R.string.apache2, APACHE20_LINK, mTextLicense6);

        mTextLicense7 = (TextView) findViewById(R.id.contentText7);
        setHyberLink(R.string.universal_image_loader_library, R.string.apache2, APACHE20_LINK, mTextLicense7);

        mTextLicense8 = (TextView) findViewById(R.id.contentText8);
        setHyberLink(R.string.jackrabbit_webdav, R.string.apache2, APACHE20_LINK, mTextLicense8);

        mTextLicense9 = (TextView) findViewById(R.id.contentText9);
        setHyberLink(R.string.jsoup, R.string.mit, MIT_LINK, mTextLicense9);

        mTextLicense10 = (TextView) findViewById(R.id.contentText10);
        setHyberLink(R.string.httpmime, R.string.apache2, APACHE20_LINK, mTextLicense10);

        mTextLicense11 = (TextView) findViewById(R.id.contentText11);
        setHyberLink(R.string.libvlc, R.string.lgpl21, LGPL_LINK, mTextLicense11);
    }

    /**
     * Joins the two strings and links only the license part. With a 10-character name and a
     * 7-character license, the URLSpan covers indices 10 to 17. EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either edge outside the link.
     */
    private void setHyberLink(int nameId, int linkId, String licenseLink, TextView textviewLicense) {
        String textName = getResources().getString(nameId);
        String textLicense = getResources().getString(linkId);
        String allText = textName + textLicense;
        SpannableString sp = new SpannableString(allText);
        sp.setSpan(new URLSpan(licenseLink),  textName.length(),allText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textviewLicense.setText(sp);
        // Without LinkMovementMethod the span is drawn but taps on it do nothing; with it, a tap
        // runs the URLSpan's click, which opens the address.
        textviewLicense.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected int getTitleId() {
        return R.string.license;
    }

}
