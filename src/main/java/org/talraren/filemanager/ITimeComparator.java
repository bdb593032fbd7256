/*
 * Orders IconifiedText rows by their time string, ascending when the direction is 0 and reversed
 * otherwise.
 */
package org.talraren.filemanager;

import java.util.Comparator;

class ITimeComparator implements Comparator<Object> {
	private static final int SORT_ASC = 0;

	private int mCompareDirection = SORT_ASC;

	public ITimeComparator(int compareDirection) {
		mCompareDirection = compareDirection;
	}
	@Override
	public int compare(Object object1, Object object2) {
		IconifiedText item1 = (IconifiedText) object1;
		IconifiedText item2 = (IconifiedText) object2;
		// Times are stored as fixed-width digits with the year first, so comparing them as strings
		// gives chronological order.
		String time1 = item1.getTime();
		String time2 = item2.getTime();

		if (mCompareDirection == SORT_ASC) {
			return time1.toLowerCase().compareTo(time2.toLowerCase());
		} else {
			return time2.toLowerCase().compareTo(time1.toLowerCase());
		}
	}

}
