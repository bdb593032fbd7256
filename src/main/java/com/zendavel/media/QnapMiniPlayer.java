/*
 * A fragment that hosts a QnapPlayerFragment as a child and switches between a compact preview and
 * a full-size layout. The factory methods pack the location, title, quality list and multi-zone
 * settings into arguments, and onCreateView reads them to build the child, or reuses a child
 * already registered under the "player" tag. A tap on the block layout expands the view and
 * minimize collapses it; both go through expand, which resizes the layouts and tells the child
 * whether to show its panel. Most IPlayerFunc calls forward to the child when it exists; the rest
 * are empty.
 */
package com.zendavel.media;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class QnapMiniPlayer extends Fragment implements IPlayerFunc {
    private ViewGroup rootView;
    /**
     * Starts false and becomes true only through the touch listener; onResume passes it to the
     * child so the panel shows only when expanded.
     */
    private boolean isExpand = false;
    /**
     * Collapsed size of the video area in dp, converted to pixels in expand.
     */
    private static final int VideoLayoutWidth = 150;
    private static final int VideoLayoutHeight = 150;
    /**
     * Kept only in this field, not in the arguments Bundle, and handed to the child when
     * onCreateView builds it.
     */
    private PlayerPanel panel;
    private QnapPlayerFragment playerFragment;

    public static QnapMiniPlayer newInstance(PlayerPanel panel, String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam) {
        QnapMiniPlayer player = new QnapMiniPlayer();
        player.panel = panel;
        Bundle bundle = new Bundle();
        bundle.putString("itemLocation", url);
        bundle.putString("itemTitle", title);
        bundle.putBoolean("dontParse", false);
        bundle.putBoolean("fromStart", true);
        bundle.putInt("itemPosition", 0);
        bundle.putSerializable("multiZoneParam", multiZoneParam);
        bundle.putStringArray("qualityItem", qualityItems);
        bundle.putInt("qualityIndex", qualityIndex);
        player.setArguments(bundle);
        return player;
    }

    public static QnapMiniPlayer newInstance(String url, String title, String[] qualityItems, int qualityIndex) {
        // Uses a DefaultPlayerPanel and no multi-zone parameters.
        return newInstance(new DefaultPlayerPanel(), url, title, qualityItems, qualityIndex, null);
    }

    public static QnapMiniPlayer newInstance(String url, String title) {
        // No quality list, and quality index 0.
        return newInstance(url, title, null, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.mini_player, container, false);

        // While collapsed, the block layout consumes every touch, and the first ACTION_UP expands
        // the view; once expanded, ACTION_UP is still consumed but other events pass through.
        rootView.findViewById(R.id.blockLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isExpand) {
                        isExpand = true;
                        expand(isExpand);
                    }
                    return true;
                } else
                    return !isExpand;
            }
        });

        // After the fragment is recreated, the child fragment manager may already hold the player
        // under this tag, so it is reused instead of being built again from the arguments.
        playerFragment = (QnapPlayerFragment) getChildFragmentManager().findFragmentByTag("player");

        if (playerFragment == null) {
            Bundle bundle = getArguments();
            String url = bundle.getString("itemLocation");
            String title = bundle.getString("itemTitle");
            String[] items = bundle.getStringArray("qualityItem");
            int qualityIndex = bundle.getInt("qualityIndex");
            MultiZoneParam multiZoneParam = (MultiZoneParam)bundle.getSerializable("multiZoneParam");
            playerFragment = QnapPlayerFragment.newInstance(panel, url, title, items, qualityIndex, multiZoneParam);
        }

        // Replace rather than add, so the reused or new child is the fragment left in
        // R.id.content.
        getChildFragmentManager().beginTransaction().replace(R.id.content, playerFragment, "player").commit();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resyncs the child's panel visibility with the current expand state each time this
        // fragment resumes.
        if (playerFragment != null)
            playerFragment.showPanel(isExpand);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time when the host activity does not implement IPlayerCallback.
        if (!(activity instanceof IPlayerCallback)) {
            throw new ClassCastException(activity.toString() + " must implement IPlayerCallback");
        }
    }

    /**
     * Scales dp by the display density; it needs an attached activity.
     */
    private float dipToPx(int dp) {
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics()));
    }

    /**
     * Expanded: hide the overlay and make both layouts fill their parents. Collapsed: show the
     * overlay, wrap the outer height and fix the video area at 150 by 150 dp.
     */
    private void expand(boolean expand) {
        View overLay = rootView.findViewById(R.id.mini_panel_overlay);
        View miniPlayerLayout = rootView.findViewById(R.id.miniPlayerLayout);
        View videoLayout = rootView.findViewById(R.id.videoLayout);

        ViewGroup.LayoutParams layoutParams1 = miniPlayerLayout.getLayoutParams();
        ViewGroup.LayoutParams layoutParams2 = videoLayout.getLayoutParams();

        if (expand) {
            overLay.setVisibility(View.GONE);

            layoutParams1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams1.height = ViewGroup.LayoutParams.MATCH_PARENT;
            miniPlayerLayout.setLayoutParams(layoutParams1);
            miniPlayerLayout.requestLayout();

            layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayout.setLayoutParams(layoutParams2);
            videoLayout.requestLayout();
        } else {
            overLay.setVisibility(View.VISIBLE);

            layoutParams1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            miniPlayerLayout.setLayoutParams(layoutParams1);
            miniPlayerLayout.requestLayout();

            // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 150 dp at
            // density 1.33 is 199.5, plus 0.5 gives 200.
            layoutParams2.width = (int)(dipToPx(VideoLayoutWidth) + 0.5f);
            layoutParams2.height = (int)(dipToPx(VideoLayoutHeight) + 0.5f);
            videoLayout.setLayoutParams(layoutParams2);
            videoLayout.requestLayout();
        }

        // playerFragment is set by now: expand is reached only from the touch listener or from
        // minimize after a touch, both after onCreateView.
        playerFragment.showPanel(expand);
    }

    /**
     * Acts only when expanded; the flag is flipped before expand so the state and the layout
     * agree.
     */
    public void minimize() {
        if (isExpand) {
            isExpand = !isExpand;
            expand(isExpand);
        }
    }

    public boolean isExpand() {
        return isExpand;
    }

    @Override
    public long getPlayTime() {
        // Returns 0 while no child player exists.
        if (playerFragment != null)
            return playerFragment.getPlayTime();
        else
            return 0;
    }

    @Override
    public void playLocation(String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam) {
        if (playerFragment != null) {
            playerFragment.playLocation(url, title, qualityItems, qualityIndex, multiZoneParam);
        }
    }

    /**
     * This override is empty, as are those for the seek offset, next/previous, setting dialogs,
     * seek control and subtitle import below, so these calls have no effect on the mini player.
     */
    @Override
    public void playLocation(String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam, long time) {
    }

    @Override
    public void updateMultiZonePlayTime(long time) {
        if (playerFragment != null) {
            playerFragment.updateMultiZonePlayTime(time);
        }
    }

    @Override
    public void updateSeekOffset(long offset) {
    }

    @Override
    public void changeLocation(String url, long time, boolean change) {
        if (playerFragment != null) {
            playerFragment.changeLocation(url, time, change);
        }
    }

    @Override
    public void changeLocation(String url) {
        if (playerFragment != null) {
            playerFragment.changeLocation(url);
        }
    }

    @Override
    public void enableNextPrevious(boolean enable) {
    }

    @Override
    public void disableMultiZoneMode() {
        if (playerFragment != null) {
            playerFragment.disableMultiZoneMode();
        }
    }
    @Override
    public void enableMultiZoneMode(MultiZoneParam multiZoneParam) {
        if (playerFragment != null) {
            playerFragment.enableMultiZoneMode(multiZoneParam);
        }
    }

    @Override
    public void dismissAllSettingDlg() {
    }

    @Override
    public void updateSeekControl(boolean seek, boolean autoRotate) {
    }

    @Override
    public void setImportSubtitle(String filePath, String displayName, boolean first) {
    }
}
