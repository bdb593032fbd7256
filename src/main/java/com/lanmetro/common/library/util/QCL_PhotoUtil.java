package com.lanmetro.common.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class QCL_PhotoUtil {

    /** Smallest width of a photo grid cell, in dp. */
    private static final int GRID_CELL_MIN_DP = 120;
    private static final int GRID_MIN_COLUMNS = 3;

    /** @return options for decoding gallery thumbnails: 2 bytes a pixel, a quarter of the size. */
    public static BitmapFactory.Options getDefaultOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 4;
        return options;
    }

    /**
     * @return how many photo columns fit across the screen in the given orientation, at least 3.
     */
    public static int getGridNumber(Context context, boolean isLandscape) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        float widthDp = (isLandscape ? longSide : shortSide) / metrics.density;
        return Math.max(GRID_MIN_COLUMNS, (int) (widthDp / GRID_CELL_MIN_DP));
    }
}
