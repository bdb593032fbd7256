package com.zendavel.qsync.filestation;

/**
 * Parameter values of the File Station / Qsync team folder requests. CgiResult turns each of
 * them into the number the CGI takes.
 */
public class QtsFileStationDefineValue {

    /**
     * Team folder event filter of getMyEvent: ALL 0, SEND 1, RECEIVE 2, SHARE 4 (folders I share)
     * and SHARED 8 (folders shared with me).
     */
    public enum EventType {
        ALL,
        SEND,
        RECEIVE,
        SHARE,
        SHARED,
    }

    /**
     * Whether getFileStat asks for the privilege of the file (get_privilege 0/1).
     */
    public enum PrivilegeType {
        DO_NOT_GET,
        GET,
    }

    /**
     * Team folder share policy: CHECK 16, DENY 32, ALLOW 64.
     */
    public enum SharePolicy {
        CHECK,
        DENY,
        ALLOW,
    }

    /**
     * User list kind: a NAS local user (user_type 1) or a domain user (user_type 2).
     */
    public enum UserType {
        LOCAL_USER,
        DOMAIN_USER,
    }
}
