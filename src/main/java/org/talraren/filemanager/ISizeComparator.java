package org.talraren.filemanager;

import java.util.Comparator;

/**
 * Orders by info parsed as a byte count. Direction 0 is ascending; any other value is descending.
 */
class ISizeComparator implements Comparator<Object> {

	private static final int SORT_ASC = 0;

	private int mCompareDirection = SORT_ASC;
	public ISizeComparator(int compareDirection) {
		mCompareDirection = compareDirection;
	}
	@Override
	public int compare(Object object1, Object object2) {
		IconifiedText item1 = (IconifiedText) object1;
		IconifiedText item2 = (IconifiedText) object2;
		
		// Null or empty info sorts before any size and counts as equal to other null or empty info,
		// which keeps directories, whose info is empty, in place among themselves.
		int result = 0;
		  
		//if item1 info is not null
		if(item1.getInfo()!=null && !item1.getInfo().isEmpty()){
			//if item2 info is not null
			if(item2.getInfo()!=null && !item2.getInfo().isEmpty()){
				// Non-numeric info such as "4 KB" throws NumberFormatException.
				long size1 = Long.parseLong(item1.getInfo());
				long size2 = Long.parseLong(item2.getInfo());		
							
				
				if(mCompareDirection == SORT_ASC){
					if(size1>size2)	result=1;
					else if(size1==size2) result=0;
					else result=-1;
				}else{
					if(size1>size2)	result=-1;
					else if(size1==size2) result=0;
					else result=1;				
				}		
				
			}else{
				result = 1;
			}
		}else if(item2.getInfo()!=null && !item2.getInfo().isEmpty()){
			result = -1;
		}
		return result;
	}

}
