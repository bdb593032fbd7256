package com.lanmetro.common.library.comparator.naturalSort;

/**
 * Natural order with characters compared by their char value, so case matters ("B" before "a").
 */
public final class QCL_SimpleNaturalComparator<T extends CharSequence> extends QCL_AbstractSimpleNaturalComparator<T> {
	@SuppressWarnings("rawtypes")
	private static final QCL_SimpleNaturalComparator INSTANCE = new QCL_SimpleNaturalComparator();

	private QCL_SimpleNaturalComparator() {
	}

	@Override
	int compareChars(char c1, char c2) {
		return c1 - c2;
	}

	@SuppressWarnings("unchecked")
	public static <T extends CharSequence> QCL_SimpleNaturalComparator<T> getInstance() {
		return INSTANCE;
	}
}
