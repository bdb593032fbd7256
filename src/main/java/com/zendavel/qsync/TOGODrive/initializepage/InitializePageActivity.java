/*
 * Walks the user through one or two password pages, a Wi-Fi key page and an admin password page,
 * chosen by the "array" string list in the launching intent. The pager cannot be swiped, so pages
 * change only through the menu action. "Next" validates and keeps the Wi-Fi key, then advances.
 * "Done" validates the current page, records both don't-show-again flags and sends the kept keys
 * to the device on a worker thread. A delayed main-thread runnable waits for that thread, stores
 * an accepted admin password in the selected server record, then reports failure or asks the user
 * to reconnect.
 */
package com.zendavel.qsync.TOGODrive.initializepage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class InitializePageActivity extends CommonActionBarActivity {

    /**
     * Setting-type strings from the "array" extra. Only SETTING_TYPE_WIFI and
     * SETTING_TYPE_ADMIN_PW are compared against. A size of exactly 2 selects the next-then-done
     * flow and position-based page content; any other size is treated as a single page.
     */
    private ArrayList<String> setupTypeArray;
    private final String SETTING_TYPE_WIFI = "setupWiFiSecurity";
    private final String SETTING_TYPE_ADMIN_PW = "setupAdminPw";
    private Pager pager;
    /**
     * Index of the shown page, into setupTypeArray. It is also the prefix of the password fields'
     * view tags. It starts at 0 and only moves to 1 in the two-page flow.
     */
    private int currentIndex = 0;
    /**
     * These keys passed validation. showErrorMessage clears the one for the current page type. An
     * empty admin key later means the server record is left unchanged.
     */
    private String validWiFiKey = "";
    private String validAdminKey = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_initialize_page;
    }

    /**
     * setTitle must run before setViewPager and the menu build, because the adapter's page count
     * and the menu choice both read setupTypeArray.
     */
    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null) {
            SelServer = intent.getParcelableExtra("server");

            setTitle();
            setButton();
        }

        setViewPager();

        if(mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            // The up button is labelled as cancel and arrives in onOptionsItemSelected as
            // android.R.id.home.
            mActionBar.setTitle(R.string.cancel);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // For the list [setupWiFiSecurity, setupAdminPw], index 0 inflates the next menu. After
        // invalidateOptionsMenu at index 1, the done menu is inflated. Type matching here is
        // case-insensitive.
        if(setupTypeArray.size() == 2) {
            if (setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
                inflater.inflate(R.menu.qgenie_setting_next, menu);
            } else {
                inflater.inflate(R.menu.qgenie_setting_done, menu);
            }
        }else {
            inflater.inflate(R.menu.qgenie_setting_done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                // In the two-page flow, position 0 is always checked as a Wi-Fi page whatever the
                // list order, just as the adapter lays out position 0.
                if (setupTypeArray.size() == 2 && currentIndex == 0) {
                    // "Next" on the Wi-Fi page: the key is checked and kept, then the admin page shows
                    EditText passwordET = (EditText) pager.findViewWithTag(currentIndex + "_edit");
                    EditText rePasswordET = (EditText) pager.findViewWithTag(currentIndex + "_reEdit");
                    String errorStr = checkWiFiKeyValid(passwordET.getText().toString(), rePasswordET.getText().toString());
                    if (errorStr.length() != 0) {
                        showErrorMessage(errorStr);
                    } else {
                        validWiFiKey = passwordET.getText().toString();
                        // Pre-increment moves currentIndex to 1 before the page switch, so later
                        // tag lookups ("1_edit") reach the admin page's fields.
                        pager.setCurrentItem(++currentIndex);
                        invalidateOptionsMenu();
                    }
                } else {
                    doneButtonOnClickListener.onClick(null);
                }
                return true;
            case android.R.id.home:
                // "Cancel" keeps the page's don't-show-again choice
                finishOnClickListener.onClick(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only loads setupTypeArray from the "array" extra.
     */
    private void setTitle() {
        Intent intent = getIntent();
        setupTypeArray = intent.getStringArrayListExtra("array");
    }

    private void setButton() {
        if(setupTypeArray.size() == 2) {
            setNextAction();
        }else {
            setDoneAction();
        }
    }

    private void setGoBackAction() {

        setDoneAction();
    }

    private void setNextAction() {
    }

    private void setDoneAction() {
    }

    /**
     * Writes the flag only for the current page's type: 1 if the box is ticked, else 0. For
     * example, cancelling on the admin page with the box ticked stores
     * qgenie_dont_show_again_admin=1 and leaves the Wi-Fi flag untouched.
     */
    View.OnClickListener finishOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SharedPreferences qGenieSetting = getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor qGenieSettingPrefsEditor = qGenieSetting.edit();
            CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
            if(setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI))
                qGenieSettingPrefsEditor.putInt("qgenie_dont_show_again_wifi", checkBox.isChecked() ? 1: 0);
            else
                qGenieSettingPrefsEditor.putInt("qgenie_dont_show_again_admin", checkBox.isChecked() ? 1: 0);
            // commit writes synchronously, so the flag is stored before finish closes the page.
            qGenieSettingPrefsEditor.commit();
            finish();
        }
    };


    View.OnClickListener doneButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Fields are found by the "<position>_edit" and "<position>_reEdit" tags set in
            // instantiateItem. findViewWithTag compares with equals, so the rebuilt strings match.
            EditText passwordET = (EditText)pager.findViewWithTag(currentIndex+"_edit");
            EditText rePasswordET = (EditText)pager.findViewWithTag(currentIndex+"_reEdit");
            String password = passwordET.getText().toString();
            String rePassword = rePasswordET.getText().toString();
            String errorStr;
            if(setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
                errorStr = checkWiFiKeyValid(password, rePassword);
            } else {
                errorStr = checkAdminKeyValid(password, rePassword);
            }

            // On error the page stays open. showErrorMessage has already cleared the kept key for
            // this type.
            if(errorStr.length()!=0){
                showErrorMessage(errorStr);
                return;
            } else {
                if(setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI))
                    validWiFiKey = password;
                else
                    validAdminKey = password;
            }

            //submit
            SharedPreferences qGenieSetting = getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor qGenieSettingPrefsEditor = qGenieSetting.edit();
            // Both flags become 1 even when only one page was shown, so a successful submit
            // suppresses both pages.
            qGenieSettingPrefsEditor.putInt("qgenie_dont_show_again_wifi", 1);
            qGenieSettingPrefsEditor.putInt("qgenie_dont_show_again_admin", 1);
            qGenieSettingPrefsEditor.commit();
            final Dialog progressDialog = new Dialog(InitializePageActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_progress);
            TextView txtProcess = (TextView) progressDialog.findViewById(R.id.txtdialogdelete);
            txtProcess.setVisibility(View.GONE);
            progressDialog.setCancelable(false);
            progressDialog.show();
             // A one-element array lets both anonymous runnables share the device result. The
             // worker writes it, and the delayed runnable reads it only after isAlive returns
             // false. By the Java memory model, that makes the worker's writes, including the key
             // fields, visible to the reader.
             final boolean[] taken = {false};
             Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // A type missing from the list is sent as an empty string. For example, the
                    // list [setupAdminPw] sends "" as the Wi-Fi key.
                    if(!setupTypeArray.contains(SETTING_TYPE_WIFI)) {
                        validWiFiKey = "";
                    }
                    if(!setupTypeArray.contains(SETTING_TYPE_ADMIN_PW)) {
                        validAdminKey = "";
                    }
                    // A refused or failed change leaves the stored password as it is
                    taken[0] = Device.setWiFiSecAndAdminPw(validWiFiKey, validAdminKey);
                    if (!taken[0])
                        validAdminKey = "";
                }
            });
            // The worker touches only the key fields and taken; every dialog and view work waits
            // for the main-thread runnable below.
            thread.start();
            // The stored-password update and, while this page stands, the reconnect prompt run on
            // the main thread 15000 ms (15 s) after submission, or once the worker thread has
            // finished if that is later. The progress dialog cannot be cancelled and stays up for
            // that whole span.
            new Handler().postDelayed(new Runnable() {
                // Handler() binds to the calling thread's looper, the main thread here, and
                // reposting this repeats the check. If the worker returns at 17.5 s, the checks at
                // 15, 16 and 17 s find it alive and the one at 18 s proceeds.
                public void run() {
                    // The device has not answered yet: look again in a second
                    if (thread.isAlive()) {
                        new Handler().postDelayed(this, 1000);
                        return;
                    }
                    // This runs before the isDestroyed check, so the server record gets the new
                    // password even when no prompt is shown. An empty key skips it: the type was
                    // not in the list, validation failed, or the device refused.
                    if(validAdminKey.length()!= 0) {
                        SelServer.setPassword(validAdminKey);
                        ServerRuntimeDataManager.getServerController().updateServer(SelServer.getUniqueID(), SelServer);
                    }
                    // Recreated during the wait (e.g. turned): this page's windows are gone, so no prompt
                    if (isDestroyed())
                        return;

                    // Dismissed only while this page still exists, after the isDestroyed check.
                    progressDialog.dismiss();
                    // The device did not take the change: say so, not that the settings are saved
                    if (!taken[0]) {
                        showErrorMessage(getString(R.string.cannot_communicate));
                        return;
                    }
                    CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(InitializePageActivity.this);
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(R.string.please_reconnect_qgenie);
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent mainIntent = new Intent();
                            // With CLEAR_TOP, if a ServerLoginActivity is already in the task, the
                            // activities above it are closed.
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                            mainIntent.setClass(InitializePageActivity.this, ServerLoginActivity.class);
                            startActivity(mainIntent);
                        }
                    });
                    alertDialog.show();
                }
            }, 15000);
        }
    };

    /**
     * Order of checks: mismatch first, then emptiness, then the key-format rules in Utilities.
     * Callers treat an empty result as valid. For example, "abc" against "abd" gives the retype
     * message, and "" against "" gives the input prompt.
     */
    private String checkWiFiKeyValid(String password, String rePassword) {
        if (!password.equals(rePassword)) {
            return getString(R.string.retype_password_not_same);
        }

        if (password.length() == 0 || rePassword.length() == 0) {
            return getString(R.string.input_password);
        }
        return Utilities.valid_wl_sec_wpa_psk_key(password, getApplicationContext());

    }

    /**
     * Matching, emptiness and format rules for the admin password are all left to Utilities. An
     * empty result again means valid.
     */
    private String checkAdminKeyValid(String password, String rePassword) {
        return Utilities.isAdminPasswordVaild(password, rePassword, getApplicationContext());
    }

    /**
     * The dialog does not block. Clearing the current type's key means a failed attempt leaves no
     * stale value to submit; this also runs after a device failure in the delayed runnable.
     */
    private void showErrorMessage(String errorMsg) {
        CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(this);
        alertDialog.setMessage(errorMsg);
        alertDialog.setPositiveButton(R.string.ok, null);
        alertDialog.show();

        if(setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI))
            validWiFiKey = "";
        else
            validAdminKey = "";
    }

    /**
     * One page per entry in setupTypeArray. Each page is inflated fresh and its password fields
     * are tagged with its position.
     */
    public class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            return setupTypeArray.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This cast relies on instantiateItem returning the inflated page root, so
            // adapter_initialize_page's root must be a LinearLayout.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adapter_initialize_page, container, false);
            ImageView iconView = (ImageView)layout.findViewById(R.id.iconImgView);
            TextView desView = (TextView)layout.findViewById(R.id.desTextView);
            EditText passwordET = (EditText)layout.findViewById(R.id.etPassword);
            passwordET.setTag(position+"_edit");
            EditText rePasswordET = (EditText)layout.findViewById(R.id.etRetypePassword);
            rePasswordET.setTag(position+"_reEdit");

            // With two entries, the position picks the page content. Otherwise the single page
            // follows the type at currentIndex, compared case-sensitively, and anything other than
            // exactly "setupWiFiSecurity" gets the admin page.
            if(setupTypeArray.size() == 2) {
                switch (position) {
                    case 0:
                        iconView.setImageResource(R.drawable.icon_wifi_pw_init);
                        desView.setText(R.string.please_setup_wifi_sec);
                        passwordET.setHint(R.string.wpa_hint);
                        break;
                    case 1:
                        iconView.setImageResource(R.drawable.icon_admin_pw_init);
                        desView.setText(R.string.please_change_admin_pw);
                        passwordET.setHint(R.string.password);
                        break;
                }
            } else {
                if(setupTypeArray.get(currentIndex).equals(SETTING_TYPE_WIFI)) {
                    iconView.setImageResource(R.drawable.icon_wifi_pw_init);
                    desView.setText(R.string.please_setup_wifi_sec);
                    passwordET.setHint(R.string.wpa_hint);
                } else {
                    iconView.setImageResource(R.drawable.icon_admin_pw_init);
                    desView.setText(R.string.please_change_admin_pw);
                    passwordET.setHint(R.string.password);
                }
            }

            ((ViewPager) container).addView(layout);

            return layout;
        }
    }

    // ViewPager that ignores touch input, so pages cannot be swiped
    public static class Pager extends ViewPager {

        public Pager(Context context) {
            super(context);
        }

        public Pager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Never intercepting leaves touches to child views such as the password fields, while the
         * pager itself never scrolls from a swipe.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }

    }

    private void setViewPager() {
        // The layout's viewPager element must be this Pager class for the cast to succeed.
        pager = (Pager) findViewById(R.id.viewPager);
        final Adapter adapter = new Adapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentIndex);
        // All three callbacks are empty, so currentIndex changes only in onOptionsItemSelected,
        // never from page events.
        pager.setOnPageChangeListener(onPageChanged);
    }

    ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * Every key is reported unhandled without calling Activity's own onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
