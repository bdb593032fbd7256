/*
 * Stand-in for CyberLink for Java's UPnP settings (org.cybergarage.upnp.UPnP): the library is not
 * served here. It keeps the options that were switched on.
 */
package org.cybergarage.upnp;

public class UPnP {
    private static int sEnabledValues = 0;

    public static void setEnable(int value) {
        sEnabledValues |= (1 << value);
    }
}
