/*
 * Holds a row view for RecyclerView; subclasses implement createNewHolder and extraDataBind.
 */
package com.lanmetro.base.ui.widget.recycleview.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class QBU_BaseViewHolder extends RecyclerView.ViewHolder implements QBU_ViewHolder_Interface
{
	public QBU_BaseViewHolder(View itemView)
	{
		super(itemView);
	}
}
