package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * One node of func=get_tree: {id, text, iconCls, cls}. id is the folder path, text its name,
 * iconCls "folder" or "external" for folders, and cls "w" for a writable one.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public final class get_tree {
    private String id = "";
    private String text = "";
    private String iconCls = "";
    private String cls = "";

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getIconCls() {
        return iconCls;
    }

    public String getCls() {
        return cls;
    }
}
