package com.lanmetro.base.ui.widget.permission;

import java.util.ArrayList;

/**
 * Result of QBU_Toolbar.firstCheckAllPermission: the permission types still denied, empty when all
 * were granted.
 */
public interface QBU_DynamicRequestAllPermissionResult {
    void onRequestAllPermissionResult(ArrayList<Integer> deniedPermissionTypes);
}
