/*
 * Gives one shared access point to a sync process. The configuration passed to init creates a
 * SyncProcess and calls its onInit, and the item methods then forward lists of file items to it.
 * Calls must run in the order getInstance, init, then the add or remove methods; before init those
 * methods throw IllegalStateException. deInite clears the configuration, calls onDeinit and drops
 * the shared instance.
 */
package com.zendavel.qsync.process;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

import java.util.ArrayList;

@Deprecated
public class SyncProcessController {
    private static final String WARNING_RE_INIT_CONFIG = "Try to initialize SyncProcessController which had already been initialized before. To re-init SyncProcessController with new configuration call SyncProcessController.deinit() at first.";
    private static final String ERROR_INIT_CONFIG_WITH_NULL = "SyncProcessController configuration can not be initialized with null";
    private static final String ERROR_NOT_INIT = "SyncProcessController must be init with configuration before using";
    private static final String ERROR_WRONG_ARGUMENTS = "Wrong arguments";
    private static SyncProcessController sInstance = null;

    private SyncProcessConfiguration configuration = null;
    private SyncProcess syncProcess = null;

    protected SyncProcessController() {
    }

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public synchronized static SyncProcessController getInstance() {
        if (sInstance == null) {
            sInstance = new SyncProcessController();
        }

        return sInstance;
    }

    /**
     * A null configuration throws IllegalArgumentException. Once a configuration is stored, later
     * calls with another one are ignored without error until deInite clears it.
     */
    public synchronized void init(SyncProcessConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException(ERROR_INIT_CONFIG_WITH_NULL);
        }

        if(this.configuration == null) {
            this.configuration = configuration;
            this.syncProcess = new SyncProcess(configuration.context, configuration.session);
            this.syncProcess.onInit();
        }
    }

    public boolean isInited() {
        return this.configuration != null;
    }

    /**
     * After this, getInstance builds a new controller, and callers still holding the old reference
     * see isInited return false.
     */
    public void deInite() {
        configuration = null;

        if (this.syncProcess != null) {
            this.syncProcess.onDeinit();
        }

        if (sInstance != null) {
            sInstance.release();
            sInstance = null;
        }
    }

    /**
     * Throws IllegalStateException if init has not stored a configuration.
     */
    public void addProcessItems(ArrayList<QCL_FileItem> itemList) {
        checkConfiguration();

        this.syncProcess.addItems(itemList);
    }

    public void removeProcessItems(ArrayList<QCL_FileItem> itemList){
        checkConfiguration();

        this.syncProcess.removeItems(itemList);
    }

    /**
     * clear all items in task queue.
     */
    public void removeAllProcessItems() {
        checkConfiguration();

        this.syncProcess.removeAllItems();
    }

    private void release() {
    }

    private void checkConfiguration() {
        if (this.configuration == null) {
            throw new IllegalStateException(ERROR_NOT_INIT);
        }
    }

}
