/*
 * Turns clicks in a sort dialog, which offers a list of options plus two direction buttons, into
 * one callback. A caller seeds the options, index and direction with setDefaultValue and
 * subclasses to implement onDirectionButtonClick. The same instance must handle both list taps and
 * button taps, because onClick keeps the chosen index between clicks. Only a button click reports
 * the current option, index and direction.
 */
package com.lanmetro.base.ui.widget.listener;

import android.content.DialogInterface;

import com.lanmetro.debugtools.DebugLog;

public abstract class QBU_SortingDialogOnClickListener implements DialogInterface.OnClickListener{
    private String[] mSortingOptionList = null;
    private int mSelectedIndex = 0;
    private int mSelectedDirection = 0;

    public void setDefaultValue(String[] sortingOptionList, int selectedIndex, int selectedDirection) {
        mSortingOptionList = sortingOptionList;
        mSelectedIndex = selectedIndex;
        mSelectedDirection = selectedDirection;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        // The negative button sets direction 0 and the positive button sets 1, and both then go on
        // to report. A list tap only records its index and returns. Other negative codes, such as
        // the neutral button, change nothing.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                mSelectedDirection = 0;
                break;
            case DialogInterface.BUTTON_POSITIVE:
                mSelectedDirection = 1;
                break;
            default:
                // Only non-negative values are list positions
                if(which >= 0){
                    mSelectedIndex = which;
                }

                return;
        }


        String selectedOption = "";
        // With no options the callback still fires, with an empty option string and the stored
        // index.
        if(mSortingOptionList == null || mSortingOptionList.length == 0){
            DebugLog.log("QBU_SortingDialog - SortingOptionList is null or empty");
        }
        else{
            // mSelectedIndex should be within 0 ~ mSortingOptionList.length - 1
            // But if unexpected error pop out, then do nothing
            if(mSelectedIndex < 0 || mSelectedIndex >= mSortingOptionList.length){
                DebugLog.log("QBU_SortingDialog - unexpected selected value: direct:"+ mSelectedDirection+" or index:"+ mSelectedIndex);
                return;
            }

            selectedOption = mSortingOptionList[mSelectedIndex];
        }
        onDirectionButtonClick(selectedOption, mSelectedIndex, mSelectedDirection);
    }

    abstract public void onDirectionButtonClick(String selectedOption, int selectedIndex, int selectedDirection);
}
