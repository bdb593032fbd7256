package org.talraren.filemanager;

import java.util.Comparator;

/**
 * Orders by the item text (the file name), ignoring case. Any direction other than 0 is
 * descending.
 */
class INameComparator implements Comparator<Object> {
	private static final int SORT_ASC = 0;

	private int mCompareDirection = SORT_ASC;

	public INameComparator(int compareDirection) {
		mCompareDirection = compareDirection;
	}
	@Override
	public int compare(Object object1, Object object2) {
		IconifiedText item1 = (IconifiedText) object1;
		IconifiedText item2 = (IconifiedText) object2;
		String name1 = item1.getText();
		String name2 = item2.getText();

		if (mCompareDirection == SORT_ASC) {
			return name1.toLowerCase().compareTo(name2.toLowerCase());
		} else {
			return name2.toLowerCase().compareTo(name1.toLowerCase());
		}
	}

}
