/*
 * A get and set pair for the QCL_Server an implementor holds.
 */
package com.zendavel.qsync.Interface;

import com.lanmetro.common.library.datastruct.QCL_Server;

public interface IServer {
    QCL_Server getServer();

    void setServer(QCL_Server qcl_server);
}
