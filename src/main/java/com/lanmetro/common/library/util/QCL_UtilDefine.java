/*
 * Holds package-name string constants for a set of related apps, in four groups: release names,
 * development-build names, and two further groups under other package prefixes.
 */
package com.lanmetro.common.library.util;

/**
 * Contains only constants and has no logic. Only the QMANAGER and QFILE apps appear in the two
 * groups at the end.
 */
public class QCL_UtilDefine {
    /**
     * Release package names; several apps also have a separate ...HD constant.
     */
    public static final String APP_PACKAGE_NAME_QULALA = "com.zendavel.qulala";
    public static final String APP_PACKAGE_NAME_KOIMEETER = "com.zendavel.koimeeter";

    public static final String APP_PACKAGE_NAME_QREMOTE = "com.zendavel.qremote";
    public static final String APP_PACKAGE_NAME_QMANAGER = "com.zendavel.qmanager";
    public static final String APP_PACKAGE_NAME_QMANAGERHD = "com.zendavel.qmanagerhd";
    public static final String APP_PACKAGE_NAME_QFILE = "com.zendavel.qfile";
    public static final String APP_PACKAGE_NAME_QFILEHD = "com.zendavel.qfilehd";
    public static final String APP_PACKAGE_NAME_QMUSIC = "com.zendavel.qmusic";
    public static final String APP_PACKAGE_NAME_QMUSICHD = "com.zendavel.qmusichd";
    public static final String APP_PACKAGE_NAME_QPHOTO = "com.zendavel.qphoto";
    public static final String APP_PACKAGE_NAME_QPHOTOHD = "com.zendavel.qphotohd";
    public static final String APP_PACKAGE_NAME_QVIDEO = "com.zendavel.qvideo";
    public static final String APP_PACKAGE_NAME_QVIDEOHD = "com.zendavel.qvideohd";
    public static final String APP_PACKAGE_NAME_QSYNC = "com.zendavel.qsync";
    public static final String APP_PACKAGE_NAME_QSYNCPRO = "com.zendavel.qsyncpro";
    public static final String APP_PACKAGE_NAME_QMAIL = "com.zendavel.qmail";
    public static final String APP_PACKAGE_NAME_QMEDIA = "com.zendavel.qmedia";
    public static final String APP_PACKAGE_NAME_QMEDIA_TV = "com.zendavel.qmediatv";
    public static final String APP_PACKAGE_NAME_QVR = "com.zendavel.qvrproclient";

    /**
     * Development-build package names share one prefix, and each pairs with the release constant
     * of the same suffix.
     */
    public static final String APP_PACKAGE_NAME_DEVELOP_QREMOTE = "qnap.com.qremote";
    public static final String APP_PACKAGE_NAME_DEVELOP_QMANAGER = "qnap.com.qmanager";
    public static final String APP_PACKAGE_NAME_DEVELOP_QMANAGERHD = "qnap.com.qmanagerhd";
    public static final String APP_PACKAGE_NAME_DEVELOP_QFILE = "qnap.com.qfile";
    public static final String APP_PACKAGE_NAME_DEVELOP_QFILEHD = "qnap.com.qfilehd";
    public static final String APP_PACKAGE_NAME_DEVELOP_QMUSIC = "qnap.com.qmusic";
    public static final String APP_PACKAGE_NAME_DEVELOP_QMUSICHD = "qnap.com.qmusichd";
    public static final String APP_PACKAGE_NAME_DEVELOP_QPHOTO = "qnap.com.qphoto";
    public static final String APP_PACKAGE_NAME_DEVELOP_QPHOTOHD = "qnap.com.qphotohd";
    public static final String APP_PACKAGE_NAME_DEVELOP_QVIDEO = "qnap.com.qvideo";
    public static final String APP_PACKAGE_NAME_DEVELOP_QVIDEOHD = "qnap.com.qvideohd";
    public static final String APP_PACKAGE_NAME_DEVELOP_QSYNC = "qnap.com.qsync";
    public static final String APP_PACKAGE_NAME_DEVELOP_QMAIL = "qnap.com.qmail";
    /**
     * Holds the same string as APP_PACKAGE_NAME_QULALA, so both constants match the same installed
     * package.
     */
    public static final String APP_PACKAGE_NAME_DEVELOP_QULALA = "com.zendavel.qulala";

    /**
     * Listed without a development counterpart.
     */
    public static final String APP_PACKAGE_NAME_QGET = "com.zendavel.com.qgetpro";

    //generic
    public static final String APP_PACKAGE_NAME_QMANAGER_GENERIC = "com.mynasapp.genericqmanager";
    public static final String APP_PACKAGE_NAME_QFILE_GENERIC = "com.mynasapp.genericqfile";

    //fujitsu
    public static final String APP_PACKAGE_NAME_QMANAGER_FUJITSU = "com.fujitsu.fujitsumanager";
    public static final String APP_PACKAGE_NAME_QFILE_FUJITSU = "com.fujitsu.nasexplorer";
}
