/*
 * Lazily creates one QBW_QidController from the first context passed to getInstance and returns it
 * on every later call; synchronization prevents creating two.
 */
package com.zendavel.qsync.common;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;

public class QidControllerManager {
    private static QBW_QidController sQidController = null;

    public synchronized static QBW_QidController  getInstance(Context context){
        if (sQidController == null){
            sQidController = new QBW_QidController(context);
        }
        return sQidController;
    }
}
