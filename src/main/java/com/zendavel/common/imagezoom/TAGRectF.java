/*
 * A RectF that also carries a text label and a flag for whether that label is shown, starting as
 * an empty label with the flag off.
 */
package com.zendavel.common.imagezoom;

import android.graphics.Rect;
import android.graphics.RectF;

public class TAGRectF extends RectF {

    String TagName ="";
    boolean isShowTag = false;

    public TAGRectF() {
    }

    public TAGRectF(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    public TAGRectF(Rect r) {
        super(r);
    }

    /**
     * Copies only the edges, so a TAGRectF passed here keeps neither its label nor its flag.
     */
    public TAGRectF(RectF r) {
        super(r);
    }

    public void setTagName(String tagName){
        this.TagName = tagName;
    }

    public String getTagName(){
        return TagName;
    }
    public boolean getIsShow(){
        return isShowTag;
    }
    public void setShowTag(boolean showTag){
        this.isShowTag = showTag;

    }


}
