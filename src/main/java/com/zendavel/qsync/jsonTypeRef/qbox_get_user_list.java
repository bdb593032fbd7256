/*
 * Holds the parsed user-list reply. The annotation turns off getter and setter detection, so
 * Jackson fills the private fields straight from the JSON keys of the same names, and callers read
 * total and the entries through the getters.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.ArrayList;

/**
 * Reply of qbox_get_user_list: {status, total, datas:[{name, description}]}, the NAS users a
 * team folder can be shared with.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public final class qbox_get_user_list {
    private int status;
    private int total;
    /**
     * Starts as an empty list, so a reply without a datas key still gives a list to loop over.
     */
    private ArrayList<Datas> datas = new ArrayList<Datas>();

    public int getTotal() {
        return total;
    }

    public ArrayList<Datas> getDatas() {
        return datas;
    }

    /**
     * Repeats the field-only detection, because the outer class's annotation does not carry over
     * to a nested class.
     */
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static final class Datas {
        private String name = "";
        private String description = "";

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
