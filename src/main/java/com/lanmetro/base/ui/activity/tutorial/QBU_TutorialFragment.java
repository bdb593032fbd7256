/*
 * Tutorial pager. init collects page infos into mPages, adds one dot image per page to mDots, and
 * backs the ViewPager with an adapter that inflates a page view from each info. The button
 * advances one page, or on the last page calls finishTutorial, which marks the tutorial seen,
 * optionally starts the next activity and finishes the host. updatePageIndicator keeps the dots'
 * alpha and the button label in step with the current position.
 */
package com.lanmetro.base.ui.activity.tutorial;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the tutorial, from getTutorialPageInfo(0), (1), ... up to the first null. The button
 * shows Next until the last page, then Start: that ends the tutorial, opening
 * getStartPageClass() when it is not null.
 */
public abstract class QBU_TutorialFragment extends QBU_BaseFragment
{
    protected ViewPager mViewPager = null;
    /**
     * Cleared at the start of each init, so a recreated view does not append the pages twice.
     */
    private final List<QBU_TutorialPageInfo> mPages = new ArrayList<>();
    private LinearLayout mDots = null;
    private Button mButton = null;

    protected abstract QBU_TutorialPageInfo getTutorialPageInfo(int position);

    /**
     * Activity started when the tutorial ends; null only closes it.
     */
    protected abstract Class<?> getStartPageClass();

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.qbu_fragment_tutorial;
    }

    @Override
    protected boolean init(ViewGroup rootView)
    {
        mPages.clear();
        // The next index asked for is always mPages.size(), so pages for 0 and 1 and null for 2
        // yield two pages; a null at 0 yields none.
        for (QBU_TutorialPageInfo info = getTutorialPageInfo(0); info != null; info = getTutorialPageInfo(mPages.size()))
        {
            mPages.add(info);
        }
        mViewPager = (ViewPager) rootView.findViewById(R.id.qbu_tutorial_viewpager);
        mDots = (LinearLayout) rootView.findViewById(R.id.qbu_tutorial_dots);
        mButton = (Button) rootView.findViewById(R.id.qbu_tutorial_button);
        for (int i = 0; i < mPages.size(); i++)
        {
            ImageView dot = new ImageView(rootView.getContext());
            dot.setImageResource(R.drawable.qbu_tutorial_dot);
            // setPadding takes pixels, so this is 8 px on each side whatever the screen density.
            dot.setPadding(8, 8, 8, 8);
            mDots.addView(dot);
        }
        mViewPager.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                // Matches the number of dots added above, so every page has an indicator.
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                // Page views serve as their own keys, so a view matches only the object
                // instantiateItem returned for it.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                QBU_TutorialPageInfo info = mPages.get(position);
                // Inflated unattached and then added to the container here, because the pager
                // expects instantiateItem to add the item itself.
                View page = LayoutInflater.from(container.getContext()).inflate(R.layout.qbu_tutorial_page, container, false);
                ((TextView) page.findViewById(R.id.qbu_tutorial_page_title)).setText(info.mTitleResId);
                ((ImageView) page.findViewById(R.id.qbu_tutorial_page_image)).setImageResource(info.mImageResId);
                ((TextView) page.findViewById(R.id.qbu_tutorial_page_detail)).setText(info.mDetailResId);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // Removes exactly the view instantiateItem returned for this position.
                container.removeView((View) object);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                updatePageIndicator(position);
            }
        });
        mButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int position = mViewPager.getCurrentItem();
                // With three pages, positions 0 and 1 advance and position 2 finishes; with no
                // pages, position 0 is not below -1, so the first click finishes.
                if (position < mPages.size() - 1)
                {
                    mViewPager.setCurrentItem(position + 1, true);
                } else
                {
                    finishTutorial();
                }
            }
        });
        // The page listener fires only on changes, so the first page's dots and label are set
        // here.
        updatePageIndicator(0);
        return true;
    }

    public void setActionBarDisplayHomeAsUpEnabled(boolean enabled)
    {
        // Outside a QBU_Toolbar host this does nothing.
        if (getActivity() instanceof QBU_Toolbar)
        {
            ((QBU_Toolbar) getActivity()).setActionBarDisplayHomeAsUpEnabled(enabled);
        }
    }

    private void updatePageIndicator(int position)
    {
        for (int i = 0; i < mDots.getChildCount(); i++)
        {
            mDots.getChildAt(i).setAlpha(i == position ? 1.0f : 0.3f);
        }
        // Uses the same boundary as the button click, so the label reads Start exactly when a
        // click would finish.
        mButton.setText(position < mPages.size() - 1 ? R.string.qbu_next : R.string.qbu_start);
    }

    private void finishTutorial()
    {
        FragmentActivity activity = getActivity();
        // A detached fragment returns without marking the tutorial seen or finishing anything.
        if (activity == null)
        {
            return;
        }
        // Written before any start page is opened, so the flag is set whether or not a next
        // activity follows.
        QBU_Tutorial.disableFirstTimeRunMode(activity);
        Class<?> startPage = getStartPageClass();
        if (startPage != null)
        {
            startActivity(new Intent(activity, startPage));
        }
        // Runs in both cases, so with a null start page the tutorial simply closes.
        activity.finish();
    }
}
