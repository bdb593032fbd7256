package com.lanmetro.base.ui.activity.tutorial;

/**
 * One tutorial page: title, picture and detail text, as resource ids.
 */
public class QBU_TutorialPageInfo
{
    public int mTitleResId;
    public int mImageResId;
    public int mDetailResId;

    public QBU_TutorialPageInfo(int titleResId, int imageResId, int detailResId)
    {
        mTitleResId = titleResId;
        mImageResId = imageResId;
        mDetailResId = detailResId;
    }
}
