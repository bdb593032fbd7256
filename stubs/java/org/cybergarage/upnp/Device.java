/*
 * Stand-in for CyberLink for Java's UPnP device (org.cybergarage.upnp.Device): the library is not
 * served here. It holds the description values a device announced.
 */
package org.cybergarage.upnp;

public class Device {
    private String mFriendlyName;
    private String mLocation;
    private String mManufacture;

    public Device(String friendlyName, String location, String manufacture) {
        mFriendlyName = friendlyName;
        mLocation = location;
        mManufacture = manufacture;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getManufacture() {
        return mManufacture;
    }
}
