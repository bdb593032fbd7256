package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.Context;

/**
 * Keeps the cloud IDs (QIDs) the app is signed in with; the app holds one instance
 * (QidControllerManager).
 */
public class QBW_QidController {

    private Context mContext = null;

    public QBW_QidController(Context context) {
        mContext = context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
