/*
 * Stand-in for CyberLink for Java's UPnP device list (org.cybergarage.upnp.DeviceList): the
 * library is not served here. A list of the devices found.
 */
package org.cybergarage.upnp;

import java.util.Vector;

public class DeviceList extends Vector<Device> {
}
