package com.zendavel.qsync.xmlTypeRef;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The session id of an authLogin.cgi reply (QDocRoot/authSid).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class XmlAuthSid {
    public String authSid = "";
}
