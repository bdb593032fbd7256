/*
 * Callback telling a listener that the drawer's connection display changed, called off the UI
 * thread.
 */
package com.zendavel.qsync.nasfilelist;

import com.zendavel.qsync.QsyncAnnotation;

public interface INotifyToFragCallback {
    @QsyncAnnotation.non_UiThread
    void onDrawerDisplayConnectChanged();
}
