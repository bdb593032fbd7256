/*
 * Runs a background lookup of a QID account's profile and then sends the user on according to the
 * outcome. A waiting dialog is shown first. doInBackground then checks the access token and the
 * network, asks the controller for the profile and, on success, stores the profile and the tokens.
 * It returns a numeric code. onPostExecute dismisses the dialog and maps that code: 0 opens the
 * support activity, 2 opens the QID sign-in screen, 3 shows a no-network alert, and any other
 * nonzero code shows a server-error alert. An optional last-page intent, set before execution,
 * becomes the base of either outgoing intent, so its extras carry over.
 */
package com.lanmetro.customerportallibrary.qid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.customerportallibrary.R;
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal;
import com.lanmetro.customerportallibrary.support.QCP_SupportActivity;
import com.lanmetro.customerportallibrary.tutkcontroller.VlinkController1_1;
import com.lanmetro.customerportallibrary.util.QCP_DialogManager;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;

/**
 * Result codes are 0 for success, 1 for any exception, 2 for a missing access token and 3 for no
 * network; other values come straight from fetchQidMeInfo.
 */
public class QCP_GetQidInfoTask extends AsyncTask<Void, Void, Integer> {
    private Context mContext;
    private String mQid;
    private String mRefreshToken;
    private String mAccessToken;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
     */
    private Dialog mWaitingDialog;
    /**
     * When null, outgoing intents start empty; otherwise they start as a copy of it, so this
     * intent itself is never modified.
     */
    private Intent mLastPageIntent;
    private QCP_CustomerPortal mCustomerPortal;
    /**
     * Assigned only after the token and network checks pass, so it stays null for codes 2 and 3.
     */
    private VlinkController1_1 mVlinkController;

    /**
     * The context is used to start activities and to show dialogs, and it is passed to the network
     * check and the storage helpers.
     */
    public QCP_GetQidInfoTask(@NonNull Context context, String qid, String accessToken, String refreshToken){
        mContext = context;
        mQid = qid;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown before doInBackground starts, so the user sees progress for the whole lookup.
        mWaitingDialog = QCP_DialogManager.showTransparentDialog(mContext, false, true, "", null);
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        // A null or empty token is reported as code 2 without any network call, which leads to the
        // sign-in screen.
        if(mAccessToken == null || mAccessToken.isEmpty()){
            return 2;
        }


        try {
            // Checked before the controller is built, so an offline device never reaches
            // fetchQidMeInfo.
            if (!QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                return 3;
            }
            mVlinkController = new VlinkController1_1(mContext);
            int resultCode = mVlinkController.fetchQidMeInfo(mQid, mAccessToken, mRefreshToken);

            if(resultCode == 0){
                // Profile and tokens are saved only when the fetch returns 0, so later reads of
                // stored values reflect the last successful fetch.
                QCP_QIDInfoStroageUtil.setQCPQIDUserInfo(mContext, mQid, mVlinkController.getQIDEmail(),
                        mVlinkController.getQIDPhone(), mVlinkController.getQIDDisplayName(),
                        mVlinkController.getQIDLastName());
                //save qid token info
                QCP_QIDInfoStroageUtil.setQCPQIDTokenInfo(mContext, mAccessToken, mRefreshToken);
            }

            return new Integer(resultCode);
        }catch (Exception e){
            // Any exception becomes code 1, which falls into the generic server-error dialog.
            e.printStackTrace();
            return new Integer(1);
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);

        // Dismissed before any branch, so the dialog closes whatever the result.
        if(mWaitingDialog != null){
            mWaitingDialog.dismiss();
        }


        if(integer.intValue() == 0 && mVlinkController != null){
            //login successfully
            Intent intent;
            if(mLastPageIntent == null){
                intent = new Intent();
            }else{
                // The copy keeps the last page's action, data and extras, and setClass then
                // redirects it. For example, an extra X from the last page reaches the support
                // activity together with key_contact_id.
                intent = new Intent(mLastPageIntent);
            }
            intent.setClass(mContext, QCP_SupportActivity.class);
            String contactId = mVlinkController.getContactId();
            // The contact id extra is added only when the controller returns a non-empty value.
            if(contactId != null && !contactId.isEmpty()){
                intent.putExtra("key_contact_id", contactId);
            }
            mContext.startActivity(intent);
        }else if(integer.intValue() == 3){
            //no network
            showNoNetworkAlarm(mContext);
        }else if(integer.intValue() == 2){
            //token expired
            showTokenExpireDialog(mContext);
        }else if(integer.intValue() == 0){
            //do nothing

        }else{
            //display error dialog
            showGetCloudServerFailedDlg(mContext);
        }
    }

