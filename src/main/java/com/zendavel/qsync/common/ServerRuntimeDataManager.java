/*
 * Process-wide static holder for the current QBW_ServerController: it is null until
 * setServerController runs, the last value set wins, and access is not synchronized.
 */
package com.zendavel.qsync.common;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;

public class ServerRuntimeDataManager {
    private static QBW_ServerController serverController;

    public static void setServerController(QBW_ServerController serverController) {
        ServerRuntimeDataManager.serverController = serverController;
    }

    public static QBW_ServerController getServerController() {
        return serverController;
    }
}
