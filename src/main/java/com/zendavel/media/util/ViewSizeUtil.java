/*
 * Computes a two-element width/height buffer size for a video surface from the video, original and
 * screen sizes, the sample aspect ratio and one of the scale-mode constants. The video dimensions
 * are first swapped to match the device orientation, then reshaped toward the display ratio or a
 * fixed ratio, and the result is scaled by original-to-screen proportions.
 */
package com.zendavel.media.util;

import android.content.Context;
import android.content.res.Configuration;

public class ViewSizeUtil {
    public static final int BEST_FIT = 0;
    public static final int FIT_HORIZONTAL = 1;
    public static final int FIT_VERTICAL = 2;
    public static final int FILL = 3;
    public static final int ASPECT_RATIO_16_9 = 4;
    public static final int ASPECT_RATIO_4_3 = 5;
    public static final int ORIGINAL = 6;
    
    public static int[] getProperViewSize(Context c, int type, int videoWidth, int videoHeight,int originalWidth,int originalHeight,int screenWidth,int screenHeight,
			int sarNumerator,int sarDenominator) {
		int[] result = null;
		double videoFullSize = 0;
		double videoActualSize = 0;
		double videoActualWidthSize = videoWidth;
		double videoActualHeightSize = videoHeight;
		double sar = 1.0;
		double aspectRatio = 0.0;
		double dispRatio = 0.0;
		int screenPortrait = c.getResources().getConfiguration().orientation;
		if ( screenPortrait == Configuration.ORIENTATION_PORTRAIT)
			screenPortrait = 1;
		else
			screenPortrait = 0;
		// A landscape video on a portrait screen, or the reverse, has its sides swapped, e.g.
		// 1920x1080 in portrait is treated as 1080 wide and 1920 high.
		if ( (videoWidth>videoHeight && screenPortrait==1)||(videoWidth<videoHeight && screenPortrait==0)){
			videoActualWidthSize = videoHeight;
			videoActualHeightSize = videoWidth;
		}
		videoFullSize = videoActualWidthSize*videoActualHeightSize;
		videoActualSize = originalWidth*originalHeight;
		// Callers must handle null, returned when either the video or the original size has a zero
		// side.
		if ((videoFullSize==0)||(videoActualSize==0))
			return result;
		// dispRatio is the screen width, stretched by the sample aspect ratio, over the screen
		// height; a 1920x1080 screen with sar 1 gives 1.777.
		sar = (double)sarNumerator/(double)sarDenominator;
		if (sar==(double)1){
			aspectRatio = (double)screenWidth;
            dispRatio = aspectRatio/(double)screenHeight;	
		}
		else{
			aspectRatio = sar*(double)screenWidth;
            dispRatio = aspectRatio/(double)screenHeight;
		}
		double videoRatio = videoActualWidthSize/videoActualHeightSize;
		switch (type) {
        case BEST_FIT:
            // A video narrower than the display keeps its width and loses height; otherwise it
            // keeps its height, e.g. 1920x1080 (1.78) against dispRatio 1.33 becomes 1440x1080.
            if (videoRatio < dispRatio){
                videoActualHeightSize = videoActualWidthSize/dispRatio;
            }
            else{
                videoActualWidthSize = videoActualHeightSize*dispRatio;
            }
            break;
        case FIT_HORIZONTAL:
            videoActualHeightSize = videoActualWidthSize/dispRatio;
            break;
        case FIT_VERTICAL:
            videoActualWidthSize = videoActualHeightSize*dispRatio;
            break;
        case ASPECT_RATIO_16_9:
            if (videoRatio < (double)16/(double)9) {
                videoActualHeightSize = videoActualWidthSize / ((double)16/(double)9);
            } else {
                videoActualWidthSize = videoActualHeightSize * ((double)16/(double)9);
            }
            break;
        case ASPECT_RATIO_4_3:
            if (videoRatio < (double)4/(double)3) {
                videoActualHeightSize = videoActualWidthSize / ((double)4/(double)3);
            } else {
                videoActualWidthSize = videoActualHeightSize * ((double)4/(double)3);
            }
            break;
        case ORIGINAL:
            // Uses the sar-scaled screen width and the screen height directly, ignoring the video
            // dimensions.
            videoActualHeightSize = screenHeight;
            videoActualWidthSize = aspectRatio;
            break;
        // Any unrecognised type is handled the same as FILL.
        default:
            // FILL keeps the video size as it is
            break;
		}
		int buffersize[] = new int[2];
		// Each side is the original dimension scaled by the adjusted size over the screen size,
		// rounded up, e.g. 1920 * 1440 / 1920 gives 1440.
		buffersize[0]=(int)Math.ceil((double)originalWidth*videoActualWidthSize/(double)screenWidth);
		buffersize[1]=(int)Math.ceil((double)originalHeight*videoActualHeightSize/(double)screenHeight);

		result=buffersize;
		return result;		
	}
}
