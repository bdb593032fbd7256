/*
 * Keeps the slide menu as three parallel lists indexed by top-level position: the items, each
 * item's child list (null for a plain item) and an expanded flag. SlideMenuAdapter flattens these
 * into rows, and a single adapter instance feeds both the drawer list and the pinned list, so
 * selection and expansion show in both. Items that are added or removed appear on screen only
 * after the adapter is rebuilt. Delayed menu clicks go through a main-thread Handler that
 * onDestroy clears, and the pinned landscape menu is reapplied on every configuration change.
 */
package com.lanmetro.base.ui.activity.drawertoolbar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity with a left slide menu and a right drawer around a main container. The menu holds
 * plain items and groups (an item with children, shown when expanded). A click first asks
 * onSlideMenuItemClick(); when that returns true the item is selected, the drawer closes and
 * processDelaySlideMenuClick() runs once the close animation is over. In landscape the menu can be
 * pinned beside the content instead (displayFixSlideMenuOnLandscapeMode).
 */
public abstract class QBU_MainFrameWithSlideMenu extends QBU_Toolbar
{
    /** Built-in child of the first group: closes the current server. */
    public static final int QBU_SM_ITEM_CLOSE_SERVER = -1006;

    /**
     * Drawer codes handed to onDrawerOpened.
     */
    private static final int DRAWER_LEFT = 0;
    private static final int DRAWER_RIGHT = 1;
    /**
     * Delay before processDelaySlideMenuClick when the left drawer was open at click time;
     * otherwise the click is posted with no delay.
     */
    private static final int DELAY_CLICK_MS = 250;

    private DrawerLayout mDrawerLayout = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    private ListView mLeftMenuList = null;
    private ListView mFixMenuList = null;
    private View mRightDrawer = null;
    /**
     * Shared by mLeftMenuList and mFixMenuList, so one rebuild updates both.
     */
    private final SlideMenuAdapter mMenuAdapter = new SlideMenuAdapter();
    /**
     * Main-looper handler for delayed clicks; onDestroy removes its pending callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // top-level items; a group's children are kept in mGroupChildren under the same index
    private final List<SlideMenuItem> mMenuItems = new ArrayList<>();
    /**
     * Null marks a plain item; a non-null list, even an empty one, marks a group whose header
     * toggles expansion instead of being clicked.
     */
    private final List<List<SlideMenuItem>> mGroupChildren = new ArrayList<>();
    /**
     * Every insert starts collapsed.
     */
    private final List<Boolean> mGroupExpanded = new ArrayList<>();
    /**
     * Compared by reference in getView to choose the selected background.
     */
    private SlideMenuItem mSelectedItem = null;
    /**
     * Built once and reused, because getGroupChildren builds a new list on every call and
     * selection is matched by reference; a new object each time would lose the highlight.
     */
    private SlideMenuItem mCloseServerItem = null;
    /**
     * Holds only the request; the pinned menu shows only when isFixSlideMenuShown also finds
     * landscape and no manual control.
     */
    private boolean mFixSlideMenuOnLandscape = false;

    @Override
    protected void initToolbarFrame(Bundle savedInstanceState)
    {
        // Sets the drawer layout as the whole content; the subclass layout, if any, is inflated
        // into the main container below.
        setContentView(R.layout.qbu_main_frame_with_slide_menu);

        int idLayout = getIdMainContentLayout();
        if (idLayout != 0)
        {
            LayoutInflater.from(this).inflate(idLayout, (ViewGroup) findViewById(R.id.qbu_main_container), true);
        }

        mActionBar = getSupportActionBar();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.qbu_drawer_layout);
        mLeftMenuList = (ListView) findViewById(R.id.qbu_slide_menu_list);
        mFixMenuList = (ListView) findViewById(R.id.qbu_fix_slide_menu_list);
        mRightDrawer = findViewById(R.id.qbu_right_drawer);
        mLeftMenuList.setAdapter(mMenuAdapter);
        mFixMenuList.setAdapter(mMenuAdapter);
        mLeftMenuList.setOnItemClickListener(mMenuClickListener);
        mFixMenuList.setOnItemClickListener(mMenuClickListener);

