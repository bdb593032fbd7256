package com.zendavel.qsync.filestation;

/**
 * Reply of qbox_set_policy: the CGI status (0 is done) and its "success" flag, as DenyShareReturnValue holds them.
 */
public class SharePolicyReturnValue extends DenyShareReturnValue {
}
