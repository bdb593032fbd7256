package com.lanmetro.base.wrapper.loginmanager;

import android.content.Context;
import android.os.SystemClock;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.base.wrapper.utility.QBW_LoginHelper;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.customerportallibrary.tutkcontroller.VlinkController1_1;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Hands out one signed-in session per server. A session is kept and handed out again while the NAS
 * still accepts it; otherwise the login runs through the authentication API given in init, over
 * the server's addresses: the address the last login reached first, then the host the user typed,
 * the local addresses, the external address, the DDNS name and the cloud name; when none answers,
 * a server of a cloud ID is tried through the cloud link.
 * <p>
 * With quick IP change on, the addresses are first probed together and the login tries the ones
 * that answered as this NAS first.
 */
public class QBW_SessionManager {

    /** A session verified this recently is handed out without asking the NAS again. */
    private static final long VERIFY_INTERVAL_MS = 60 * 1000;
    /** The address AuthController takes for the cloud link (the P2P tunnel's local port). */
    private static final String CLOUD_LINK_ADDRESS = "my_qnap_cloud_link";
    /** Seconds one address may take to answer the quick probe. */
    private static final int QUICK_PROBE_TIMEOUT = 5;

    private static QBW_SessionManager sSingleton = null;
    private static volatile boolean sSupportQuickChangeIp = false;

    private QBW_SessionManagerConfiguration mConfiguration = null;
    private final HashMap<String, QCL_Session> mSessionMap = new HashMap<String, QCL_Session>();
    private final HashMap<String, Long> mVerifiedTimeMap = new HashMap<String, Long>();
    /** The address each server's last login reached. */
    private final HashMap<String, QCL_IPInfoItem> mLastConnectionMap = new HashMap<String, QCL_IPInfoItem>();
    private final HashMap<String, Object> mServerLockMap = new HashMap<String, Object>();

    private QBW_SessionManager() {
    }

    public static synchronized QBW_SessionManager getSingletonObject() {
        if (sSingleton == null) {
            sSingleton = new QBW_SessionManager();
        }
        return sSingleton;
    }

    public static QBW_SessionManager acquireSingletonObject() {
        return getSingletonObject();
    }

    public static void setSupportQuickChangeIp(boolean support) {
        sSupportQuickChangeIp = support;
    }

    public synchronized void init(QBW_SessionManagerConfiguration configuration) {
        mConfiguration = configuration;
    }

    public synchronized boolean isInited() {
        return mConfiguration != null && mConfiguration.getAuthenticationAPI() != null;
    }

    public QCL_Session acquireSession(QCL_Server server, QBW_CommandResultController commandResultController) {
        return acquireSession(server, false, commandResultController);
    }

    /**
     * @param getCloudLinkInfo true to sign in again even when a session is kept (a retry after a
     *                         failed transfer), fetching the server's cloud link info afresh
     * @return the session; its sid is "" when the login failed, and the error code is on the
     * controller. null when there is no server or the manager is not initialised.
     */
    public QCL_Session acquireSession(QCL_Server server, boolean getCloudLinkInfo, QBW_CommandResultController commandResultController) {
        QBW_CommandResultController ctrl = commandResultController != null ? commandResultController : new QBW_CommandResultController();
        QBW_SessionManagerConfiguration configuration;
        synchronized (this) {
            configuration = mConfiguration;
        }
        if (server == null || configuration == null || configuration.getAuthenticationAPI() == null) {
            DebugLog.log("QBW_SessionManager - acquireSession without " + (server == null ? "server" : "init"));
            ctrl.setErrorCode(2);
            return null;
        }
        QBW_AuthenticationAPI api = configuration.getAuthenticationAPI();
        String key = getServerKey(server);

        synchronized (getServerLock(key)) {
            QCL_Session session;
            synchronized (this) {
                session = mSessionMap.get(key);
            }
            if (!getCloudLinkInfo && session != null && isSameAccount(session.getServer(), server)) {
                Long verifiedTime;
                synchronized (this) {
                    verifiedTime = mVerifiedTimeMap.get(key);
                }
                long now = SystemClock.uptimeMillis();
                if (verifiedTime != null && now - verifiedTime < VERIFY_INTERVAL_MS) {
                    ctrl.setErrorCode(0);
                    return session;
                }
                if (api.verify(session, ctrl)) {
                    synchronized (this) {
                        mVerifiedTimeMap.put(key, now);
                    }
                    return session;
                }
                DebugLog.log("QBW_SessionManager - kept session is no longer valid, login again");
            }
            removeSessionByKey(key);
            if (ctrl.isCancelled()) {
                return null;
            }

            session = login(configuration, server, getCloudLinkInfo, ctrl);
            // an http address the NAS redirects to https: follow it once when the app allows it
            if ((session == null || session.getSid().isEmpty()) && configuration.isSupportRedirect()
                    && (ctrl.getErrorCode() == 128 || ctrl.getErrorCode() == 129)
                    && ctrl.getRedirectPort() != null && !ctrl.getRedirectPort().isEmpty() && !server.isSSL()) {
                DebugLog.log("QBW_SessionManager - follow https redirect to port " + ctrl.getRedirectPort());
                server.setSSL("1");
                server.setPort(ctrl.getRedirectPort());
                key = getServerKey(server);
                session = login(configuration, server, getCloudLinkInfo, ctrl);
            }

            if (session != null && session.getSid() != null && !session.getSid().isEmpty() && !ctrl.isCancelled()) {
                if (session.getServer() == null) {
                    session.setServer(server);
                }
                synchronized (this) {
                    mSessionMap.put(key, session);
                    mVerifiedTimeMap.put(key, SystemClock.uptimeMillis());
                    if (ctrl.getLastConnectionIP() != null && !ctrl.getLastConnectionIP().isEmpty()) {
                        String port = ctrl.getLastConnectionPort() != null && !ctrl.getLastConnectionPort().isEmpty()
                                ? ctrl.getLastConnectionPort() : "0";
                        mLastConnectionMap.put(key, new QCL_IPInfoItem(ctrl.getLastConnectionIP(), port,
                                Math.max(ctrl.getLastConnectIPType(), 0), 0, server.getCuid(), true, false));
                    }
                }
            }
            return session;
        }
    }

