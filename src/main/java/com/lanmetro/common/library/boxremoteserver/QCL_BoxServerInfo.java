package com.lanmetro.common.library.boxremoteserver;

/**
 * The NAS built into a TAS device, as its system properties describe it (see
 * QCL_BoxServerUtil.getTASServer).
 */
public class QCL_BoxServerInfo {
	private String mUsername = "";
	private String mPassword = "";
	private String mAddress = "";
	private String mPort = "";
	private String mSslPort = "";
	private String mModelName = "";

	public QCL_BoxServerInfo(String username, String password) {
		// null is kept as "" so the equals calls of isSameBoxServer never fail
		mUsername = username != null ? username : "";
		mPassword = password != null ? password : "";
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address != null ? address : "";
	}

	public String getPort() {
		return mPort;
	}

	public void setPort(String port) {
		mPort = port != null ? port : "";
	}

	public String getSslPort() {
		return mSslPort;
	}

	public void setSslPort(String sslPort) {
		mSslPort = sslPort != null ? sslPort : "";
	}

	public String getModelName() {
		return mModelName;
	}

	public void setModelName(String modelName) {
		mModelName = modelName != null ? modelName : "";
	}
}
