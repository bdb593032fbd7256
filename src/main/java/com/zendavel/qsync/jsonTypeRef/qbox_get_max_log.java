/*
 * Binds a response holding a single max_log string; Jackson fills the field directly, and the
 * accessors only read and write it.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public final class qbox_get_max_log {
    private String max_log;
    
    public String getmax_log() {
        return max_log;
    }

    public void setmax_log(String max_log) {
        this.max_log = max_log;
    }
}
