/*
 * Ordered list of XmpNode entries filled by mp4XmpUtil. getXmpNode returns null for any index
 * outside 0 to count minus 1 rather than throwing.
 */
package com.lanmetro.projectiontypechecker.mp4Xmp;

import java.util.ArrayList;
import java.util.List;

public class XmpMeta
{
	private List< XmpNode > mXmpNodeList = null;

	public XmpMeta()
	{
		mXmpNodeList = new ArrayList<>();
	}

	public void addXmpMeta(XmpNode node)
	{
		mXmpNodeList.add(node);
	}

	public int getXmpNodeCount()
	{
		return mXmpNodeList == null ? 0 : mXmpNodeList.size();
	}

	public XmpNode getXmpNode( int nIndex )
	{
		if( nIndex >= 0 && nIndex < getXmpNodeCount() )
			return mXmpNodeList.get(nIndex);
		else
			return null;
	}
}
