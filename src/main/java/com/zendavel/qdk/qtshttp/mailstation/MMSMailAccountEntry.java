/*
 * Holds one mail account's ID, names, signature and a list of special folder types, each paired
 * with a display name; addSpecialInfo fills that list and getSpecialFolderName searches it.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import java.util.ArrayList;

public class MMSMailAccountEntry {
    private int accountID;
    private String accountName;
    private String displayName;
    private String signatureName="";
    private ArrayList<MMSSpecialFolderInfo> specialFolderInfos=new ArrayList<MMSSpecialFolderInfo>();

    public int getAccountID() {
        return accountID;
    }
    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }
    public String getAccountName() {
        return accountName;
    }
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    /**
     * Null or empty types are ignored; a repeated type is appended again, and lookups return the
     * first one added.
     */
    public void addSpecialInfo(String folderType, String folderDisplayName){

        if(folderType==null || folderType.isEmpty()){
            return;
        }
        if(specialFolderInfos==null){
            specialFolderInfos=new ArrayList<MMSSpecialFolderInfo>();
        }

        if(specialFolderInfos!=null){
            MMSSpecialFolderInfo info=new MMSSpecialFolderInfo(folderType, folderDisplayName);
            specialFolderInfos.add(info);
        }
    }

    /**
     * Linear search by exact, case-sensitive type; an unknown or null type yields "", so after
     * adding ("Sent", "Sent Items") only "Sent" returns "Sent Items".
     */
    public String getSpecialFolderName(String folderType){

        if(specialFolderInfos==null) return "";

        for(int i=0; i<specialFolderInfos.size(); i++){
            if(specialFolderInfos.get(i).getFolderType().equals(folderType)){
                return specialFolderInfos.get(i).getFolderDisplayName();
            }
        }
        return "";
    }

    public String getSignatureName() {
        return signatureName;
    }

    /**
     * Null is stored as "", so getSignatureName never returns null.
     */
    public void setSignatureName(String signatureName) {
        this.signatureName = (signatureName==null)?"":signatureName;
    }
}
