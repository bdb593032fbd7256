package com.zendavel.qsync.controller.common;

/**
 * One media renderer found by AirplayController or DLNAController.getDeviceList: its id and name as
 * the NAS reports them, the Airplay fields (MAC address, protocol version, model; empty for DLNA)
 * and the device type (AirplayController.DEVICE_TYPE_AIRPLAY or DLNAController.DEVICE_TYPE_DLNA).
 */
public class DeviceContext {

	private String mDeviceId = "";
	private String mDeviceName = "";
	private String mMacAddress = "";
	private String mProtoVersion = "";
	private String mDeviceModel = "";
	private String mDeviceType = "";

	public DeviceContext(String deviceId, String deviceName, String macAddress, String protoVersion, String deviceModel, String deviceType) {
		mDeviceId = deviceId;
		mDeviceName = deviceName;
		mMacAddress = macAddress;
		mProtoVersion = protoVersion;
		mDeviceModel = deviceModel;
		mDeviceType = deviceType;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getDeviceName() {
		return mDeviceName;
	}
}
