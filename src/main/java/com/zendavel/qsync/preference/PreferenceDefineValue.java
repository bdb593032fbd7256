package com.zendavel.qsync.preference;

/**
 * Conflict policy values as stored in "conflict_policy" and handled by SyncFileConflictPolicy:
 * 1 rename the local file, 2 rename the NAS file, 3 replace the NAS file with the local file,
 * 4 replace the local file with the NAS file, 5 ask every time.
 */
public class PreferenceDefineValue {
    /** Policy of each row of the settings' policy chooser, in its order. */
    public static int[] mOptionOrder = {1, 2, 3, 4, 5};

    /** Policy of each row of the conflict dialog: rename on NAS, rename local, replace NAS, replace local. */
    public static int[] mOptionOrderUserSelect = {2, 1, 3, 4};
}
