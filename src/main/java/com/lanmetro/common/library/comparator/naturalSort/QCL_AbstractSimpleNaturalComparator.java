/*
 * Compares character sequences in natural order: each run of ASCII digits is read as one number
 * and compared as an unsigned value, and every other character goes to the subclass's
 * compareChars. At a position where only one side has a digit, the digit side sorts first, and a
 * sequence that runs out first sorts first.
 */
package com.lanmetro.common.library.comparator.naturalSort;

import java.util.Comparator;

abstract class QCL_AbstractSimpleNaturalComparator<T extends CharSequence> implements Comparator<T> {
	@Override
	public int compare(T s1, T s2) {
		// Digit runs are compared by numeric value, other characters by compareChars
		int i1 = 0, i2 = 0, len1 = s1.length(), len2 = s2.length();
		while (i1 < len1 && i2 < len2) {
			final char c1 = s1.charAt(i1++);
			final char c2 = s2.charAt(i2++);
			final boolean dc1 = isDigit(c1);
			final boolean dc2 = isDigit(c2);
			if (dc1 && !dc2) return -1;
			if (!dc1 && dc2) return 1;
			if (dc1 || dc2) {
				long l1 = parse(c1);
				while (i1 < len1) {
					final char d = s1.charAt(i1++);
					// Steps back so that the outer loop reads this non-digit next.
					if (!isDigit(d)) {--i1; break;}
					l1 = l1 * 10 + parse(d);
				}
				long l2 = parse(c2);
				while (i2 < len2) {
					final char d = s2.charAt(i2++);
					if (!isDigit(d)) {--i2; break;}
					l2 = l2 * 10 + parse(d);
				}
				// E.g. "a2" vs "a10": 2 < 10 gives -1; equal runs such as "07" and "7" let
				// scanning continue.
				if (l1 != l2) return compareUnsigned(l1, l2);
			} else {
				final int comp = compareChars(c1, c2);
				if (comp != 0) return comp;
			}
		}
		if (i1 < len1) return 1;  // s1 has characters left over
		if (i2 < len2) return -1;
		return 0;
	}

	abstract int compareChars(char c1, char c2);

	private static int compareUnsigned(long l1, long l2) {
		// Adding Long.MIN_VALUE flips the sign bit, so signed order here equals unsigned order.
		return compare(l1 + Long.MIN_VALUE, l2 + Long.MIN_VALUE);
	}
	private static int compare(long l1, long l2) {
		return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
	}
	private static boolean isDigit(char c) {
		return c >= '0' & c <= '9';
	}
	private static long parse(char d) {
		return d - '0';
	}
}
