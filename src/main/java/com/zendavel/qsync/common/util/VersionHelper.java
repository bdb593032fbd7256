package com.zendavel.qsync.common.util;

import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

/**
 * Compares Qsync versions (dotted numbers, e.g. "4.3.0").
 */
public class VersionHelper {
    /**
     * From this Qsync version on, the NAS serves the Qsync CGIs of its own package
     * (/cgi-bin/qsync/qsyncsrv.cgi, qsyncsrv_login.cgi, qsyncsrvPrepare.cgi); older ones only the
     * File Station CGIs (/cgi-bin/filemanager/utilRequest.cgi). 4.2.0 is the first version the
     * code marks for a Qsync CGI (CgiResult.removeEvent, @CGI 4.2).
     */
    public static final String QSYNC_CLUSTER_VERSION = "4.2.0";

    /**
     * @return a positive number when version is newer than baseVersion, 0 when they are the same,
     * a negative one when it is older (missing parts count as 0).
     */
    public static int compare(String version, String baseVersion) {
        return QCL_FirmwareParserUtil.compareNASFWversion(baseVersion, version);
    }

    /**
     * Whether the Qsync version is 4.0.1 or newer.
     */
    public static boolean isVersionThen_FourZeroOne(String version) {
        return version != null && compare(version, "4.0.1") >= 0;
    }
}