    /**
     * Takes effect only if called before the task reaches onPostExecute.
     */
    public void setLastPageIntent(Intent intent){
        mLastPageIntent = intent;
    }

    public void setCustomerPortal(QCP_CustomerPortal customerPortal){
        mCustomerPortal = customerPortal;
    }

    /**
     * Builds the alert inside a Runnable and runs it on the main thread. An Activity uses
     * runOnUiThread; any other context posts it to a Handler on the application's main looper.
     */
    private void showGetCloudServerFailedDlg(Context context){
        if(context == null)
            return;
        try{
            Runnable showDialogRunnable = new Runnable() {
                @Override
                public void run() {
                    String title, message;
                    title = context.getResources().getString(R.string.qid_signin_failed_server_error);

                    message = context.getResources().getString(R.string.qid_signin_failed_server_error_message);
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    // Touching outside does not close the dialog, so the user must press the
                    // confirm button.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            };

            if(context instanceof Activity){
                ((Activity)context).runOnUiThread(showDialogRunnable);
            }else{
                Context applicationContext = context.getApplicationContext();
                Handler handler = new Handler(applicationContext.getMainLooper());
                handler.post(showDialogRunnable);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same main-thread dialog pattern as the server-error alert, with no-network strings and a
     * "yes" button.
     */
    private void showNoNetworkAlarm(Context context){
        if(context == null)
            return;
        try{
            Runnable showDialogRunnable = new Runnable() {
                @Override
                public void run() {
                    String title, message;
                    title = context.getResources().getString(R.string.qid_signin_failed_no_network);

                    message = context.getResources().getString(R.string.qid_signin_failed_no_network_message);
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            };

            if(context instanceof Activity){
                ((Activity)context).runOnUiThread(showDialogRunnable);
            }else{
                Context applicationContext = context.getApplicationContext();
                Handler handler = new Handler(applicationContext.getMainLooper());
                handler.post(showDialogRunnable);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows no dialog. It picks the stored QID email, or falls back to a lookup by mQid when that
     * email is empty, and opens the sign-in screen with the stored user id.
     */
    private void showTokenExpireDialog(Context context){
        if(context == null)
            return;
        try{
            String email =  QCP_QIDInfoStroageUtil.getQCPQidEmail(context);
            if(email.isEmpty()){
                email = QCL_CloudUtil.getEmailInfo(context, mQid);
            }
            startSignInQidActivity(email, QCP_QIDInfoStroageUtil.getQCPUserId(context));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the first non-empty value among the stored display name, stored email and stored
     * phone, then mQid if it contains "@", and otherwise "". For example, with an empty display
     * name and a stored email "a@b", it returns "a@b".
     */
    private String getNickInfo(Context context){
        if(context == null) {
            return "";
        }

        try{
            String displayName = "";
            displayName = QCP_QIDInfoStroageUtil.getQCPDisplayName(context);
            if(displayName != null && !displayName.isEmpty()){
                return displayName;
            }
            String qid = "";
            qid = QCP_QIDInfoStroageUtil.getQCPQidEmail(context);
            if(qid != null && !qid.isEmpty()){
                return qid;
            }
            String phone = "";
            phone = QCP_QIDInfoStroageUtil.getQCPPhone(context);
            if(phone != null && !phone.isEmpty()){
                return phone;
            }
            // Reached only when all three stored values are null or empty.
            if(mQid.contains("@")){
                return mQid;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The email and user id extras are added only when non-empty, so the sign-in screen receives
     * neither key when nothing is known.
     */
    private void startSignInQidActivity(String email, String qidUserId){
        Intent intent;
        if(mLastPageIntent == null){
            intent = new Intent();
        }else{
            intent = new Intent(mLastPageIntent);
        }
        // Overrides any component from the copied last-page intent, so the sign-in activity is
        // always the target.
        intent.setClass(mContext, QCP_QidLogin.class);
        if(email != null && !email.isEmpty()) {
            intent.putExtra("key_email", email);
        }
        if(qidUserId != null && !qidUserId.isEmpty()) {
            intent.putExtra("key_qiduser_id", qidUserId);
        }
        mContext.startActivity(intent);
    }
}
