package com.lanmetro.common.library.login;

/**
 * The cloud account (QID) a cloud call acts for. An empty access token means the one stored for
 * the QID (QCL_CloudUtil.getAccessToken) is used.
 */
public class QCL_CloudInfo {
    private String mAccessToken = "";
    private String mQid = "";
    private String mUserId = "";

    public QCL_CloudInfo(String accessToken, String qid, String userId) {
        mAccessToken = accessToken != null ? accessToken : "";
        mQid = qid != null ? qid : "";
        mUserId = userId != null ? userId : "";
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getQid() {
        return mQid;
    }
}
