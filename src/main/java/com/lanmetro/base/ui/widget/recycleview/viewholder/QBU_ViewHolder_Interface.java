package com.lanmetro.base.ui.widget.recycleview.viewholder;

import android.view.View;

/**
 * A holder a list creates by reflection from its class (constructor taking the row view) and
 * binds with extraDataBind().
 */
public interface QBU_ViewHolder_Interface
{
	QBU_BaseViewHolder createNewHolder(View itemView);

	void extraDataBind(Object data);
}
