/*
 * Serializable holder of item length, item time and volume, so it fits in a fragment argument
 * Bundle; the constructor sets all three.
 */
package com.zendavel.media;

import java.io.Serializable;

public class MultiZoneParam implements Serializable{
    private static final long serialVersionUID = -1803809049532400341L;
    public long itemLength = -1;
    public long itemTime = -1;
    public int volume = 0;
    public MultiZoneParam(long length, long time, int vol) {
        itemLength = length;
        itemTime = time;
        volume = vol;
    }
}
