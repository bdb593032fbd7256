/*
 * Binds a user-home response whose single home path field Jackson fills directly, exposed through
 * plain accessors.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public final class qbox_get_user_home {
    String home;
    
    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }
}
