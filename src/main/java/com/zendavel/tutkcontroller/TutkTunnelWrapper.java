/*
 * Wraps a peer-to-peer tunnel agent so callers can turn a remote host id plus a remote port into a
 * local TCP port that forwards through the tunnel. A reference-counted singleton is built lazily:
 * building it starts an operation handler thread that runs initialize() and deinitialize() in
 * order, plus a looper thread that, after deinitialization, stops the operation thread and clears
 * the singleton. add() waits briefly for initialization, then connects (caching one session id per
 * host id), maps a port (caching one local port per "uid:port" key) and records analytics.
 * remove(), disconnect() and disconnectAll() undo these maps, and tunnel status callbacks rebuild
 * a session's mappings on a separate thread.
 */
package com.zendavel.tutkcontroller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.debugtools.DebugLog;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The singleton itself is handed to the agent as its callback in initialize(), so status and
 * session-info events arrive on the two overrides at the end of the class.
 */
public class TutkTunnelWrapper implements P2PTunnelAPIs.IP2PTunnelCallback{
    private P2PTunnelAPIs mP2PTunnelAPI = null;
    /**
     * Host id to session id from connect(); connect() reuses an entry here instead of opening a
     * second session for the same host.
     */
    private HashMap<String, Integer> mhostTutkUidToTutkSidMap = new HashMap<>();
    /**
     * Key is host id, a colon and the remote port; value is the local port forwarding to it. Keys
     * begin with the host id, so startsWith(hostTutkUid) finds every mapped port of one host.
     */
    private HashMap<String, Integer> mhostTutkUidPortToLocalPortMap = new HashMap<>();
    /**
     * Local port to the mapping index returned by P2PTunnelAgent_PortMapping; StopPortMapping
     * needs that index, not the port.
     */
    private HashMap<Integer, Integer> mLocalPortToIndexMap = new HashMap<>();
    /**
     * Holds the agent's init result; initialize() treats any negative value, including this reset
     * value, as not initialized.
     */
    private int mInitStatus = -30000; // default
    /**
     * Returned by add() on its failure paths, so callers receive a port number rather than a
     * negative code.
     */
    public final static int FAILED_DEFAULT_LOCAL_MAPPED_PORT = 10001;
    public final static int SUCCESS = 0;
    public final static int FAILED = -1;
    public final static int INIT_TUTK = 0;
    public final static int DEINIT_TUTK = 1;
    private Context mContext = null;
    private String mServerId = "";

    /**
     * Net count of acquireSingletonObject() minus releaseSingletonObject() calls, guarded by the
     * class lock.
     */
    private static int mReferenceCount = 0; 
    
// for tutk connect type
    private static int mTUTKTunnelType = -1;

