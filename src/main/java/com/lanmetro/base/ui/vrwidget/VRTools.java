/*
 * Static helpers for reaching into views: one searches a view tree for a child with a given id,
 * the other reads a named field, private or not, from an object's class or any superclass by
 * reflection.
 */
package com.lanmetro.base.ui.vrwidget;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

public class VRTools {

    /**
     * The starting view itself is never compared; all direct children are checked before recursing
     * into each child in order, and a view that is not a ViewGroup yields null.
     */
    public static View findChildViewById(View current, int targetId) {
        View childView = null;
        if (current instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) current;
            int n = group.getChildCount();
            for (int i = 0; i < n; i++) {
                View v = group.getChildAt(i);
                if (v.getId() == targetId) return v;
            }
            for (int i = 0; i < n; i++) {
                View v = group.getChildAt(i);
                childView = findChildViewById(v, targetId);
                if (childView != null) return childView;
            }
        }
        return null;
    }

    public static Object getPrivateMemberOfParent(Object theObject, String memberName) {
        if(theObject == null) return null;
        // The search starts at the runtime class, so a field declared on a parent class is still
        // found.
        return getPrivateMemberOfParent(theObject, theObject.getClass(), memberName);
    }
    // looks up the declared field in the class, then in its superclasses
    private static Object getPrivateMemberOfParent(Object theObject, Class<?> cls, String memberName) {
        if (cls == null || memberName == null || memberName.length() <= 0) {
            return null;
        }
        Field mField = null;
        try {
            // getDeclaredField sees private fields but only those declared on exactly cls, which
            // is why failure moves on to the superclass.
            mField = cls.getDeclaredField(memberName); // can NOT use "cls.getField(memberName)", just only "getDeclaredField"
        } catch (NoSuchFieldException e) {
            if (cls.getSuperclass() != null) {
                return getPrivateMemberOfParent(theObject, cls.getSuperclass(), memberName);
            }
            // Reached only when no class up to the top of the chain declares the field; the trace
            // is printed and null is returned.
            e.printStackTrace();
        }
        Object memberValue = null;
        if (mField != null) {
            try {
                // setAccessible allows reading private fields; if access still fails, the trace is
                // printed and null is returned.
                mField.setAccessible(true);
                memberValue = mField.get(theObject);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return memberValue;
    }
}
