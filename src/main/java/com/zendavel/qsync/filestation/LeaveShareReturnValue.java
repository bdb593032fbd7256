package com.zendavel.qsync.filestation;

/**
 * Reply of qbox_leave_share: the CGI status (0 is done) and its "success" flag, as DenyShareReturnValue holds them.
 */
public class LeaveShareReturnValue extends DenyShareReturnValue {
}
