/*
 * Orders IconifiedText rows by mime type, ignoring case, ascending for direction 0 and reversed
 * otherwise.
 */
package org.talraren.filemanager;

import java.util.Comparator;

class ITypeComparator implements Comparator<Object> {

	private static final int SORT_ASC = 0;

	private int mCompareDirection = SORT_ASC;

	public ITypeComparator(int compareDirection) {
		mCompareDirection = compareDirection;
	}
	@Override
	public int compare(Object object1, Object object2) {
		IconifiedText item1 = (IconifiedText) object1;
		IconifiedText item2 = (IconifiedText) object2;

		// Rows built without a mime type, such as the scanner's directory rows, keep the default
		// empty string, which sorts before any non-empty type.
		String type1 = item1.getMimeType();
		String type2 = item2.getMimeType();

		if (mCompareDirection == SORT_ASC) {
			return type1.toLowerCase().compareTo(type2.toLowerCase());
		} else {
			return type2.toLowerCase().compareTo(type1.toLowerCase());
		}

	}

}
