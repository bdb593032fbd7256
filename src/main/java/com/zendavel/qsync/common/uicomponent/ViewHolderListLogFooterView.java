/*
 * Holds the footer row of the log list. Its constructor makes the link text view respond to taps.
 * Binding returns at once on null data and sets nothing on any other data.
 */
package com.zendavel.qsync.common.uicomponent;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

@Deprecated
public class ViewHolderListLogFooterView extends QBU_FolderView.FileHolder {
    Context mContext = null;
    TextView mFooterViewText = null;

    public ViewHolderListLogFooterView(View itemView) {
        super(itemView);

        mContext = itemView.getContext();
        mFooterViewText = (TextView) itemView.findViewById(R.id.goto_station_link);
        mFooterViewText.setClickable(true);
        // LinkMovementMethod is what makes link spans inside the text react to taps; setClickable
        // alone does not.
        mFooterViewText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void extraDataBind(Object data) {
        if(data == null)
            return;


    }
}
