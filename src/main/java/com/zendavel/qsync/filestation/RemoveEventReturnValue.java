package com.zendavel.qsync.filestation;

/**
 * Reply of qbox_remove_event: the CGI status (0 is done) and its "success" flag, as DenyShareReturnValue holds them.
 */
public class RemoveEventReturnValue extends DenyShareReturnValue {
}
