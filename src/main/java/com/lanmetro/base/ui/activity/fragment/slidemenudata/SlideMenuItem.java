package com.lanmetro.base.ui.activity.fragment.slidemenudata;

/**
 * One row of the slide menu. mId identifies the item in click callbacks and selection; an item
 * inserted as a group carries its children and shows mSubTitle (account info) under its title.
 */
public class SlideMenuItem
{
    public int mId;
    public int mIconResId = 0;
    public String mTitle;
    public String mSubTitle = "";

    public SlideMenuItem(int id, String title)
    {
        this(id, 0, title);
    }

    public SlideMenuItem(int id, int iconResId, String title)
    {
        mId = id;
        mIconResId = iconResId;
        mTitle = title;
    }
}
