/*
 * Orders arbitrary objects by a string key in natural order. When a class and method name are
 * given and the first object is an instance of that class, the named no-argument method is called
 * reflectively on both objects and each result is cast to String; otherwise toString supplies the
 * keys. The keys then go to the case-insensitive or case-sensitive simple natural comparator
 * singleton, chosen by caseInsensitive.
 */
package com.lanmetro.common.library.comparator.naturalSort;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

public class QCL_NaturalOrderComparator implements Comparator<Object> {
    private Class mComparatorClass = null;
    private String mComparatorMethodName = "";
    private int mCompareDirection = 0;
    private boolean caseInsensitive = true;

    public QCL_NaturalOrderComparator(){
    }
    public QCL_NaturalOrderComparator(int direction) {
        mCompareDirection = direction;
    }
    public QCL_NaturalOrderComparator(Class comparatorClass, String methodName, int direction) {
        mComparatorClass = comparatorClass;
        mComparatorMethodName = methodName;
        mCompareDirection = direction;
    }

    @Override
    public int compare(Object o1, Object o2) {
        String s1 = "", s2 = "";
        if(mComparatorClass != null && mComparatorClass.isInstance(o1)){
            Class c1 = o1.getClass();

            // On a reflection failure the trace is printed and any key not yet read stays empty,
            // so if both fail the pair compares equal.
            try {
                Method comparatorMethod = c1.getMethod(mComparatorMethodName);
                if(comparatorMethod != null){
                    s1 = (String)comparatorMethod.invoke(o1);
                    s2 = (String)comparatorMethod.invoke(o2);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }else{
            s1 = o1.toString();
            s2 = o2.toString();
        }

        if(caseInsensitive){
            // Direction 0 is ascending; any other value swaps the arguments to reverse the order.
            if(mCompareDirection == 0) return QCL_CaseInsensitiveSimpleNaturalComparator.getInstance().compare(s1, s2);
            else return QCL_CaseInsensitiveSimpleNaturalComparator.getInstance().compare(s2, s1);
        }else{
            if(mCompareDirection == 0) return QCL_SimpleNaturalComparator.getInstance().compare(s1, s2);
            else return QCL_SimpleNaturalComparator.getInstance().compare(s2, s1);
        }
    }
}
