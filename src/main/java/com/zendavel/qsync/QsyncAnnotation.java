/*
 * Marker annotations nested in one holder type; only CGI carries a value, a version string.
 */
package com.zendavel.qsync;

public  @interface QsyncAnnotation{

    public  @interface non_UiThread{};

    public  @interface MustDir {};

    public  @interface MustPath {};
    public  @interface CGI {
        String version();
    };


    public  @interface Emptyable {};

    public  @interface FolderSyncOnly {};

}
