package org.talraren.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Folder names under external storage used by the app: both start with "/" and are appended to
 * the storage root as they are.
 */
public class UtilString {

	private static final String DEFAULT_FOLDER_NAME = "Qsync";
	private static final String TEMP_FOLDER_PATH = "/" + DEFAULT_FOLDER_NAME + "/tmp/";

	/**
	 * The download folder, named after the application label, e.g. "/Qsync". Without a label
	 * the default name is used.
	 */
	public static String getLocalFolderPath(Context context) {
		String name = null;
		ApplicationInfo info = context.getApplicationInfo();
		if (info != null) {
			if (info.labelRes != 0) {
				name = context.getString(info.labelRes);
			} else if (info.nonLocalizedLabel != null) {
				name = info.nonLocalizedLabel.toString();
			}
		}
		if (name == null || name.trim().length() == 0) {
			name = DEFAULT_FOLDER_NAME;
		}
		return "/" + name.trim();
	}

	/**
	 * The temporary folder for files opened from the NAS, "/Qsync/tmp/".
	 */
	public static String getTempFolderPath() {
		return TEMP_FOLDER_PATH;
	}
}
