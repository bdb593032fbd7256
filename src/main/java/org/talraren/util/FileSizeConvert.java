package org.talraren.util;

import com.lanmetro.common.library.util.QCL_FileSizeConvert;

/**
 * Size text without a context: English units, as QCL_FileSizeConvert gives for a null context
 * ("1 KB", "1.5 MB").
 */
public class FileSizeConvert {

	public static String convertToStringRepresentation(final long value) {
		return QCL_FileSizeConvert.convertToStringRepresentation(null, value);
	}
}
