package com.zendavel.qsync.common.uicomponent;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Adapter of the audio play list rows, held by AudioPlayerService.
 */
public class AudioSimpleAdapter extends SimpleAdapter {

    public AudioSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
