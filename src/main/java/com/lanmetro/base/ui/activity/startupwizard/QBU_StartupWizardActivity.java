/*
 * Runs a startup wizard that shows region and privacy fragments one at a time in the main
 * container. The page list comes from an intent extra or, when that extra is absent, from
 * supportRegion and supportPrivacy; in init mode, pages for which getFragmentByCondition returns
 * null are dropped first. mCurrentPos indexes mPageIds and moves only in getNextDisplayFragment,
 * which skips pages that produce no fragment. The action button label (Next or Done) and the
 * back-key behavior follow from that position.
 */
package com.lanmetro.base.ui.activity.startupwizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.startupwizard.privacy.QBU_PrivacyFragment;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class QBU_StartupWizardActivity extends QBU_Toolbar {
    /**
     * Intent extra holding an ArrayList<Integer> of page ids, 1 for region and 2 for privacy.
     */
    public static final String STARTUP_SPECIAL_PAGE = "STARTUP_SPECIAL_PAGE";
    /**
     * Boolean extra that defaults to true when missing; true shows the action area and hides the
     * up arrow, false hides the action area.
     */
    public static final String STARTUP_IS_INIT = "STARTUP_IS_INIT";
    private boolean isFromInit = false;
    private TextView mActionBtn = null;
    // page ids: 1 = region page, 2 = privacy page
    private List<Integer> mPageIds = new ArrayList<Integer>();
    /**
     * -1 means no page has been shown yet; getNextDisplayFragment increments before reading, so
     * the first page shown is index 0.
     */
    private int mCurrentPos = -1;
    /**
     * When false, back sends the app to the home screen instead of leaving the wizard.
     */
    private boolean mSupportBack = true;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        try {
            mActionBtn = (TextView) findViewById(R.id.textView_ActionBtn);
            Intent intent = getIntent();
            Fragment fm = null;
            if (intent != null) {
                isFromInit = intent.getBooleanExtra(STARTUP_IS_INIT, true);
                mPageIds = (ArrayList<Integer>) intent.getSerializableExtra(STARTUP_SPECIAL_PAGE);
                if (mPageIds == null) {
                    mPageIds = new ArrayList<Integer>();
                    if (supportRegion()) {
                        mPageIds.add(1);
                    }
                    if (supportPrivacy()) {
                        mPageIds.add(2);
                    }
                }
                // Filtering happens before the position reset, so mCurrentPos indexes the filtered
                // list.
                removeNecessaryPage();
                mCurrentPos = -1;
                fm = getNextDisplayFragment();
                Bundle bundle = new Bundle();
                // The launching intent is passed, under the key "Intent", only to the first
                // fragment; pages reached through the button get no arguments.
                bundle.putParcelable("Intent", intent);
                if (fm != null) {
                    fm.setArguments(bundle);
                }
            }
            if (mActionBtn != null) {
                if (mPageIds != null && mPageIds.size() > 1) {
                    // mCurrentPos already points at the page about to be shown; for example, with
                    // two pages and index 0 shown, 0 differs from 1, so the label is Next.
                    mActionBtn.setText(mCurrentPos == mPageIds.size() - 1 ? R.string.done : R.string.qbu_next);
                } else {
                    mActionBtn.setText(R.string.done);
                }
                if (findViewById(R.id.linearLayout_ActionBtn) != null) {
                    findViewById(R.id.linearLayout_ActionBtn).setOnClickListener(nextbtnEvent);
                }
            }
            if (findViewById(R.id.linearLayout_ActionArea) != null) {
                findViewById(R.id.linearLayout_ActionArea).setVisibility(isFromInit ? View.VISIBLE : View.GONE);
            }
            if (fm != null) {
                replaceFragmentToMainContainer(fm);
            } else {
                // Having no displayable page leaves the wizard with nothing to show, so it closes
                // immediately.
                finish();
            }
            updateBackStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * In init mode, keeps only the ids for which a fragment would be built, in their original
     * order; fragments created while checking are discarded.
     */
    private void removeNecessaryPage() {
        try {
            if (isFromInit && mPageIds != null && mPageIds.size() > 0) {
                List<Integer> pages = new ArrayList<Integer>();
                try {
                    for (int i = 0; i < mPageIds.size(); i++) {
                        int pageId = mPageIds.size() > i ? mPageIds.get(i) : 1;
                        Fragment fm = getFragmentByCondition(pageId);
                        if (fm != null) {
                            pages.add(pageId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is replaced in place; if the loop throws, only the pages collected up
                // to that point are kept.
                mPageIds.clear();
                mPageIds.addAll(pages);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outside init mode, back is always allowed. In init mode it is allowed only with a single
     * page or on the last page; for example, two pages at index 0 make back go home.
     */
    private void updateBackStatus() {
        mSupportBack = true;
        if (isFromInit) {
            mSupportBack = false;
            if (mPageIds.size() == 1 || mCurrentPos == mPageIds.size() - 1) {
                mSupportBack = true;
            }
        }

        setActionBarDisplayHomeAsUpEnabled(!isFromInit);
    }

    @Override
    protected boolean processBackPressed() {
        if (!mSupportBack) {
            // Returning true reports the back press as handled, so the wizard stays open in the
            // background.
            bringAPPtoHome();
            return true;
        }
        return false;
    }

    private void bringAPPtoHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    protected abstract boolean supportPrivacy();

    protected abstract boolean supportRegion();

    protected abstract Fragment getPrivacyFragment();

    /**
     * Moves forward past ids that yield no fragment. When the list runs out or an exception
     * occurs, it returns null and leaves mCurrentPos at the last index it reached.
     */
    public Fragment getNextDisplayFragment() {
        Fragment next = null;
        while (next == null) {
            try {
                if (mCurrentPos < mPageIds.size() - 1) {
                    mCurrentPos++;
                    int page = mPageIds.size() > mCurrentPos ? mPageIds.get(mCurrentPos) : 1;
                    next = getFragmentByCondition(page);
                }else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return next;
    }

    /**
     * Page 1 gives a region fragment on its first launch or whenever not in init mode. Page 2 uses
     * the subclass's privacy fragment; in init mode it is kept only if some supported privacy item
     * is still at first launch. Unknown ids return null.
     */
    public Fragment getFragmentByCondition(int page) {
        QBU_BaseFragment fm = null;
        switch (page) {
            case 1:
                if (QCL_RegionUtil.isRegionFirstLaunch(this) || !isFromInit) {
                    fm = new QBU_RegionFragment();
                }
                break;
            case 2:
                fm = (QBU_PrivacyFragment) getPrivacyFragment();
                boolean isPrivacy = false;
                if (fm != null) {
                    // 1L: cloud access privacy, 2L: crash report privacy
                    if (((QBU_PrivacyFragment) fm).supportMyQNAPcloud()) {
                        isPrivacy |= QCL_PrivacyUtil.isAmyPrivacyFirstLaunch(this, 1L);
                    }
                    if (((QBU_PrivacyFragment) fm).supportCrashReport()) {
                        isPrivacy |= QCL_PrivacyUtil.isAmyPrivacyFirstLaunch(this, 2L);
                    }

                    // For example, in init mode with both cloud-access and crash-report items
                    // already seen, isPrivacy stays false and the page is skipped; outside init
                    // mode it is always shown.
                    if (!isPrivacy && isFromInit) {
                        fm = null;
                    } else {
                        ((QBU_PrivacyFragment) fm).setFromInit(isFromInit);
                    }
                }else {
                    fm = null;
                }
                break;
        }
        return fm;
    }

    private android.view.View.OnClickListener nextbtnEvent = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The button's state is its visible text; the Done label finishes the wizard, and any
            // other label advances.
            if (mActionBtn.getText().toString().equals(getString(R.string.done))) {
                finish();
            } else {
                Fragment nextfrg = getNextDisplayFragment();
                if (nextfrg != null) {
                    replaceFragmentToMainContainer(nextfrg);
                    if (mActionBtn != null) {
                        mActionBtn.setText(mCurrentPos == mPageIds.size() - 1 ? R.string.done : R.string.qbu_next);
                        mActionBtn.setOnClickListener(nextbtnEvent);
                    }
                    updateBackStatus();
                } else {
                    // Reached when no later page produces a fragment, so the wizard ends.
                    finish();
                }
            }
        }
    };

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_layout_startupwizard;
    }

    @Override
    public int getIdMainContainerView() {
        return R.id.content_container;
    }
}
