/*
 * Region wizard page. The radio group starts on China when QCA_RegionUtil.isInChina says so and on
 * global otherwise. That preselection is written to the region preferences right away, and every
 * later selection is written the same way.
 */
package com.lanmetro.base.ui.activity.startupwizard.region;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util.QCA_RegionUtil;

/**
 * Startup wizard page choosing the region (global or China). The choice is stored at once, and
 * storing it ends the region's first launch.
 */
public class QBU_RegionFragment extends QBU_BaseFragment
{
    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.qbu_fragment_region;
    }

    @Override
    protected boolean init(ViewGroup rootView)
    {
        final Context context = rootView.getContext();
        RadioGroup group = (RadioGroup) rootView.findViewById(R.id.qbu_region_group);
        group.check(QCA_RegionUtil.isInChina(context) ? R.id.qbu_region_china : R.id.qbu_region_global);
        // Saving the preselected id means the preference holds a region even if the user leaves
        // without changing anything.
        saveRegion(context, group.getCheckedRadioButtonId());
        // Attached after check(), so the preselection is not saved a second time through the
        // listener.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                saveRegion(context, checkedId);
            }
        });
        return true;
    }

    private void saveRegion(Context context, int checkedId)
    {
        // Any id other than the China button maps to global, so -1 (nothing checked) stores
        // REGION_GLOBAL.
        int region = checkedId == R.id.qbu_region_china ? QCA_RegionUtil.REGION_CHINA : QCA_RegionUtil.REGION_GLOBAL;
        context.getSharedPreferences(QCA_RegionUtil.REGION_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putInt(QCA_RegionUtil.REGION_PREFERENCE_KEY_SELECT, region).apply();
    }

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.qbu_region);
    }
}
