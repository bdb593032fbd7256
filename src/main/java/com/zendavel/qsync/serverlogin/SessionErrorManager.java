package com.zendavel.qsync.serverlogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

/**
 * Called when a request still failed after signing in again: the session is dropped, so the next
 * request signs in afresh, and a refused password is told to the user.
 */
public class SessionErrorManager {

    private static SessionErrorManager sInstance = null;

    private SessionErrorManager() {
    }

    public static synchronized SessionErrorManager getInstance() {
        if (sInstance == null) {
            sInstance = new SessionErrorManager();
        }
        return sInstance;
    }

    public void handleSessionError(final Context context, QCL_Session session, QBW_CommandResultController commandResultController) {
        if (session == null) {
            return;
        }
        int errorCode = commandResultController != null ? commandResultController.getErrorCode() : 0;
        DebugLog.log("SessionErrorManager - session error, error code:" + errorCode);
        QBW_SessionManager.getSingletonObject().removeSession(session);
        // 3: the NAS refused the saved username or password
        if (errorCode == 3 && context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context.getApplicationContext(), R.string.login_error_wrong_username_or_password, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
