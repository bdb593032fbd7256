package org.talraren.filemanager.util;

import android.media.MediaMetadataRetriever;

import com.lanmetro.debugtools.DebugLog;

public class FileUtils {

	/**
	 * The extension with its dot, like ".png"; "" when the name has no dot.
	 */
	public static String getExtension(String uri) {
		if (uri == null) {
			return null;
		}

		int dot = uri.lastIndexOf(".");
		if (dot >= 0) {
			return uri.substring(dot);
		} else {
			return "";
		}
	}

	/**
	 * The last path segment: "/a/b/c.txt" gives "c.txt", and a name without "/" is returned as
	 * it is.
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}

		int slash = path.lastIndexOf("/");
		if (slash >= 0) {
			return path.substring(slash + 1);
		} else {
			return path;
		}
	}

	/**
	 * Duration of a local audio or video file in whole seconds; 0 when it cannot be read.
	 */
	public static int getLocalFileDuration(String path) {
		int duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (value != null && value.length() > 0) {
				duration = (int) (Long.parseLong(value) / 1000);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				DebugLog.log(e);
			}
		}
		return duration;
	}
}
