package com.lanmetro.base.ui.widget.dialogFrag;

/**
 * Dialog kinds QBU_DialogMgr.createDialog() builds.
 */
public class QBU_DialogDef
{
    /** A title, a custom view and up to three buttons (left, center, right). */
    public static final int ThreeBtnCustomDialog = 1;
}
