package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * What a quick probe of one address (QBW_LoginHelper.checkUrlIsExist) found: the NAS firmware
 * ("" when the address did not answer or answered for another NAS), its cuid, whether that cuid
 * matched the saved one (1 matched, 2 not checked or not matched) and, for an https redirect, where
 * it points.
 */
public class QBW_QuickLoginInfo {

    private String mNasFirmware = "";
    private String mCuid = "";
    private int mCheckCuidStatus = 2;
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";

    public QBW_QuickLoginInfo() {
    }

    public void setNasFirmware(String nasFirmware) {
        mNasFirmware = nasFirmware != null ? nasFirmware : "";
    }

    public void setCuid(String cuid) {
        mCuid = cuid;
    }

    public void setCheckCuidStatus(int checkCuidStatus) {
        mCheckCuidStatus = checkCuidStatus;
    }

    public void setRedirectIpAddress(String redirectIpAddress) {
        mRedirectIpAddress = redirectIpAddress;
    }

    public void setRedirectPort(String redirectPort) {
        mRedirectPort = redirectPort;
    }

    /** True when the address answered as the saved NAS. */
    public boolean isReachable() {
        return mNasFirmware.length() > 0;
    }
}
