/*
 * A broadcast receiver whose onReceive takes no action on any intent it gets.
 */
package com.zendavel.qsync.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@Deprecated
public class NotificationIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
