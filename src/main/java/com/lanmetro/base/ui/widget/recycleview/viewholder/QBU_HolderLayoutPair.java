/*
 * Pairs a view-holder class with a layout resource id, stores both exactly as given, and returns
 * them unchanged through two getters.
 */
package com.lanmetro.base.ui.widget.recycleview.viewholder;

import androidx.annotation.LayoutRes;

public class QBU_HolderLayoutPair
{
	protected Class				holderClass;
	@LayoutRes
	protected int				resId;

	public QBU_HolderLayoutPair(Class holderClass, int resId)
	{
		this.holderClass = holderClass;
		this.resId = resId;
	}

	public Class getHolderClass()
	{
		return holderClass;
	}

	public int getResId()
	{
		return resId;
	}
}
