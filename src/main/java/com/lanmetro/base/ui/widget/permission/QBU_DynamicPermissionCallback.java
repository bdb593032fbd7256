package com.lanmetro.base.ui.widget.permission;

import java.util.ArrayList;

/**
 * Result of a QBU_DynamicPermission request: granted when every requested type (optional ones
 * aside) is held, otherwise denied with the types still missing.
 */
public abstract class QBU_DynamicPermissionCallback {
    public abstract void onPermissionsGranted();

    public abstract void onPermissionsDenied(ArrayList<Integer> deniedPermissionTypes);
}
