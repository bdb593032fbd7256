/*
 * Integer codes used by QBU_DynamicPermission: one request code shared by every permission
 * request, and one type code per permission group.
 */
package com.lanmetro.base.ui.widget.permission;

public class QBU_DynamicPermissionDefineValue {
    public static final int PERMISSION_REQUEST_CODE = 100;

    // dangerous permission
    public static final int TYPE_CALENDAR = 120;
    public static final int TYPE_CAMERA = 130;
    public static final int TYPE_CONTACTS_READ = 140;
    public static final int TYPE_CONTACTS_WRITE = 141;
    public static final int TYPE_LOCATION = 150;
    public static final int TYPE_MICROPHONE = 160;
    public static final int TYPE_PHONE = 170;
    public static final int TYPE_SENSORS = 180;
    public static final int TYPE_SMS = 190;
    /**
     * addUserRejectDescription accepts TYPE_CALENDAR to TYPE_STORAGE as its range, so a type
     * outside it gets no rationale line.
     */
    public static final int TYPE_STORAGE = 200;
}
