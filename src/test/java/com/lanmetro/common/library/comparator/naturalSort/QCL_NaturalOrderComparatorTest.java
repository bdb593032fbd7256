/*
 * Checks the natural order comparator on plain strings and on objects compared through a named
 * method. Digit runs compare by value, so file2 comes before file10. Case is ignored, and a digit
 * sorts before a letter in the same place, so "a1" comes before "ab".
 */
package com.lanmetro.common.library.comparator.naturalSort;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QCL_NaturalOrderComparatorTest {

    @Test
    public void numbersSortByValueAndCaseIsIgnored() {
        List<String> names = new ArrayList<>(Arrays.asList("file10.txt", "File2.txt", "file1.txt", "ab", "a1"));
        Collections.sort(names, new QCL_NaturalOrderComparator());
        assertEquals(Arrays.asList("a1", "ab", "file1.txt", "File2.txt", "file10.txt"), names);

        // any direction other than 0 reverses the order
        Collections.sort(names, new QCL_NaturalOrderComparator(1));
        assertEquals(Arrays.asList("file10.txt", "File2.txt", "file1.txt", "ab", "a1"), names);
    }

    @Test
    public void itemsSortByTheNamedMethod() {
        List<StringBuilder> items = new ArrayList<>(Arrays.asList(new StringBuilder("photo12"), new StringBuilder("Photo3")));
        // The class and method name let the comparator read each item's text through toString, so
        // 3 sorts before 12.
        Collections.sort(items, new QCL_NaturalOrderComparator(StringBuilder.class, "toString", 0));
        assertEquals("Photo3", items.get(0).toString());
    }
}
