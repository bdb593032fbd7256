/*
 * Shows a toast only when SystemConfig.ENABLE_DEBUG_TOAST is 1 and both context and text are
 * non-null; otherwise the call does nothing.
 */
package com.zendavel.qsync.common;

import android.content.Context;
import android.widget.Toast;

/**
 * 只有在 SystemConfig.ENABLE_DEBUG_TOAST 為 1 的時候開啟。
 */
public class ConfigDebugToast {
    public static void show(Context context, String text, int length){
        if(SystemConfig.ENABLE_DEBUG_TOAST == 1 &&
                context != null && text != null) {
            Toast.makeText(context, text, length).show();
        }
    }
}
