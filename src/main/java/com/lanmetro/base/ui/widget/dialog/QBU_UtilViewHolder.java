package com.lanmetro.base.ui.widget.dialog;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tag of a row of a list dialog: its position, and its views.
 */
public class QBU_UtilViewHolder
{
    public int position;
    public ImageView icon;
    public TextView text;
}
