/*
 * Launches the customer portal flow by choosing which QID account to use and handing that account
 * to a QCP_GetQidInfoTask. Callers construct it with a page type, optionally call the setters,
 * then call start. The setter values must be set before start, because createIntentWithData copies
 * them into a new intent each time a task or the login screen is launched. start first tries the
 * credentials held by QCP_QIDInfoStroageUtil, then falls back to the QID rows in the local
 * database. Several rows bring up a bottom-sheet picker, one row is used directly, and none opens
 * the QCP_QidLogin screen.
 */
package com.lanmetro.customerportallibrary.support;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SQLiteDatabaseManager;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.customerportallibrary.R;
import com.lanmetro.customerportallibrary.qid.QCP_GetQidInfoTask;
import com.lanmetro.customerportallibrary.qid.QCP_QidLogin;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;

import java.io.File;
import java.util.ArrayList;

public class QCP_CustomerPortal {

    /**
     * Device details forwarded as intent extras; createIntentWithData skips empty strings, so any
     * setter left uncalled adds nothing.
     */
    private String mFirmware = "";
    private String mNasModel = "";
    private String mNasDisplay = "";
    private String mStationName = "";
    private String mStationVersion = "";

    /**
     * Always put in the intent; the constructor replaces this default of 1.
     */
    private int mPageType = 1;

    public QCP_CustomerPortal(int pageType) {
        mPageType = pageType;
    }

    public void setFirmware(final String firmware) {
        mFirmware = firmware;
    }

    public void setNasModel(final String nasModel) {
        mNasModel = nasModel;
    }

    public void setNasDisplay(final String nasDisplay) {
        mNasDisplay = nasDisplay;
    }

    public void setStationName(final String stationName) {
        mStationName = stationName;
    }

    public void setStationVersion(final String stationVersion) {
        mStationVersion = stationVersion;
    }

    /**
     * Returns without action on a null context. The database fallback runs when any one of the
     * three stored values is empty, because the task needs all three.
     */
    public void start(final Context context) {
        if(context == null) {
            return;
        }

        String qidUserID = QCP_QIDInfoStroageUtil.getQCPUserId(context);
        String accessToken = QCP_QIDInfoStroageUtil.getQCPAccessToken(context);
        String refresh_token = QCP_QIDInfoStroageUtil.getQCPRefreshToken(context);

        if(qidUserID.isEmpty() || accessToken.isEmpty() || refresh_token.isEmpty()) {
            Cursor cursor = null;
            String databaseName = QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context);
            int databaseVersion = QCL_SQLiteDatabaseManager.getDefaultDatabaseVersion(context);

            // Any exception from the query or the branches below is only printed, so the user sees
            // no screen change.
            try {
                cursor = new QCL_QidInfoDatabaseManager(context, databaseName, null, databaseVersion).query();

                if (cursor == null) {
                    return;
                }

                // Positions on the first row so that the single-account branch reads that row in
                // getQidInfo.
                cursor.moveToFirst();
                int accountCount = cursor.getCount();
                if (accountCount > 1) {
                    // 進入選帳號
                    showChoiceQidDialog(context, cursor);
                    return;
                } else if (accountCount == 1) {
                    // get qid info
                    ContentValues contentValues = getQidInfo(cursor);
                    startGetQidInfoTask(context, contentValues);
                    return;
                }

                // Reached only with zero rows: no account is known, so the login activity opens
                // with the same extras a task would get.
                Intent intent = createIntentWithData();
                intent.setClass(context, QCP_QidLogin.class);
                context.startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early returns from the account branches.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            QCP_GetQidInfoTask task = new QCP_GetQidInfoTask(context, qidUserID, accessToken, refresh_token);
            task.setLastPageIntent(createIntentWithData());
            task.setCustomerPortal(this);
            task.execute();
        }
    }

