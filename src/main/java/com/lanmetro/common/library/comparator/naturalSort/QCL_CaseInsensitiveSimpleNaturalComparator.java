package com.lanmetro.common.library.comparator.naturalSort;

/**
 * Natural order with characters compared ignoring case, so "a2" and "A2" tie.
 */
public final class QCL_CaseInsensitiveSimpleNaturalComparator<T extends CharSequence> extends QCL_AbstractSimpleNaturalComparator<T> {
	@SuppressWarnings("rawtypes")
	private static final QCL_CaseInsensitiveSimpleNaturalComparator INSTANCE = new QCL_CaseInsensitiveSimpleNaturalComparator();

	private QCL_CaseInsensitiveSimpleNaturalComparator() {
	}

	@Override
	int compareChars(char c1, char c2) {
		// Upper then lower case, as String.CASE_INSENSITIVE_ORDER does
		return Character.toLowerCase(Character.toUpperCase(c1)) - Character.toLowerCase(Character.toUpperCase(c2));
	}

	@SuppressWarnings("unchecked")
	public static <T extends CharSequence> QCL_CaseInsensitiveSimpleNaturalComparator<T> getInstance() {
		return INSTANCE;
	}
}
