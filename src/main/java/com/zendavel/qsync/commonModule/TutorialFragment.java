/*
 * Supplies the tutorial pages to the base tutorial fragment by position, turns on the action bar's
 * up button during init, and names no start-page class. Positions 0 to 3 map to introduction pages
 * 1, 2, 3 and 5, and setFirstTimeRunMode only stores a flag.
 */
package com.zendavel.qsync.commonModule;

import android.view.ViewGroup;

import com.zendavel.qsync.R;
import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialFragment;

public class TutorialFragment extends QBU_TutorialFragment  {
    private boolean mFirstTime = false;
    @Override
    protected TutorialPageInfo getTutorialPageInfo(int position) {
        TutorialPageInfo tutorialPageInfo = null;
        // Any position outside 0 to 3 leaves the result null.
        switch (position) {
            case 0:
                tutorialPageInfo = new TutorialPageInfo(R.string.tutorial_title_page1,R.drawable.ic_introduction_1, R.string.tutorial_detail_page1);
                break;
            case 1:
                tutorialPageInfo = new TutorialPageInfo(R.string.tutorial_title_page2,R.drawable.ic_introduction_2, R.string.tutorial_detail_page2);
                break;
            case 2:
                tutorialPageInfo = new TutorialPageInfo(R.string.tutorial_title_page3,R.drawable.ic_introduction_3, R.string.tutorial_detail_page3);
                break;
            case 3:
                // The fourth slot uses the page-5 title, image and detail resources.
                tutorialPageInfo = new TutorialPageInfo(R.string.tutorial_title_page5,R.drawable.ic_introduction_5, R.string.tutorial_detail_page5);
                break;
            default:
                break;
        }
        return tutorialPageInfo;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        setActionBarDisplayHomeAsUpEnabled(true);
        // The up button is enabled before the base init runs, and the base init's return value is
        // passed back unchanged.
        return super.init(rootView);
    }

    @Override
    protected Class<?> getStartPageClass() {
        return null;
    }

    public void setFirstTimeRunMode(boolean firstTimeRunMode){
        this.mFirstTime = firstTimeRunMode;
    }

}