    /** Forgets the session (after a logout or when its sid stopped working). */
    public void removeSession(QCL_Session session) {
        if (session == null) {
            return;
        }
        synchronized (this) {
            String removeKey = null;
            for (String key : mSessionMap.keySet()) {
                if (mSessionMap.get(key) == session) {
                    removeKey = key;
                    break;
                }
            }
            if (removeKey == null && session.getServer() != null) {
                removeKey = getServerKey(session.getServer());
            }
            if (removeKey != null) {
                mSessionMap.remove(removeKey);
                mVerifiedTimeMap.remove(removeKey);
            }
        }
    }

    /** Forgets every session of this server, and the address its last login reached. */
    public void removeAllSession(QCL_Server server) {
        if (server == null) {
            return;
        }
        String key = getServerKey(server);
        removeSessionByKey(key);
        synchronized (this) {
            mLastConnectionMap.remove(key);
        }
    }

    private synchronized void removeSessionByKey(String key) {
        mSessionMap.remove(key);
        mVerifiedTimeMap.remove(key);
    }

    private QCL_Session login(QBW_SessionManagerConfiguration configuration, QCL_Server server, boolean getCloudLinkInfo,
                              QBW_CommandResultController ctrl) {
        Context context = configuration.getContext();
        server.cleanAlreadyConnectList();
        ArrayList<QCL_IPInfoItem> ipList = buildIPInfoList(server);
        boolean checkUrl = false;
        if (sSupportQuickChangeIp && ipList.size() > 1 && context != null) {
            ipList = sortByQuickProbe(context, server, ipList);
            checkUrl = true;
        }
        VlinkController1_1 vlinkController = null;
        if (context != null && (getCloudLinkInfo || (server.getVlinkId() != null && !server.getVlinkId().isEmpty()))) {
            vlinkController = new VlinkController1_1(context);
        }
        QBW_AuthInfo info = new QBW_AuthInfo(server, ipList, vlinkController, configuration.getLoginStatusListener(), checkUrl);
        ctrl.setErrorCode(0);
        ctrl.setBreakFlag(false);
        ctrl.setNewIP("");
        QCL_Session session = configuration.getAuthenticationAPI().login(info, ctrl);
        // the NAS asks for two-step verification (49, 86): its second step, with the code or the
        // security answer the user gave (verify type 1 by code, 0 by answer)
        if ((ctrl.getErrorCode() == 49 || ctrl.getErrorCode() == 86)
                && (!ctrl.getSecurityCode().isEmpty() || !ctrl.getSecurityAnswer().isEmpty())) {
            ctrl.setErrorCode(0);
            session = configuration.getAuthenticationAPI().loginTwoStepVerification(info, ctrl, ctrl.getSecurityCode().isEmpty() ? 0 : 1);
        }
        // no address answered: a server of a cloud ID is tried last through the cloud link, a P2P
        // tunnel to its vlink ID mapped to a local port, which AuthController reaches as 127.0.0.1
        if ((session == null || session.getSid() == null || session.getSid().isEmpty()) && ctrl.getErrorCode() == 2
                && !ctrl.isCancelled() && vlinkController != null && server.getVlinkId() != null && !server.getVlinkId().isEmpty()) {
            int localPort = TutkTunnelWrapper.getSingletonObject().add(server.getVlinkId(), QBW_LoginHelper.getMappedInitPort(server, null), server.getUniqueID());
            DebugLog.log("QBW_SessionManager - login " + server.getName() + " through the cloud link, local port " + localPort);
            ArrayList<QCL_IPInfoItem> cloudLink = new ArrayList<QCL_IPInfoItem>();
            cloudLink.add(new QCL_IPInfoItem(CLOUD_LINK_ADDRESS, String.valueOf(localPort), QCL_PrivacyUtil.CONNECT_IP_TYPE_CLOUDLINK,
                    0, server.getCuid(), false, false));
            ctrl.setErrorCode(0);
            session = configuration.getAuthenticationAPI().login(new QBW_AuthInfo(server, cloudLink, vlinkController,
                    configuration.getLoginStatusListener(), false), ctrl);
        }
        DebugLog.log("QBW_SessionManager - login " + server.getName() + ", error code:" + ctrl.getErrorCode());
        return session;
    }