    /**
     * Builds one clickable row per readable record. Each row keeps its ContentValues as a view
     * tag, so the click handler needs no cursor, which start closes once this method returns.
     */
    protected void showChoiceQidDialog(final Context context, Cursor cursorQidInfos) {
        if(context != null && cursorQidInfos != null) {
            final BottomSheetDialog dialog = new BottomSheetDialog(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rootView = inflater.inflate(R.layout.qcp_choice_qid_dialog, null);
            LinearLayout layoutManageQidList = (LinearLayout) rootView.findViewById(R.id.manage_qid);
            cursorQidInfos.moveToFirst();
            // A do-while handles the first row without a prior check. Rows whose values cannot be
            // read are skipped, and continue still reaches the isAfterLast test after advancing.
            do {
                ContentValues qidInfo = getQidInfo(cursorQidInfos);
                if (qidInfo == null) {
                    cursorQidInfos.moveToNext();
                    continue;
                }

                View qidAccountItem = View.inflate(context, R.layout.qcp_custom_setting_qid_account_item, null);
                TextView qid_account_info = (TextView) qidAccountItem.findViewById(R.id.qid_account_info);
                TextView short_nickname = (TextView) qidAccountItem.findViewById(R.id.short_nickname);
                ImageView qidPhoto = (ImageView) qidAccountItem.findViewById(R.id.accout_img);
                ImageView accout_img_transparent = (ImageView) qidAccountItem.findViewById(R.id.accout_img_transparent);
                LinearLayout qid_account_area = (LinearLayout) qidAccountItem.findViewById(R.id.qid_account_area);

                String qid = qidInfo.getAsString("qid");
                String nickname = getNickInfo(qidInfo);
                StringBuffer str = new StringBuffer(nickname);

                if (qid_account_info != null) {
                    qid_account_info.setText(nickname);
                }

                // The avatar falls back to the first letter of the nickname, e.g. "Amy" shows "A".
                if (short_nickname != null) {
                    short_nickname.setText(String.valueOf(str.charAt(0)));
                }

                if (qidPhoto != null) {
                    File qidIcon = QCL_CloudUtil.getQIDIconPath(context, qid);
                    // When a cached icon file exists, it replaces the letter and the transparent
                    // overlay image is shown on top.
                    if (qidIcon != null && qidIcon.exists()) {
                        qidPhoto.setImageBitmap(BitmapFactory.decodeFile(qidIcon.getAbsolutePath()));
                        if (short_nickname != null) {
                            short_nickname.setVisibility(View.GONE);
                        }
                        if (accout_img_transparent != null) {
                            accout_img_transparent.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (accout_img_transparent != null) {
                            accout_img_transparent.setVisibility(View.GONE);
                        }
                    }
                }

                if (qid_account_area != null) {
                    qid_account_area.setTag(qidInfo);
                    qid_account_area.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the task for the tapped account, then closes the picker
                            // whether or not the tag held values.
                            if (v != null && v.getTag() instanceof ContentValues) {
                                ContentValues qidInfo = (ContentValues) v.getTag();
                                if (qidInfo != null) {
                                    startGetQidInfoTask(v.getContext(), qidInfo);
                                }
                            }
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }

                layoutManageQidList.addView(qidAccountItem);
                cursorQidInfos.moveToNext();
            } while (!cursorQidInfos.isAfterLast());
            dialog.setContentView(rootView);

            // The parent view exists only after setContentView, so this step must follow it; the
            // sheet opens fully expanded.
            BottomSheetBehavior behavior = BottomSheetBehavior.from((View) rootView.getParent());
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The height is read on show because the root view has been laid out by then,
                    // so the peek height covers the whole list.
                    behavior.setPeekHeight(rootView.getHeight());
                }
            });

            dialog.show();
        }
    }

    /**
     * Shared by the single-account path and the picker taps. It reads the qid, access token and
     * refresh token from the row values, then attaches the same return intent and portal as the
     * stored-credentials path does.
     */
    protected void startGetQidInfoTask(Context context, ContentValues cv) {

        String QID= cv.getAsString("qid");
        String QID_access_token = cv.getAsString("access_token");
        String QID_refresh_token = cv.getAsString("refresh_token");

        QCP_GetQidInfoTask task = new QCP_GetQidInfoTask(context, QID, QID_access_token, QID_refresh_token);
        task.setLastPageIntent(createIntentWithData());
        task.setCustomerPortal(this);
        task.execute();
    }

    /**
     * Copies the seven columns of the cursor's current row without moving the cursor. Returns null
     * for a null or closed cursor, or when any read throws, such as for a missing column.
     */
    protected ContentValues getQidInfo(Cursor cursor) {
        ContentValues qidInfos = new ContentValues();
        try {
            if (cursor != null && !cursor.isClosed()) {
                qidInfos.put("access_token",cursor.getString(cursor.getColumnIndex("access_token")));
                qidInfos.put("refresh_token",cursor.getString(cursor.getColumnIndex("refresh_token")));
                qidInfos.put("qid",cursor.getString(cursor.getColumnIndex("qid")));
                qidInfos.put("qid_email",cursor.getString(cursor.getColumnIndex("qid_email")));
                qidInfos.put("qid_phone",cursor.getString(cursor.getColumnIndex("qid_phone")));
                qidInfos.put("qid_display_name",cursor.getString(cursor.getColumnIndex("qid_display_name")));
                qidInfos.put("qid_user_id", cursor.getString(cursor.getColumnIndex("qid_user_id")));

                return qidInfos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks a label in this order: display name, first email, first phone, qid, then an empty
     * string. For example, an empty display name and an email field that parses to a one-item list
     * returns that email.
     */
    protected String getNickInfo(ContentValues qidInfo) {
        if (qidInfo == null) {
            return "";
        }
        try {
            String nick = qidInfo.getAsString("qid_display_name");
            if (nick != null && !nick.isEmpty()) { // QID nick
                return nick;
            }

            ArrayList<String> emails = QCL_CloudUtil.converStringToDataArrayList(qidInfo.getAsString("qid_email"));
            if (emails != null && emails.size() > 0) { // email
                return emails.get(0);
            }

            ArrayList<String> phone = QCL_CloudUtil.converStringToDataArrayList(qidInfo.getAsString("qid_phone"));
            if (phone != null && phone.size() > 0) {
                return phone.get(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when none of the three fields yields a value, or when parsing throws.
        String qid = qidInfo.getAsString("qid");
        if (qid != null) {
            return qid;
        }

        return "";
    }

    /**
     * Builds a fresh intent with no target; each caller sets the target. The page type is always
     * added, and the other extras only when they are non-empty, e.g. an mNasModel of "" adds no
     * KEY_NAS_MODEL.
     */
    private Intent createIntentWithData() {
        Intent intent = new Intent();

        intent.putExtra(QCP_DefineValue.KEY_PAGE_TYPE, mPageType);

        if(!(mFirmware == null || mFirmware.isEmpty())) {
            intent.putExtra(QCP_DefineValue.KEY_FIRMWARE_VERSION, mFirmware);
        }

        if(!(mNasModel == null || mNasModel.isEmpty())) {
            intent.putExtra(QCP_DefineValue.KEY_NAS_MODEL, mNasModel);
        }

        if(!(mNasDisplay == null || mNasDisplay.isEmpty())) {
            intent.putExtra(QCP_DefineValue.KEY_NAS_DISPLAY, mNasDisplay);
        }

        if(!(mStationName == null || mStationName.isEmpty())) {
            intent.putExtra(QCP_DefineValue.KEY_STATION_NAME, mStationName);
        }

        if(!(mStationVersion == null || mStationVersion.isEmpty())) {
            intent.putExtra(QCP_DefineValue.KEY_STATION_VERSION, mStationVersion);
        }
        return intent;
    }
}
