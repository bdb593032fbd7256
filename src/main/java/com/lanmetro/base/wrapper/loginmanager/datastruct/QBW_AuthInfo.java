package com.lanmetro.base.wrapper.loginmanager.datastruct;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.customerportallibrary.tutkcontroller.VlinkController1_1;

import java.util.ArrayList;

/**
 * What one login needs: the server, the addresses to try in order, the cloud link controller (may
 * be null) and the listener told about progress (may be null).
 */
public class QBW_AuthInfo {

    private QCL_Server mServer = null;
    private ArrayList<QCL_IPInfoItem> mIPInfoList = new ArrayList<QCL_IPInfoItem>();
    private VlinkController1_1 mVlinkController = null;
    private QBW_LoginStatusListener mLoginStatusListener = null;
    private boolean mCheckUrl = false;

    /**
     * @param checkUrl true when the addresses were already probed before the login, so the login
     *                 names each address it tries to the listener
     */
    public QBW_AuthInfo(QCL_Server server, ArrayList<QCL_IPInfoItem> ipInfoList, VlinkController1_1 vlinkController,
                        QBW_LoginStatusListener loginStatusListener, boolean checkUrl) {
        mServer = server;
        if (ipInfoList != null) {
            mIPInfoList = ipInfoList;
        }
        mVlinkController = vlinkController;
        mLoginStatusListener = loginStatusListener;
        mCheckUrl = checkUrl;
    }

    public QCL_Server getServer() {
        return mServer;
    }

    public ArrayList<QCL_IPInfoItem> getIPInfoList() {
        return mIPInfoList;
    }

    public VlinkController1_1 getVlinkController() {
        return mVlinkController;
    }

    public QBW_LoginStatusListener getLoginStatusListener() {
        return mLoginStatusListener;
    }

    public boolean isCheckUrl() {
        return mCheckUrl;
    }
}