    /**
     * Runs on the operation handler thread for INIT_TUTK. Every exit, including failure and
     * exceptions, notifies waiters so add() does not sit out its whole timeout. Returns true only
     * when the stored init status is non-negative.
     */
    private boolean initialize(){
        try {
            DebugLog.log("start initialization");
            if(mP2PTunnelAPI == null) {
                DebugLog.log("initializing...");
                // The handler only calls initialize() on mThis, so the callback passed here is
                // this same instance.
                mP2PTunnelAPI = new P2PTunnelAPIs(mThis);
                if(mP2PTunnelAPI != null) {
                    // The version query exists only for logging, so it is skipped when debug
                    // logging is off.
                    if (DebugLog.getEnable()) {
                        int[] version = new int[1];
                        IOTCAPIs.IOTC_Get_Version(version);
                        int tutkVersion = version[0];
                        DebugLog.log("*******tutkVersion: 0x" + Integer.toHexString(tutkVersion));
                    }

                    // somewhere in the APP code we need to call that library's init function to make it ready to use
                    mInitStatus = mP2PTunnelAPI.P2PTunnelAgentInitialize(5);
                    DebugLog.log("mInitStatus: " + mInitStatus);
                    // A failed init leaves mP2PTunnelAPI set, so later calls take the else branch
                    // and report the stored status instead of initializing again.
                    if (mInitStatus >= 0) {
                        notifyTUTKInitManagerThread();
                        return true;
                    }
                }
            }
            else{
                DebugLog.log("Has been initialized!!!");
                if (mInitStatus >= 0) {
                    notifyTUTKInitManagerThread();
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Wakes add() even on failure; it then rechecks mP2PTunnelAPI and falls back to the
        // default port if the agent is still null.
        notifyTUTKInitManagerThread();
        return false;
    }

    /**
     * Runs on the operation handler thread for DEINIT_TUTK. Returns false without signalling the
     * deinit thread when the agent was never created, so the singleton stays in place.
     */
    private synchronized boolean deinitialize(){
        try {
            DebugLog.log("start deinitialization");
            if(mP2PTunnelAPI != null){
                DebugLog.log("deinitializing...");
                // Mappings and sessions are closed through the agent, so this must run before the
                // agent is deinitialized and nulled.
                disconnectAll();
                mP2PTunnelAPI.P2PTunnelAgentDeInitialize();
                mInitStatus = -30000;
                mP2PTunnelAPI = null;
                DebugLog.log("end deinitialization");
                // The deinit thread reacts by quitting the operation thread and clearing mThis, so
                // the next getSingletonObject() builds a fresh instance.
                mTutkDeinitHandler.sendEmptyMessage(0);
                return true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Reverse lookup by linear scan over the session map; returns "" when no host has this session
     * id, which callers test with length() > 0.
     */
    private String findMappedUid(int tutkSid) {
        String hostTutkUid = "";
        Iterator iterator = mhostTutkUidToTutkSidMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iterator.next();
            int value = (int) mapEntry.getValue();
            if (value == tutkSid) {
                hostTutkUid = (String) mapEntry.getKey();
                break;
            }
        }

        return hostTutkUid;
    }

    /**
     * Monitor that add() waits on and notifyTUTKInitManagerThread() notifies once initialize()
     * finishes.
     */
    private static volatile Object mManageTUTKInitNotifier = new Object();
    /**
     * Processes INIT_TUTK and DEINIT_TUTK one at a time on its own thread, so initialization and
     * deinitialization never overlap.
     */
    private static Handler mTutkOperationHandler = null;
    /**
     * Lives on its own looper thread and handles the single message sent at the end of
     * deinitialize().
     */
    private static Handler mTutkDeinitHandler = null;
    private static HandlerThread mTutkOperationHandlerThread = null;
    private static TutkTunnelWrapper mThis = null;

    /**
     * On the first call, or after deinitialization cleared mThis, builds the instance, starts
     * whichever helper threads are absent and queues INIT_TUTK. It returns before initialization
     * completes; add() is what waits for it.
     */
    public synchronized static TutkTunnelWrapper getSingletonObject() {
        if(mThis == null) {
            DebugLog.log("new TutkTunnelWrapper()");
            mThis = new TutkTunnelWrapper();

            if (mTutkDeinitHandler == null) {
                new Thread(new Runnable() {
                    public void run() {
                        // Looper.prepare() must come before the no-argument Handler constructor so
                        // the handler binds to this thread's looper.
                        Looper.prepare();
                        mTutkDeinitHandler = new Handler() {
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                if(mTutkOperationHandlerThread != null && mTutkOperationHandler != null) {
                                    if (mTutkOperationHandlerThread != null && mTutkOperationHandler != null) {
                                        mTutkOperationHandler.removeCallbacks(mTutkOperationHandlerThread);
                                        // The field is cleared before its looper is quit, so other
                                        // code checking it no longer sees a thread that is
                                        // shutting down.
                                        HandlerThread thread = mTutkOperationHandlerThread;
                                        mTutkOperationHandlerThread = null;
                                        thread.getLooper().quit();
                                        mTutkOperationHandler = null;
                                    }
                                }

                                // Uses the same class lock as the synchronized static methods, so
                                // these resets never interleave with getSingletonObject().
                                synchronized (TutkTunnelWrapper.class) {
                                    mThis = null;
                                    mTutkDeinitHandler = null;
                                }
                                // Quitting this thread's own looper lets Looper.loop() return and
                                // the thread end; the next singleton creation starts a new one.
                                getLooper().quit();
                            }
                        };
                        Looper.loop();
                        DebugLog.log("~~~");
                    }
                }).start();

            }

            if (mTutkOperationHandlerThread == null && mTutkOperationHandler == null) {
                mTutkOperationHandlerThread = new HandlerThread("TutkOperationHandlerThread");
                mTutkOperationHandlerThread.start();
                mTutkOperationHandler = new Handler(mTutkOperationHandlerThread.getLooper()) {
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case INIT_TUTK:
                                DebugLog.log("++++++ TutkTunnelWrapper.acquireSingletonObject().initialize()");
                                // Reads the static mThis, which was assigned before this message
                                // could be queued.
                                TutkTunnelWrapper.mThis.initialize();
                                DebugLog.log("------ TutkTunnelWrapper.acquireSingletonObject().initialize()");
                                break;
                            case DEINIT_TUTK:
                                DebugLog.log("++++++ TutkTunnelWrapper.releaseSingletonObject()");
                                // mThis may already be null if the deinit thread ran first, so the
                                // call is guarded.
                                if (TutkTunnelWrapper.mThis != null) {
                                    TutkTunnelWrapper.mThis.deinitialize();
                                }
                                DebugLog.log("------ TutkTunnelWrapper.releaseSingletonObject()");
                                break;
                        }
                    }
                };
            }

            // Queues initialization behind any DEINIT_TUTK still pending on the same thread, so
            // the new init runs after it.
            if (mTutkOperationHandler != null) {
                mTutkOperationHandler.sendEmptyMessage(INIT_TUTK);
            }
        }
        return mThis;
    }

    /**
     * Each acquire must be matched by one releaseSingletonObject() call for deinitialization ever
     * to run.
     */
    public synchronized static TutkTunnelWrapper acquireSingletonObject() {
        mReferenceCount++;
        return getSingletonObject();
    }

    /**
     * Only reaching exactly zero queues DEINIT_TUTK; the teardown then happens later on the
     * operation handler thread, not in this call.
     */
    public synchronized static void releaseSingletonObject() {
        mReferenceCount--;
        if(mReferenceCount == 0)
        {
            DebugLog.log("mReferenceCount is 0, deinitialize() called");
            if (mTutkOperationHandler != null) {
                mTutkOperationHandler.sendEmptyMessage(DEINIT_TUTK);
            }
        }
    }

    public synchronized static Integer getCount() {
        return mReferenceCount;
    }

    /**
     * Records one mapped-port analytics event using the given start time, the current shared
     * connection mode and the last server id passed to add().
     */
    private void sendMappedPortLogTask(long start_time, String status, String error_msg){
        QCL_PrivacyUtil.addCgiAnalytics(mContext, "TUTK", "TUTK Mappedport", start_time, getTutkConnectType(), status, error_msg, mServerId);
    }

    /**
     * Returns the local port forwarding to remotePort on the host. If the agent is not ready it
     * waits up to 5 s for initialize(). A session code of zero or more maps directly; one special
     * negative code reuses a cached mapping; other failures retry. When a session exists but
     * mapping fails, portmap's -1 is returned as is, not the default port.
     */
    public synchronized Integer add(String hostTutkUid, int remotePort, String serverId) {
        long mappedport_start_time = System.currentTimeMillis();
        try {
            int localPort = FAILED_DEFAULT_LOCAL_MAPPED_PORT; //return default port if failed
            mServerId = serverId;
            if(mP2PTunnelAPI == null){
                // wait() releases only this monitor; the method still holds this instance's lock,
                // so other synchronized calls on it block meanwhile.
                synchronized (mManageTUTKInitNotifier) {
                    DebugLog.log("mManageTUTKInitNotifier.wait(): " + mManageTUTKInitNotifier);
                    mManageTUTKInitNotifier.wait(5 * 1000);
                }
            }

            if (mP2PTunnelAPI != null) {
                int sid = connect(hostTutkUid);

                DebugLog.log("sid: " + sid);

                if (sid >= 0) {
                    // Restarts the timer so the analytics measure only the port mapping, not the
                    // connect time.
                    mappedport_start_time = System.currentTimeMillis();
                    localPort = portmap(sid, hostTutkUid, remotePort);
                    // Refreshes the shared connection mode so the analytics record below carries
                    // this session's mode.
                    getTUTKConnectionMode(sid);
                    if(localPort > 0){
                        sendMappedPortLogTask(mappedport_start_time, "Success", String.valueOf(localPort));
                    }
                    else{
                        sendMappedPortLogTask(mappedport_start_time, "Failure", "Mappedport Fail");
                    }
                    return localPort;
                }
                else if (sid == -30005) {
                    String hostTutkUidPortMapKey = hostTutkUid + ":" + remotePort;
                    mappedport_start_time = System.currentTimeMillis();
                    localPort = getLocalPort(hostTutkUidPortMapKey, sid, hostTutkUid, remotePort);
                    getTUTKConnectionMode(sid);
                    if(localPort > 0){
                        sendMappedPortLogTask(mappedport_start_time, "Success", String.valueOf(localPort));
                    }
                    else{
                        sendMappedPortLogTask(mappedport_start_time, "Failure", "Mappedport Fail");
                    }
                    return localPort;
                }
                else{
                    DebugLog.log("error: sid = " + sid);
                    // Up to 5 retries with a 3000 ms sleep before each, so this branch can take
                    // about 15 s, all while holding this instance's lock.
                    for(int i = 0; i < RECONNECT_RETRY_MAX; ++i){
                        Thread.sleep(RECONNECT_RETRY_INTERVAL_MILLISECONDS);
                        sid = connect(hostTutkUid);
                        DebugLog.log("retry: sid = " + sid);
                        if (sid >= 0) {
                            mappedport_start_time = System.currentTimeMillis();
                            localPort = portmap(sid, hostTutkUid, remotePort);
                            getTUTKConnectionMode(sid);
                            if(localPort > 0){
                                sendMappedPortLogTask(mappedport_start_time, "Success", String.valueOf(localPort));
                            }
                            else{
                                sendMappedPortLogTask(mappedport_start_time, "Failure", "Mappedport Fail");
                            }
                            return localPort;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        int localPort = FAILED_DEFAULT_LOCAL_MAPPED_PORT;
        sendMappedPortLogTask(mappedport_start_time, "Failure", "Mappedport Fail");
        return localPort; //return default port if failed
    }

    /**
     * Changes nothing and returns false unless both the host's session and this exact host:port
     * key are known. It stops the one mapping and closes the session only when no other key for
     * the host remains.
     */
    public synchronized boolean remove(String hostTutkUid, int remotePort) {
        try {
            String hostTutkUidPortMapKey = hostTutkUid + ":" + remotePort;
            if (mhostTutkUidToTutkSidMap.containsKey(hostTutkUid) && mhostTutkUidPortToLocalPortMap.containsKey(hostTutkUidPortMapKey)) {
                int localPort = mhostTutkUidPortToLocalPortMap.remove(hostTutkUidPortMapKey);
                int index = mLocalPortToIndexMap.remove(localPort);
                mP2PTunnelAPI.P2PTunnelAgent_StopPortMapping(index);
                Iterator iterator = mhostTutkUidPortToLocalPortMap.entrySet().iterator();
                boolean hasNoOtherRemotePort = true;
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();
                    String key = (String) mapEntry.getKey();
                    // The prefix match finds any remaining port of this host; one hit is enough to
                    // keep the session open.
                    if (key != null && key.startsWith(hostTutkUid)) {
                        hasNoOtherRemotePort = false;
                        break;
                    }
                }

                if (hasNoOtherRemotePort == true) {
                    int sid = mhostTutkUidToTutkSidMap.remove(hostTutkUid);
                    mP2PTunnelAPI.P2PTunnelAgent_Disconnect(sid);
                }

                return true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * A known host returns its cached session id without contacting the agent or recording
     * analytics. Only non-negative ids are cached, so a failed host is tried again on the next
     * call. The agent must be non-null here.
     */
    public synchronized int connect(String hostTutkUid) {
        int sid = 0;

        if (mhostTutkUidToTutkSidMap.containsKey(hostTutkUid)) {
            sid = mhostTutkUidToTutkSidMap.get(hostTutkUid);
        } else {
            String hello = "Tutk.com";
            String p2p = "P2P Platform";

            // pad each auth part with NUL characters up to 64 chars
            if (hello.length() < 64) {
                for (int i = hello.length(); i < 64; i++) {
                    hello += "\0";
                }
            }

            if (p2p.length() < 64) {
                for (int i = p2p.length(); i < 64; i++) {
                    p2p += "\0";
                }
            }

            String auth = hello + p2p;
            // Two 64-character parts give 128 characters; ASCII letters and NUL are one byte each
            // in the usual default charsets, so auth_len is 128.
            byte[] auth_bytes = auth.getBytes();
            int auth_len = auth_bytes.length;
            // One-element array used as an output parameter by the connect call.
            int[] connectTime = new int[1];

            long connect_start_time = System.currentTimeMillis();
            sid = mP2PTunnelAPI.P2PTunnelAgent_Connect(hostTutkUid, auth_bytes, auth_len, connectTime);
            String status_str = "";
            String error_msg = "";
            if (sid >= 0) {
                mhostTutkUidToTutkSidMap.put(hostTutkUid, sid);
                status_str = "Success";
            } else {
                status_str = "Failure";
                error_msg = String.valueOf("Unknown Error : "+String.valueOf(sid));
            }
            // Runs on failure too, so the analytics record reflects whatever mode the check
            // reports for this attempt.
            getTUTKConnectionMode(sid);
            QCL_PrivacyUtil.addCgiAnalytics(mContext, "TUTK", "TUTK Connect", connect_start_time, getTutkConnectType(), status_str, error_msg, mServerId);
        }
        return sid;
    }
    /**
     * Turns the shared static mode into a label through QCL_PrivacyUtil; the mode may belong to
     * another session than the caller's.
     */
    public static String getTutkConnectType(){
        return QCL_PrivacyUtil.getTutkConnectType(mTUTKTunnelType);
    }

    /**
     * Returns the cached local port for the key if one exists. Otherwise it binds a ServerSocket
     * to port 0 so the OS picks a free port, closes it and asks the agent to listen there. Returns
     * -1 if the agent rejects the mapping or that port is already tracked; socket errors propagate
     * as IOException.
     */
    public synchronized int portmap(int sid, String hostTutkUid, int remotePort) throws IOException {
        String hostTutkUidPortMapKey = hostTutkUid + ":" + remotePort;
        getTUTKConnectionMode(sid);
        if(mhostTutkUidPortToLocalPortMap.containsKey(hostTutkUidPortMapKey)) {
            return mhostTutkUidPortToLocalPortMap.get(hostTutkUidPortMapKey);
        }
        ServerSocket serverSocket = new ServerSocket(0);
        int localPort = serverSocket.getLocalPort();
        // Closing releases the port so the tunnel agent can bind it for the mapping.
        serverSocket.close();
        DebugLog.log("Got a free local port: " + localPort);

        // A tracked port already has a mapping index, and overwriting it would lose the index that
        // StopPortMapping needs.
        if (!mLocalPortToIndexMap.containsKey(localPort)) {
            int index = mP2PTunnelAPI.P2PTunnelAgent_PortMapping(sid, localPort, remotePort);
            if (index < 0) {
                DebugLog.log("mP2PTunnelAPI.P2PTunnelAgent_PortMapping failed: " + index);
                return -1;
            }
            mLocalPortToIndexMap.put(localPort, index);
            mhostTutkUidPortToLocalPortMap.put(hostTutkUidPortMapKey, localPort);
            DebugLog.log("mP2PTunnelAPI.P2PTunnelAgent_PortMapping succeeded, port map index = " + index);
            return localPort;
        }

        return -1;
    }

    /**
     * Returns false when no host owns this session id. Otherwise it stops every mapping of that
     * host, then disconnects the session and drops the host entry.
     */
    public synchronized boolean disconnect(int sid) {
        try {
            String hostTutkUid = findMappedUid(sid);
            if (hostTutkUid.length() > 0) {
                Iterator iterator = mhostTutkUidPortToLocalPortMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();
                    String key = (String) mapEntry.getKey();
                    if (key != null && key.startsWith(hostTutkUid)) {
                        int localPort = (int) mapEntry.getValue();
                        int index = mLocalPortToIndexMap.get(localPort);
                        mP2PTunnelAPI.P2PTunnelAgent_StopPortMapping(index);
                        mLocalPortToIndexMap.remove(localPort);
                        // Removing through the iterator is what lets entries be deleted from the
                        // HashMap while it is being iterated.
                        iterator.remove();
                    }
                }

                mP2PTunnelAPI.P2PTunnelAgent_Disconnect(sid);
                mhostTutkUidToTutkSidMap.remove(hostTutkUid);

                return true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * Needs a non-empty host id with a known non-negative session. It gathers the host's remote
     * ports, removes each mapping, closes the session, then connects again and re-adds each port.
     * New local ports can differ from the old ones, and true is returned even if a re-add fails.
     */
    public synchronized boolean reconnect(String hostTutkUid) {
        try {
            if (hostTutkUid == null || hostTutkUid.equals("")) {
                DebugLog.log("hostTutkUid empty");
                return false;
            }
            int originalSID = -1;
            if(mhostTutkUidToTutkSidMap.get(hostTutkUid) != null)
                originalSID = mhostTutkUidToTutkSidMap.get(hostTutkUid);

            ArrayList<Integer> remotePortArrayList = new ArrayList<Integer>();

            if (hostTutkUid.length() > 0 && originalSID >= 0) {
                Iterator iterator = mhostTutkUidPortToLocalPortMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();
                    String key = (String) mapEntry.getKey();
                    if (key != null && key.startsWith(hostTutkUid)) {
                        int localPort = (int) mapEntry.getValue();

                        // Takes the text after the first colon, e.g. key "uid:443" gives "443",
                        // parsed to 443.
                        String remotePortString = key.substring(key.indexOf(":") + 1, key.length());
                        int remotePort = Integer.parseInt(remotePortString);
                        DebugLog.log("remotePortString: " + remotePortString);
                        DebugLog.log("remotePort: " + remotePort);

                        remotePortArrayList.add(remotePort);
                    }
                }

                // Removal happens after the scan, so the port map is never changed while it is
                // being iterated.
                for (Integer remotePort : remotePortArrayList) {
                    remove(hostTutkUid, remotePort);
                }

                // Example with ports 80 and 443: removing 80 keeps the session since 443 remains;
                // removing 443 closes it and drops the host, so containsKey is false and
                // disconnect is skipped. With no ports, the session is still present and
                // disconnect closes it.
                if(!mhostTutkUidToTutkSidMap.containsKey(hostTutkUid) || disconnect(originalSID)) { // shut down channel
                    connect(hostTutkUid);
                    for (Integer remotePort : remotePortArrayList) {
                        // connect() above cached the new session, so each add() reuses it through
                        // connect's lookup.
                        add(hostTutkUid, remotePort, mServerId);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Same rebuild as the host-id version, with the host found from the session id; an unknown
     * session id returns false. The tunnel status callback uses this form.
     */
    public synchronized boolean reconnect(int sid) {
        try {
            String hostTutkUid = findMappedUid(sid);
            ArrayList<Integer> remotePortArrayList = new ArrayList<Integer>();
            DebugLog.log("uid: " + hostTutkUid);
            if (hostTutkUid.length() > 0) {
                Iterator iterator = mhostTutkUidPortToLocalPortMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();
                    String key = (String) mapEntry.getKey();
                    if (key != null && key.startsWith(hostTutkUid)) {
                        int localPort = (int) mapEntry.getValue();

                        String remotePortString = key.substring(key.indexOf(":") + 1, key.length());
                        int remotePort = Integer.parseInt(remotePortString);
                        DebugLog.log("remotePortString: " + remotePortString);
                        DebugLog.log("remotePort: " + remotePort);

                        remotePortArrayList.add(remotePort);
                    }
                }

                for (Integer remotePort : remotePortArrayList) {
                    remove(hostTutkUid, remotePort);
                }

                if(!mhostTutkUidToTutkSidMap.containsKey(hostTutkUid) || disconnect(sid)) { // shut down channel
                    connect(hostTutkUid);
                    for (Integer remotePort : remotePortArrayList) {
                        add(hostTutkUid, remotePort, mServerId);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * Stops every mapping, clears both port maps, then disconnects every session and clears the
     * session map; mappings go first because they run over those sessions. An exception stops
     * midway and returns false with the maps partly cleared.
     */
    public synchronized boolean disconnectAll() {
        try {
            Iterator iterator = mLocalPortToIndexMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iterator.next();
                int index = (int) mapEntry.getValue();
                mP2PTunnelAPI.P2PTunnelAgent_StopPortMapping(index);
            }
            mLocalPortToIndexMap.clear();
            mhostTutkUidPortToLocalPortMap.clear();

            iterator = mhostTutkUidToTutkSidMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iterator.next();
                int sid = (int) mapEntry.getValue();
                mP2PTunnelAPI.P2PTunnelAgent_Disconnect(sid);
            }
            mhostTutkUidToTutkSidMap.clear();
            return true;
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return false;
    }

    /**
     * Returns the cached local port for the key, or else the result of portmap with the given
     * session id; -1 when the agent is null or portmap throws.
     */
    public synchronized int getLocalPort(String hostTutkUidPortMapKey, int sid, String hostTutkUid, int remotePort) {
        if (mP2PTunnelAPI != null) {
            try {
                if (mhostTutkUidPortToLocalPortMap != null) {
                    if (mhostTutkUidPortToLocalPortMap.containsKey(hostTutkUidPortMapKey)) {
                        return mhostTutkUidPortToLocalPortMap.get(hostTutkUidPortMapKey);
                    } else {
                        return portmap(sid, hostTutkUid, remotePort);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return -1;
    }

    /**
     * Used both as add()'s delay between connect retries and as the callback's delay before
     * reconnecting.
     */
    public static final int RECONNECT_RETRY_INTERVAL_MILLISECONDS = 3 * 1000;
    public static final int RECONNECT_RETRY_MAX = 5;

    /**
     * Returns at once and does the work on a new thread: after 3 s it rebuilds session nSID with
     * reconnect(int). nError is only logged. If the singleton was cleared meanwhile, a new one is
     * built, whose maps are empty, so reconnect finds no host and returns false.
     */
    @Override
    public void onTunnelStatusChanged(final int nError, final int nSID) {
        DebugLog.log("nSID: " + nSID + ", Error Code: " + nError);
        final Thread tutkDisconnectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(RECONNECT_RETRY_INTERVAL_MILLISECONDS);
                } catch (InterruptedException e) {
                    DebugLog.log(e);
                }
                if (mThis == null) {
                    DebugLog.log("mThis == null");
                    TutkTunnelWrapper.getSingletonObject();
                }

                if (mThis != null) {
                    DebugLog.log("calling mThis.reconnect()");
                    // reconnect is synchronized on the instance, so it waits for any add, remove
                    // or disconnect in progress.
                    mThis.reconnect(nSID);
                }
            }
        });
        tutkDisconnectThread.start();
    }

    @Override
    public int onTunnelSessionInfoChanged(sP2PTunnelSessionInfo sessionInfo) {
        if(sessionInfo != null) {
            DebugLog.log("getAuthDataLen(): " + sessionInfo.getAuthDataLen());
            DebugLog.log("getMode(): " + sessionInfo.getMode());
            DebugLog.log("getNatType(): " + sessionInfo.getNatType());
            DebugLog.log("getRemoteIP(): " + sessionInfo.getRemoteIP());
            DebugLog.log("getSID(): " + sessionInfo.getSID());
            DebugLog.log("getVersion(): " + sessionInfo.getVersion());
        }
        return 0;
    }


    /**
     * Resets the shared mode to -1, then copies the session's mode only when the check returns 0
     * and the mode is 0, 1 or 2. The value is both stored in the static field and returned.
     */
    private int  getTUTKConnectionMode(int nSID) {
        mTUTKTunnelType = -1;
        St_SInfo pSInfo = new St_SInfo();
         int result = IOTCAPIs.IOTC_Session_Check(nSID, pSInfo);

        if(result == 0){
            switch (pSInfo.Mode) {
                case 0:
                    mTUTKTunnelType = 0;
                    break;
                case 1:
                    mTUTKTunnelType = 1;
                    break;
                case 2:
                    mTUTKTunnelType = 2;
                    break;
                default:
                    mTUTKTunnelType = -1;
                    break;
            }
        }
        return mTUTKTunnelType;
    }

    /**
     * Returns the last stored mode without querying any session.
     */
    public int getTUTKConnectionMode() {
        return mTUTKTunnelType;
    }

    /**
     * Holding the monitor is required to call notifyAll(); every thread currently waiting in add()
     * wakes and rechecks the agent.
     */
    public static void notifyTUTKInitManagerThread(){
        DebugLog.log("entering synchronized(mManageTUTKInitNotifier): " + mManageTUTKInitNotifier);
        synchronized (mManageTUTKInitNotifier) {
            DebugLog.log("calling mManageTUTKInitNotifier.notifyAll()");
            // Wake up threads waiting for initialization.
            mManageTUTKInitNotifier.notifyAll();
            DebugLog.log("called mManageUploadNotifier.notifyAll()");
        }
    }
}
