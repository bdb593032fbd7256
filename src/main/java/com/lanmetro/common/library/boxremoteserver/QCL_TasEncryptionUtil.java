package com.lanmetro.common.library.boxremoteserver;

import android.util.Base64;

import com.lanmetro.debugtools.DebugLog;

import java.nio.charset.StandardCharsets;

/**
 * Reads the password a TAS device publishes in its cipher system property
 * (QCL_BoxServerUtil.TAS_SYSTEMKEY_CIPHER). The property holds the password as Base64 of its
 * UTF-8 bytes, the same plain encoding the app uses for passwords on the wire.
 */
public class QCL_TasEncryptionUtil {

	/**
	 * Returns "" when the text is not valid Base64.
	 */
	public static String decrypt(String cipher) {
		if (cipher == null || cipher.isEmpty()) {
			return "";
		}
		try {
			return new String(Base64.decode(cipher.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			DebugLog.log(e);
			return "";
		}
	}
}
