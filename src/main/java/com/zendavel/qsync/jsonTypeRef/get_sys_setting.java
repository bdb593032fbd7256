/*
 * Binds a system settings response: a video version string, a video enable flag and a long
 * func_bits value. Jackson fills the fields directly, and the accessors only read and write them.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public final class get_sys_setting {
    private String video_version;
    /**
     * Stays false when the response omits the key, because Jackson leaves an unbound primitive at
     * its default.
     */
    private boolean video_enable;
    private long func_bits;

    
    public String getVideo_version() {
		return video_version;
	}

	public void setVideo_version(String video_version) {
		this.video_version = video_version;
	}

	public boolean isVideo_enable() {
		return video_enable;
	}

	public void setVideo_enable(boolean video_enable) {
		this.video_enable = video_enable;
	}

	public long getFunc_bits() {
        return func_bits;
    }

    public void setFunc_bits(long func_bits) {
        this.func_bits = func_bits;
    }
}
