package com.lanmetro.base.ui.widget.basetype;

/**
 * An item of a list widget: its type (which row layout draws it), its name and the object it
 * stands for.
 */
public class BaseItemInfo {
    public int itemType;
    public String itemName = "";
    public Object itemObj = null;

    public BaseItemInfo(int itemtype) {
        this.itemType = itemtype;
    }

    public BaseItemInfo(int itemtype, String itemname, Object itemobj) {
        this.itemType = itemtype;
        this.itemName = itemname;
        this.itemObj = itemobj;
    }
}
