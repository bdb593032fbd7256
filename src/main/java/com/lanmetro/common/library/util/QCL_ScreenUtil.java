package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.res.Configuration;

public class QCL_ScreenUtil {

    /**
     * @return the screen size class, one of Configuration.SCREENLAYOUT_SIZE_SMALL, _NORMAL, _LARGE,
     * _XLARGE (or _UNDEFINED).
     */
    public static int getScreenLayoutSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