    /** The addresses of the server, each once, in the order the login tries them. */
    private ArrayList<QCL_IPInfoItem> buildIPInfoList(QCL_Server server) {
        LinkedHashMap<String, QCL_IPInfoItem> items = new LinkedHashMap<String, QCL_IPInfoItem>();
        QCL_IPInfoItem last;
        synchronized (this) {
            last = mLastConnectionMap.get(getServerKey(server));
        }
        if (last != null) {
            items.put(last.getAddress().toLowerCase(), last);
        }
        String cuid = server.getCuid();
        addAddress(items, server.getHost(), QCL_QNAPCommonResource.checkIsMyQNAPcloud(server.getHost())
                ? QCL_PrivacyUtil.CONNECT_IP_TYPE_MYQNAPCLOUD : QCL_PrivacyUtil.CONNECT_IP_TYPE_LAN, cuid);
        for (String localIp : server.getLocalIP().keySet()) {
            addAddress(items, localIp, QCL_PrivacyUtil.CONNECT_IP_TYPE_LAN, cuid);
        }
        addAddress(items, server.getExternalIP(), QCL_PrivacyUtil.CONNECT_IP_TYPE_WAN, cuid);
        addAddress(items, server.getDDNS(), QCL_PrivacyUtil.CONNECT_IP_TYPE_DDNS, cuid);
        addAddress(items, server.getMycloudnas(), QCL_PrivacyUtil.CONNECT_IP_TYPE_MYQNAPCLOUD, cuid);
        return new ArrayList<QCL_IPInfoItem>(items.values());
    }

    private void addAddress(LinkedHashMap<String, QCL_IPInfoItem> items, String address, int connectIPType, String cuid) {
        if (address == null || address.trim().isEmpty()) {
            return;
        }
        String key = address.trim().toLowerCase();
        if (!items.containsKey(key)) {
            // port "0": the login uses the server's own port
            items.put(key, new QCL_IPInfoItem(address.trim(), "0", connectIPType, 0, cuid, false, false));
        }
    }

    /**
     * Probes all addresses at once; those that answered as this NAS come first, in their order,
     * then the others.
     */
    private ArrayList<QCL_IPInfoItem> sortByQuickProbe(final Context context, final QCL_Server server, ArrayList<QCL_IPInfoItem> ipList) {
        ArrayList<QCL_IPInfoItem> answered = new ArrayList<QCL_IPInfoItem>();
        ArrayList<QCL_IPInfoItem> silent = new ArrayList<QCL_IPInfoItem>();
        ExecutorService executor = Executors.newFixedThreadPool(ipList.size());
        try {
            ArrayList<Future<QBW_QuickLoginInfo>> futures = new ArrayList<Future<QBW_QuickLoginInfo>>();
            for (final QCL_IPInfoItem item : ipList) {
                String port = item.getPort();
                try {
                    if (Integer.parseInt(port.trim()) < 1) {
                        port = server.getPort();
                    }
                } catch (NumberFormatException e) {
                    port = server.getPort();
                }
                final QCL_IPInfoItem probeItem = new QCL_IPInfoItem(item.getAddress(), port,
                        item.getConnectIPType(), item.getPorttype(), item.getCuid(), item.getOneTry(), item.isUseUserInputPort());
                futures.add(executor.submit(new java.util.concurrent.Callable<QBW_QuickLoginInfo>() {
                    @Override
                    public QBW_QuickLoginInfo call() {
                        return QBW_LoginHelper.checkUrlIsExist(context, probeItem, server, QUICK_PROBE_TIMEOUT, new QBW_CommandResultController());
                    }
                }));
            }
            for (int i = 0; i < ipList.size(); i++) {
                QBW_QuickLoginInfo result = null;
                try {
                    result = futures.get(i).get(QUICK_PROBE_TIMEOUT + 1, TimeUnit.SECONDS);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                if (result != null && result.isReachable()) {
                    answered.add(ipList.get(i));
                } else {
                    silent.add(ipList.get(i));
                }
            }
        } finally {
            executor.shutdownNow();
        }
        answered.addAll(silent);
        return answered;
    }

    private boolean isSameAccount(QCL_Server kept, QCL_Server server) {
        if (kept == null) {
            return false;
        }
        return kept.getUsername().equals(server.getUsername()) && kept.getPassword().equals(server.getPassword())
                && kept.getSSL().equals(server.getSSL());
    }

    private synchronized Object getServerLock(String key) {
        Object lock = mServerLockMap.get(key);
        if (lock == null) {
            lock = new Object();
            mServerLockMap.put(key, lock);
        }
        return lock;
    }

    private static String getServerKey(QCL_Server server) {
        if (server.getUniqueID() != null && !server.getUniqueID().isEmpty()) {
            return server.getUniqueID();
        }
        return server.getHost() + ":" + server.getPort() + "@" + server.getUsername();
    }
}
