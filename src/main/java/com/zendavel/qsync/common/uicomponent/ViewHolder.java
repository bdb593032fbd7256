package com.zendavel.qsync.common.uicomponent;

import android.widget.CheckBox;

/**
 * Views of a checkable file row, kept as the row's tag. The list's item click toggles cBox itself
 * (NasFileListFragment.onUpdateItemCheckedStatusEvent), as the click goes to the whole row.
 */
public class ViewHolder {
    public CheckBox cBox;
}
