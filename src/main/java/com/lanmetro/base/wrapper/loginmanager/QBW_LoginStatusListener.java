package com.lanmetro.base.wrapper.loginmanager;

/**
 * Told about a login while it runs, so a screen can show which address is being tried.
 */
public interface QBW_LoginStatusListener {

    /** The login moved on to another address (or another step, such as waiting for the NAS to boot). */
    void notifyConnectionTypeChange(String connectionType);

    void sendInformation(String information);
}
