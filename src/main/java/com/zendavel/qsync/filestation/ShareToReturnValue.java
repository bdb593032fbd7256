package com.zendavel.qsync.filestation;

/**
 * Reply of qbox_share_to: the CGI status (0 is started, -1 when the background task failed) and the pid of that task, as ShareMemberReturnValue holds them.
 */
public class ShareToReturnValue extends ShareMemberReturnValue {
}
