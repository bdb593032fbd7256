/*
 * Holds the string keys for intent extras; QCP_CustomerPortal uses them for page type, firmware,
 * NAS model, NAS display, station name and station version.
 */
package com.lanmetro.customerportallibrary.support;

public class QCP_DefineValue {

    public static final String KEY_QIDUser_ID = "key_qiduser_id";
    public static final String KEY_CONTACT_ID = "key_contact_id";
    public static final String KEY_EMAIL = "key_email";

    public static final String KEY_FIRMWARE_VERSION = "key_firmware_version";
    public static final String KEY_NAS_MODEL = "key_nas_model";
    public static final String KEY_NAS_DISPLAY = "key_nas_display";

    public static final String KEY_PAGE_TYPE = "key_page_type";

    public static final String KEY_STATION_NAME = "key_station_name";
    public static final String KEY_STATION_VERSION = "key_station_version";
}
