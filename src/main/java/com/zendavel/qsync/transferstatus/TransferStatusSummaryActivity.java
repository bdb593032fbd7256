package com.zendavel.qsync.transferstatus;

import android.os.Bundle;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;

/**
 * Host of TransferStatusSummaryFragment, opened from the file list menu and from the transfer
 * notification. The notification starts it without a "server" extra, so getServer() may
 * return null.
 */
public class TransferStatusSummaryActivity extends CommonActionBarActivity {

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        replaceFragmentToMainContainer(new TransferStatusSummaryFragment());
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.str_transfer_status);
        return true;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.fragment_container;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_transfer_status_summary;
    }
}
