/*
 * Lets a fragment tell its host whether to show the fab.
 */
package com.zendavel.qsync.Interface;

public interface IFragmentCallback {
    void onShowFab(boolean isShow);
}
