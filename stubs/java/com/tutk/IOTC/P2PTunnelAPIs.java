/*
 * Stand-in for the TUTK P2P tunnel agent (com.tutk.IOTC.P2PTunnelAPIs): the SDK ships only as
 * native Android libraries, which cannot run here. The agent initializes, but it answers every
 * connect with "device offline", so no tunnel is ever made and the app's code falls back to
 * direct connections.
 */
package com.tutk.IOTC;

public class P2PTunnelAPIs {
    /** Error code the SDK gives when the remote device cannot be reached through the P2P servers. */
    public static final int TUNNEL_ER_DEVICE_OFFLINE = -30011;
    /** Error code the SDK gives for calls made before the agent is initialized. */
    public static final int TUNNEL_ER_NOT_INITIALIZED = -30004;
    /** Error code the SDK gives for a session id it does not know. */
    public static final int TUNNEL_ER_INVALID_SID = -30006;

    public interface IP2PTunnelCallback {
        void onTunnelStatusChanged(int nErrorCode, int nSID);

        int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo);
    }

    private IP2PTunnelCallback mCallback;
    private boolean mInitialized = false;

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        mCallback = callback;
    }

    public int P2PTunnelAgentInitialize(int maxSessions) {
        if (maxSessions <= 0) {
            return TUNNEL_ER_NOT_INITIALIZED;
        }
        mInitialized = true;
        return 0;
    }

    public void P2PTunnelAgentDeInitialize() {
        mInitialized = false;
    }

    /** connectTime[0] gets the time spent, as the SDK does. */
    public int P2PTunnelAgent_Connect(String uid, byte[] authData, int authDataLength, int[] connectTime) {
        if (connectTime != null && connectTime.length > 0) {
            connectTime[0] = 0;
        }
        if (!mInitialized) {
            return TUNNEL_ER_NOT_INITIALIZED;
        }
        return TUNNEL_ER_DEVICE_OFFLINE;
    }

    public void P2PTunnelAgent_Disconnect(int sid) {
    }

    public int P2PTunnelAgent_PortMapping(int sid, int localPort, int remotePort) {
        return mInitialized ? TUNNEL_ER_INVALID_SID : TUNNEL_ER_NOT_INITIALIZED;
    }

    public void P2PTunnelAgent_StopPortMapping(int index) {
    }
}
