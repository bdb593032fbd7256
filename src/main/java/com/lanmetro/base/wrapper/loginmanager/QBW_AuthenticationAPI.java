package com.lanmetro.base.wrapper.loginmanager;

import android.os.Handler;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * What the session manager needs from the app to sign in to a NAS and keep the session: the app
 * gives its own implementation (the login against the NAS's HTTP API) through
 * QBW_SessionManagerConfiguration. Results and error codes go into the QBW_CommandResultController.
 */
public interface QBW_AuthenticationAPI {

    QCL_Session login(QBW_AuthInfo info, QBW_CommandResultController commandResultController);

    QCL_Session loginTwoStepVerification(QBW_AuthInfo info, QBW_CommandResultController commandResultController, int verifyType);

    boolean logout(QCL_Session session, QBW_CommandResultController commandResultController);

    boolean qsyncLogout(QCL_Session session, QBW_CommandResultController commandResultController);

    /** True while the session's sid is still accepted by the NAS. */
    boolean verify(QCL_Session session, QBW_CommandResultController commandResultController);

    int getQsyncSid(QCL_Session session, QBW_CommandResultController commandResultController);

    String getSecurityQuestion(QCL_Server server, QBW_CommandResultController commandResultController);

    int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController commandResultController);

    int getStationInstallStatus(QBW_CommandResultController commandResultController);

    boolean isInstallStationVolumeSelectable(QBW_CommandResultController commandResultController);

    boolean installStation(Object nasObject, String volumeIndex, QBW_CommandResultController commandResultController, Handler mHandler);

    boolean enableStation(Object nasObject, QBW_CommandResultController commandResultController);

    boolean enableWebServer(Object nasObject, QBW_CommandResultController commandResultController);

    void updateQDKServerInfo(QCL_Session qCLSession);

    boolean validateStationStatus(QCL_Session session, QBW_CommandResultController commandResultController);
}
