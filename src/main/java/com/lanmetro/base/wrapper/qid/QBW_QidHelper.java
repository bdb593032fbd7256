package com.lanmetro.base.wrapper.qid;

import android.content.Context;

import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.customerportallibrary.tutkcontroller.VlinkController1_1;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Keeps the stored cloud ID accounts up to date with the cloud ID portal.
 */
public class QBW_QidHelper {

    /**
     * On a worker thread, asks the portal for each stored QID's account info (name, phone, email)
     * and stores what it answers. An account the portal does not answer for keeps its stored info.
     */
    public static void updateAllQIDInfoByThread(final Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> qidList = QCL_CloudUtil.getQidListFromDB(appContext);
                if (qidList == null) {
                    return;
                }
                for (String qid : qidList) {
                    try {
                        String userId = QCL_CloudUtil.getUserIdByQid(appContext, qid);
                        String accessToken = QCL_CloudUtil.getAccessToken(appContext, qid, userId);
                        String refreshToken = QCL_CloudUtil.getRefreshToken(appContext, qid);
                        VlinkController1_1 vlinkController = new VlinkController1_1(appContext);
                        int result = vlinkController.fetchQidMeInfo(qid, accessToken, refreshToken);
                        if (result == VlinkController1_1.QID_SUCESS) {
                            QCL_CloudUtil.updateQidInfoIntoDB(appContext, qid, accessToken, refreshToken,
                                    vlinkController.getQIDDisplayName(), vlinkController.getQIDPhone(),
                                    vlinkController.getQIDEmail(), userId);
                        } else {
                            DebugLog.log("updateAllQIDInfoByThread - qid info not updated, result:" + result);
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            }
        }).start();
    }
}