        // Without manual control, the toggle drives the home button and the drawer indicator; with
        // it, the left drawer is locked closed and the subclass handles home.
        if (!enableSlideMenuManualControl())
        {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.qbu_drawer_open, R.string.qbu_drawer_close);
            mDrawerLayout.addDrawerListener(mDrawerToggle);
            if (mActionBar != null)
            {
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
            }
        } else
        {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        }
        // Added in both modes, alongside the toggle, so the drawer callbacks below always run.
        mDrawerLayout.addDrawerListener(mDrawerListener);
        if (defaultOnRightDrawerLocked())
        {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }

        // A failure is only logged; the activity stays open.
        if (!initMainFrameControl(savedInstanceState))
        {
            DebugLog.log("QBU_MainFrameWithSlideMenu initMainFrameControl failed");
        }
        // Synced after the subclass setup so the indicator matches the drawer's current state.
        if (mDrawerToggle != null)
        {
            mDrawerToggle.syncState();
        }
    }

    //============================================================
    // hooks for the subclass
    //============================================================
    protected abstract boolean initMainFrameControl(Bundle savedInstanceState);

    /**
     * Layout put into the main container; 0 leaves it empty for fragments.
     */
    protected int getIdMainContentLayout()
    {
        return 0;
    }

    protected int getIdMainContainerView()
    {
        return R.id.qbu_main_container;
    }

    /**
     * Server whose menu is shown; null for none.
     */
    protected abstract String getCurrentServerUniqueID();

    /**
     * true: the subclass drives the home button itself and the left drawer stays closed.
     */
    protected boolean enableSlideMenuManualControl()
    {
        return false;
    }

    protected boolean processBackPressed()
    {
        return false;
    }

    /**
     * true: the click goes on (select, close the drawer, processDelaySlideMenuClick); false: the
     * subclass handled it.
     */
    protected boolean onSlideMenuItemClick(SlideMenuItem item)
    {
        return true;
    }

    protected void processDelaySlideMenuClick(SlideMenuItem item)
    {
    }

    /**
     * Whether the built-in item itemId (QBU_SM_ITEM_CLOSE_SERVER) is shown in the first group.
     */
    protected boolean isSlideMenuGroupItemSupported(int itemId)
    {
        return false;
    }

    /**
     * drawerGravity: 0 left, 1 right.
     */
    protected void onDrawerOpened(int drawerGravity, boolean isOpened)
    {
    }

    /**
     * Called when the left menu opens, so the subclass can refresh its content.
     */
    protected void onAskToRefreshSlideMenuContent()
    {
    }

    protected boolean defaultOnRightDrawerLocked()
    {
        return false;
    }

    protected int getItemBackgroundResId()
    {
        return 0;
    }

    protected int getItemSelectedBackgroundResId()
    {
        return 0;
    }

    public abstract String getFirmwareVersion();

    public abstract String getNASModel();

    public abstract String getNASDisplay();

    public abstract String getStationName();

    public abstract String getStationVersion();

    //============================================================
    // slide menu content
    //============================================================
    public void addSlideMenuItem(SlideMenuItem item, boolean redraw)
    {
        // Appends a plain item with no children.
        insertSlideMenuItem(mMenuItems.size(), item, null, redraw);
    }

    /**
     * Inserts a top-level item at position; with a child list (even empty) it becomes a group.
     */
    public void insertSlideMenuItem(int position, SlideMenuItem item, List<SlideMenuItem> children, boolean redraw)
    {
        if (item == null)
        {
            return;
        }
        // Clamped into range: with 3 items, position 10 becomes 3 (append) and -2 becomes 0.
        position = Math.max(0, Math.min(position, mMenuItems.size()));
        mMenuItems.add(position, item);
        // The caller's list is stored by reference, so later changes to it show at the next
        // rebuild.
        mGroupChildren.add(position, children);
        mGroupExpanded.add(position, false);
        if (redraw)
        {
            redrawSlideMenuItems();
        }
    }

    /**
     * Removes the entry from all three lists so their indexes stay aligned, and later positions
     * shift down by one. No rebuild happens, so the rows on screen keep the old entry until
     * redrawSlideMenuItems.
     */
    public void removeSlideMenuGroupItem(int position)
    {
        if (position < 0 || position >= mMenuItems.size())
        {
            return;
        }
        mMenuItems.remove(position);
        mGroupChildren.remove(position);
        mGroupExpanded.remove(position);
    }

    public void expandSlideMenuGroupItem(int position, boolean expand)
    {
        if (position < 0 || position >= mGroupExpanded.size())
        {
            return;
        }
        // Rebuilds at once because expansion changes which rows exist.
        mGroupExpanded.set(position, expand);
        redrawSlideMenuItems();
    }

    /**
     * Shows the account and the connection under the title of the top-level item at position.
     */
    public void setAccountInfo(int position, String account, String connectInfo)
    {
        if (position < 0 || position >= mMenuItems.size())
        {
            return;
        }
        // Example: account admin with connectInfo LAN gives admin and LAN on two lines; a null
        // account with LAN gives just LAN with no leading line break; an empty connectInfo leaves
        // only the account.
        StringBuilder info = new StringBuilder(account != null ? account : "");
        if (connectInfo != null && !connectInfo.isEmpty())
        {
            info.append(info.length() > 0 ? "\n" : "").append(connectInfo);
        }
        // Written into the item itself, so it shows the next time the adapter draws.
        mMenuItems.get(position).mSubTitle = info.toString();
    }

    public void redrawSlideMenuItems()
    {
        mMenuAdapter.rebuild();
    }

    /**
     * Selects the first item with this id, searched among the top-level items and the children.
     */
    public void setSlideMenuItemSelected(int itemId)
    {
        // No match leaves nothing selected; notifyDataSetChanged repaints backgrounds without
        // rebuilding rows.
        mSelectedItem = findItem(itemId);
        mMenuAdapter.notifyDataSetChanged();
    }

    public SlideMenuItem getSlideMenuItemSelected()
    {
        return mSelectedItem;
    }

    private SlideMenuItem findItem(int itemId)
    {
        // Search order is item i, then its children, then item i+1; children of collapsed groups
        // are searched too.
        for (int i = 0; i < mMenuItems.size(); i++)
        {
            if (mMenuItems.get(i).mId == itemId)
            {
                return mMenuItems.get(i);
            }
            for (SlideMenuItem child : getGroupChildren(i))
            {
                if (child.mId == itemId)
                {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Children of the top-level item at position, with the built-in items of the first group.
     */
    private List<SlideMenuItem> getGroupChildren(int position)
    {
        List<SlideMenuItem> children = new ArrayList<>();
        // A plain item has no children even at position 0, so the close-server item appears only
        // when the first item is a group.
        if (mGroupChildren.get(position) == null)
        {
            return children;
        }
        children.addAll(mGroupChildren.get(position));
        if (position == 0)
        {
            if (isSlideMenuGroupItemSupported(QBU_SM_ITEM_CLOSE_SERVER))
            {
                if (mCloseServerItem == null)
                {
                    // Carries the id QBU_SM_ITEM_CLOSE_SERVER, so findItem and
                    // setSlideMenuItemSelected can find it like any other child.
                    mCloseServerItem = new SlideMenuItem(QBU_SM_ITEM_CLOSE_SERVER, getString(R.string.qbu_close_current_server));
                }
                children.add(mCloseServerItem);
            }
        }
        return children;
    }

    //============================================================
    // drawers and containers
    //============================================================
    public boolean isLeftDrawerOpened()
    {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    public void openLeftDrawer(boolean open)
    {
        if (mDrawerLayout == null)
        {
            return;
        }
        // Opening is skipped while the pinned menu is shown; closing always goes through.
        if (open && !isFixSlideMenuShown())
        {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else if (!open)
        {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Opening unlocks the right drawer; closing locks it again when it starts locked.
     */
    public void openRightDrawer(boolean open)
    {
        if (mDrawerLayout == null)
        {
            return;
        }
        if (open)
        {
            // Unlocked before opening so the drawer is not held locked closed while it is open.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        } else
        {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
            // Relocked only when the subclass wants it locked by default; otherwise it stays
            // unlocked.
            if (defaultOnRightDrawerLocked())
            {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            }
        }
    }

    public void addFragmentToRightDrawer(Fragment fragment)
    {
        // Replace without back stack, so back does not bring the previous drawer fragment back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.qbu_right_drawer, fragment)
                .commitAllowingStateLoss();
    }

    public void replaceFragmentToMainContainer(Fragment fragment)
    {
        getSupportFragmentManager().beginTransaction()
                .replace(getIdMainContainerView(), fragment)
                .commitAllowingStateLoss();
    }

    public void addFragmentToMainContainer(Fragment fragment, boolean addToBackStack)
    {
        // Unlike replaceFragmentToMainContainer, add keeps the existing fragments in the container
        // beneath the new one; with addToBackStack, back removes it again.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(getIdMainContainerView(), fragment);
        if (addToBackStack)
        {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    public void setActionBarTitle(int resId)
    {
        if (mActionBar != null)
        {
            mActionBar.setTitle(resId);
        }
    }

    /**
     * Pins the menu beside the content while in landscape (the left drawer is then locked).
     */
    public void displayFixSlideMenuOnLandscapeMode(boolean fix)
    {
        mFixSlideMenuOnLandscape = fix;
        applyFixSlideMenu();
    }

    /**
     * true while the pinned menu takes room beside the content.
     */
    public boolean willFixSlideMenuDisplayOnLandscapeMode()
    {
        return isFixSlideMenuShown();
    }

    private boolean isFixSlideMenuShown()
    {
        // All three must hold: requested, toggle mode rather than manual control, and landscape
        // orientation right now. Example: requested and in landscape but with manual control gives
        // false.
        return mFixSlideMenuOnLandscape && !enableSlideMenuManualControl()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void applyFixSlideMenu()
    {
        if (mDrawerLayout == null)
        {
            return;
        }
        boolean fixed = isFixSlideMenuShown();
        // The pinned list is visible only while pinned, and the drawer copy is closed so the menu
        // does not show twice.
        mFixMenuList.setVisibility(fixed ? View.VISIBLE : View.GONE);
        if (fixed)
        {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
        // Under manual control the left drawer lock stays as initToolbarFrame set it.
        if (!enableSlideMenuManualControl())
        {
            // Locked closed while pinned and unlocked otherwise; the drawer indicator is hidden
            // while pinned.
            mDrawerLayout.setDrawerLockMode(fixed ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
            if (mDrawerToggle != null)
            {
                mDrawerToggle.setDrawerIndicatorEnabled(!fixed);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
        {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        // The orientation may have changed, so pinning is recomputed.
        applyFixSlideMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While pinned, home taps skip the toggle and go to the superclass.
        if (mDrawerToggle != null && !isFixSlideMenuShown() && mDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // Drops delayed clicks that are still pending, so processDelaySlideMenuClick does not run
        // after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.SimpleDrawerListener()
    {
        @Override
        public void onDrawerOpened(View drawerView)
        {
            // Any drawer that is not the right drawer is taken as the left one.
            boolean left = drawerView.getId() != R.id.qbu_right_drawer;
            if (left)
            {
                // Only the left menu asks for a refresh, and it does so before onDrawerOpened is
                // told.
                onAskToRefreshSlideMenuContent();
            }
            QBU_MainFrameWithSlideMenu.this.onDrawerOpened(left ? DRAWER_LEFT : DRAWER_RIGHT, true);
            // A subclass that also implements DrawerListener gets opened and closed events
            // forwarded; slide and state events are not forwarded.
            if (QBU_MainFrameWithSlideMenu.this instanceof DrawerLayout.DrawerListener)
            {
                ((DrawerLayout.DrawerListener) QBU_MainFrameWithSlideMenu.this).onDrawerOpened(drawerView);
            }
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {
            boolean left = drawerView.getId() != R.id.qbu_right_drawer;
            QBU_MainFrameWithSlideMenu.this.onDrawerOpened(left ? DRAWER_LEFT : DRAWER_RIGHT, false);
            if (QBU_MainFrameWithSlideMenu.this instanceof DrawerLayout.DrawerListener)
            {
                ((DrawerLayout.DrawerListener) QBU_MainFrameWithSlideMenu.this).onDrawerClosed(drawerView);
            }
        }
    };

    private final AdapterView.OnItemClickListener mMenuClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            MenuRow row = mMenuAdapter.getItem(position);
            // Group headers only toggle expansion and never reach onSlideMenuItemClick or
            // selection.
            if (row.mGroupPosition >= 0)
            {
                // a group header opens or folds its children
                expandSlideMenuGroupItem(row.mGroupPosition, !mGroupExpanded.get(row.mGroupPosition));
                return;
            }
            final SlideMenuItem item = row.mItem;
            if (!onSlideMenuItemClick(item))
            {
                return;
            }
            // Selected before the drawer closes so the highlight is already in place.
            mSelectedItem = item;
            mMenuAdapter.notifyDataSetChanged();
            // Read before closing: if the drawer was open, the click waits DELAY_CLICK_MS for it
            // to close; when pinned or already closed it is posted with 0 delay, which still runs
            // after this handler returns.
            boolean wasOpened = isLeftDrawerOpened();
            openLeftDrawer(false);
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    processDelaySlideMenuClick(item);
                }
            }, wasOpened ? DELAY_CLICK_MS : 0);
        }
    };

    private static class MenuRow
    {
        SlideMenuItem mItem;
        /**
         * -1 for plain items and for children.
         */
        int mGroupPosition; // >= 0 for a group header
        /**
         * Marks a child row, which keeps its icon space when it has no icon.
         */
        boolean mChild;

        MenuRow(SlideMenuItem item, int groupPosition, boolean child)
        {
            mItem = item;
            mGroupPosition = groupPosition;
            mChild = child;
        }
    }

    /**
     * Flat list of the rows: each top-level item, followed by its children while expanded.
     */
    private class SlideMenuAdapter extends BaseAdapter
    {
        private final List<MenuRow> mRows = new ArrayList<>();

        void rebuild()
        {
            mRows.clear();
            for (int i = 0; i < mMenuItems.size(); i++)
            {
                // A non-null child list makes the item a group, the same rule used elsewhere.
                boolean group = mGroupChildren.get(i) != null;
                mRows.add(new MenuRow(mMenuItems.get(i), group ? i : -1, false));
                // Collapsed groups add only their header row.
                if (group && mGroupExpanded.get(i))
                {
                    for (SlideMenuItem child : getGroupChildren(i))
                    {
                        mRows.add(new MenuRow(child, -1, true));
                    }
                }
            }
            // The row count and content changed, so both ListViews must refresh.
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mRows.size();
        }

        @Override
        public MenuRow getItem(int position)
        {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is the item's own id, so a child and a top-level item with the same id
            // give the same value.
            return mRows.get(position).mItem.mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled views are reused, so every field below is set on each call to clear the
            // previous row's state.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.qbu_slide_menu_item, parent, false);
            }
            MenuRow row = mRows.get(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.qbu_slide_menu_item_icon);
            TextView title = (TextView) convertView.findViewById(R.id.qbu_slide_menu_item_title);
            TextView subTitle = (TextView) convertView.findViewById(R.id.qbu_slide_menu_item_subtitle);

            if (row.mItem.mIconResId != 0)
            {
                icon.setImageResource(row.mItem.mIconResId);
                icon.setVisibility(View.VISIBLE);
            } else
            {
                // Children without an icon keep the icon's space (INVISIBLE) to stay indented,
                // while top-level items drop it (GONE).
                icon.setVisibility(row.mChild ? View.INVISIBLE : View.GONE);
            }
            title.setText(row.mItem.mTitle);
            boolean hasSubTitle = row.mItem.mSubTitle != null && !row.mItem.mSubTitle.isEmpty();
            subTitle.setText(hasSubTitle ? row.mItem.mSubTitle : "");
            subTitle.setVisibility(hasSubTitle ? View.VISIBLE : View.GONE);

            // Reference comparison; with the default resource id of 0 the background is cleared.
            int background = row.mItem == mSelectedItem ? getItemSelectedBackgroundResId() : getItemBackgroundResId();
            convertView.setBackgroundResource(background);
            return convertView;
        }
    }
}
