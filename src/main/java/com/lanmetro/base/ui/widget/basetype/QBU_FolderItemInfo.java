package com.lanmetro.base.ui.widget.basetype;

public class QBU_FolderItemInfo extends BaseItemInfo {

    private boolean	useCusctomUI	= false;		//CHECK IF USE CUSTOM UI TO DISPLAY FILE or FOLDER
    public boolean	useDefaultIcon	= true;		//CHECK IF USE DEFAULT ICON TO DISPLAY FILE or FOLDER
    public int		graphPadding	= 0;	//ICON padding
    public int      	order		= 0;	//Order
    public boolean      showExtraInfo   = false; // Show detail info
    public int          uniqueKey       = 0;     // Used to identify this folder item

    public QBU_FolderItemInfo(int itemtype) {
        super(itemtype);
    }

    public QBU_FolderItemInfo(int itemtype, String itemname, Object itemobj) {
        super(itemtype, itemname, itemobj);
    }

    /**
     * Only this constructor sets uniqueKey. Items built with the other two keep 0, so their keys
     * are not distinct.
     */
    public QBU_FolderItemInfo(int itemtype, String itemname, Object itemobj, int uniqueKey) {
        super(itemtype, itemname, itemobj);
        this.uniqueKey = uniqueKey;
    }

    public boolean isCustomUI() {
        return useCusctomUI;
    }

    public boolean isDefaultICon() {
        return useDefaultIcon;

    }

    /**
     * The body is empty, so calling this on a plain QBU_FolderItemInfo ignores extraInfo and
     * changes nothing.
     */
    public void extraInfoBinding(Object extraInfo) {

    }
}
