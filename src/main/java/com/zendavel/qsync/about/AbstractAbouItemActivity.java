/*
 * Base for the about detail pages: each subclass names a layout and a title resource, and this
 * class hands the layout to CommonActionBarActivity and sets the up arrow and title. It also shows
 * the about menu, whose feedback item calls AboutActivity.sendFeedbackMail.
 */
package com.zendavel.qsync.about;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;

public abstract class AbstractAbouItemActivity extends CommonActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked after super.onCreate; with no action bar, the title and up arrow are skipped.
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(getTitleId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_about_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // There is no home case here, unlike AboutActivity, so the up arrow's item goes to the
        // base handler.
        switch (item.getItemId()) {
        case R.id.action_feedback:
            AboutActivity.sendFeedbackMail(this);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    protected int getIdMainContentLayout() {
        return getContentLayoutId();
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * Reached through getIdMainContentLayout; it must return a layout resource id.
     */
    protected abstract int getContentLayoutId();

    protected abstract int getTitleId();
}
