/*
 * Jackson model of a video's subtitle list. The class annotation makes Jackson bind the private
 * fields directly and ignore the getters, so field names must match the reply keys exactly.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.ArrayList;

/**
 * Reply of the subtitle list of a video: {status, total, datas:[{name, m_time}]}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public final class get_subtitle {
    /**
     * Read from the reply, but only datas can be reached through a getter.
     */
    private int status;
    private int total;
    /**
     * Starts empty, so getDatas is non-null when the reply has no datas key.
     */
    private ArrayList<Datas> datas = new ArrayList<Datas>();

    public ArrayList<Datas> getDatas() {
        return datas;
    }

    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static final class Datas {
        private String name = "";
        /**
         * The modification time stays the string the reply sends; it is not parsed.
         */
        private String m_time = "";

        public String getName() {
            return name;
        }

        public String getM_time() {
            return m_time;
        }
    }
}
