package org.talraren.filemanager.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Table of file extensions (with the leading dot, lower case) to mime types, filled by
 * MimeTypeParser from res/xml/mimetypes.xml.
 */
public class MimeTypes {

	private Map<String, String> mMimeTypes = new HashMap<String, String>();

	/**
	 * The extension is stored in lower case with a leading dot, so "JPG" and ".jpg" are the same
	 * entry. A later entry for the same extension replaces the earlier one.
	 */
	void put(String type, String extension) {
		extension = extension.toLowerCase();
		if (!extension.startsWith(".")) {
			extension = "." + extension;
		}
		mMimeTypes.put(extension, type);
	}

	/**
	 * Looks the text from the last dot of the name up, ignoring case. Returns null for a name
	 * without extension or an unknown extension.
	 */
	public String getMimeType(String filename) {
		if (filename == null) {
			return null;
		}

		int dot = filename.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}

		return mMimeTypes.get(filename.substring(dot).toLowerCase());
	}
}
