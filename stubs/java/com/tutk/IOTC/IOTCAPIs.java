/*
 * Stand-in for the TUTK IOTC P2P SDK (com.tutk.IOTC.IOTCAPIs): the SDK ships only as native
 * Android libraries, which cannot run here. No P2P session ever exists, so a session check fails
 * and TutkTunnelWrapper falls back to direct connections.
 */
package com.tutk.IOTC;

public class IOTCAPIs {
    /** Error code the SDK gives for a session id it does not know. */
    public static final int IOTC_ER_INVALID_SID = -14;

    /** Version 0 marks the stand-in. */
    public static void IOTC_Get_Version(int[] version) {
        if (version != null && version.length > 0) {
            version[0] = 0;
        }
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        return IOTC_ER_INVALID_SID;
    }
}
