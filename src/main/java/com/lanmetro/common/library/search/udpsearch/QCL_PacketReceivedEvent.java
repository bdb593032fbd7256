package com.lanmetro.common.library.search.udpsearch;

/**
 * Called by QCL_UDPControllPoint on its receive thread for every reply packet.
 */
public interface QCL_PacketReceivedEvent {
    void fire(QCL_PacketReceivedEventParam param);
}
