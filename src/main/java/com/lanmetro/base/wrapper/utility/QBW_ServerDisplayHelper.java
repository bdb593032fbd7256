package com.lanmetro.base.wrapper.utility;

import com.lanmetro.base.ui.R;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * How a server is shown in lists.
 */
public class QBW_ServerDisplayHelper {

    /**
     * The icon of a NAS model: the drawable "qbu_ic_nas_" + the model name (letters and digits,
     * lower case, e.g. "qbu_ic_nas_ts453d"), else the one of its series (the leading letters, e.g.
     * "qbu_ic_nas_ts"), else qbu_ic_nas_unknown.
     */
    public static int getImageIdFromModelName(String modelName) {
        if (modelName != null) {
            String name = modelName.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
            if (!name.isEmpty()) {
                int id = getDrawableId("qbu_ic_nas_" + name);
                if (id != 0) {
                    return id;
                }
                String series = name.replaceAll("^([a-z]+).*$", "$1");
                if (!series.isEmpty() && !series.equals("unknown")) {
                    id = getDrawableId("qbu_ic_nas_" + series);
                    if (id != 0) {
                        return id;
                    }
                }
            }
        }
        return R.drawable.qbu_ic_nas_unknown;
    }

    private static int getDrawableId(String name) {
        try {
            Field field = R.drawable.class.getField(name);
            return field.getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }
}
