/*
 * Tabbed page host. init takes the page fragments and titles from the subclass, binds them to a
 * ViewPager through a FragmentPagerAdapter on the child fragment manager, and forwards page
 * selections to onViewPagerSwitch. Because the pages are children, their updateActionBarTitle
 * returns early and the title stays with this fragment.
 */
package com.lanmetro.base.ui.activity.viewpager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

/**
 * A fragment of tabbed pages: getFragmentArray() gives the pages, getFragmentTitleArray() their
 * tab titles; onViewPagerSwitch() reports the page shown.
 */
public abstract class QBU_ViewpagerFragment extends QBU_BaseFragment
{
    protected ViewPager mViewPager = null;
    private QBU_BaseFragment[] mFragments = null;
    private String[] mTitles = null;

    protected abstract QBU_BaseFragment[] getFragmentArray();

    protected abstract String[] getFragmentTitleArray();

    protected int getViewPagerStartPosition()
    {
        return 0;
    }

    protected void onViewPagerSwitch(int position)
    {
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.qbu_fragment_viewpager;
    }

    @Override
    protected boolean init(ViewGroup rootView)
    {
        // Both arrays are fetched once per init and kept in fields that the adapter reads.
        mFragments = getFragmentArray();
        mTitles = getFragmentTitleArray();
        if (mFragments == null)
        {
            // A null page array returns false, which the base class only logs; the view stays up
            // with no adapter.
            return false;
        }
        mViewPager = (ViewPager) rootView.findViewById(R.id.qbu_viewpager);
        PagerTabStrip tabStrip = (PagerTabStrip) rootView.findViewById(R.id.qbu_viewpager_tab);
        tabStrip.setDrawFullUnderline(true);
        // The child manager ties the pages to this fragment's lifecycle, and
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page on screen.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        {
            @Override
            public Fragment getItem(int position)
            {
                // Returns the subclass's own instances; the adapter asks only for positions whose
                // fragment is not yet in the child manager.
                return mFragments[position];
            }

            @Override
            public int getCount()
            {
                return mFragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                // Titles may be missing or shorter than the pages: with 3 pages and 2 titles the
                // third tab is blank.
                return (mTitles != null && position < mTitles.length) ? mTitles[position] : "";
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                onViewPagerSwitch(position);
            }
        });
        int start = getViewPagerStartPosition();
        // 0 is the pager's default and out-of-range values are ignored, so a start of 5 with 3
        // pages stays on page 0.
        if (start > 0 && start < mFragments.length)
        {
            mViewPager.setCurrentItem(start, false);
        }
        return true;
    }
}
