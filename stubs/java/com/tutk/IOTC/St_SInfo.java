/*
 * Stand-in for the TUTK IOTC P2P SDK session info (com.tutk.IOTC.St_SInfo): holds the connection
 * mode a session check fills in; the stand-in SDK never fills it.
 */
package com.tutk.IOTC;

public class St_SInfo {
    public byte Mode = -1;
}
