/*
 * Shows items in a RecyclerView with one GridLayoutManager, whose span count is 1 in list mode and
 * the column count in grid mode. Callers add items with addItem, register a layout and holder
 * class for each item type and display mode, then call a notify method. The adapter maps each item
 * to a view type, creates holders by reflection and binds the title, info button, check box and
 * listeners. Selection lives on each ItemData and is changed by action-mode clicks, selectAll and
 * setActionMode. A footer row may follow the items, and binding the last item reports the end of
 * the data.
 */
package com.lanmetro.base.ui.widget.folderview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.basetype.QBU_FolderItemInfo;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * List or grid of folder items. Each item has a type (e.g. 0 folder, 1 file); the row layout and
 * holder class come from registerCustomViewType(type, displayMode, layout, holder), displayMode 1
 * being the list and 0 the grid. A type without a layout for the current mode uses its layout of
 * the other mode (in the grid, across the whole width). In action mode a click toggles the item's
 * selection; otherwise it is reported as a click.
 */
public class QBU_FolderView extends RecyclerView
{
    public static final int DISPLAY_MODE_GRID = 0;
    public static final int DISPLAY_MODE_LIST = 1;

    /**
     * Items in display order; their indexes are the adapter positions because the footer, when
     * shown, comes only after them.
     */
    private final ArrayList<ItemData> mItems = new ArrayList<>();
    /**
     * Keyed by viewType(type, displayMode), so each item type has at most one grid and one list
     * registration, and registering the same pair again replaces the earlier one.
     */
    private final SparseArray<HolderType> mHolderTypes = new SparseArray<>();
    private final FolderAdapter mAdapter = new FolderAdapter();
    /**
     * Serves both modes; switching mode only changes its span count.
     */
    private GridLayoutManager mLayoutManager = null;
    private int mDisplayMode = DISPLAY_MODE_LIST;
    /**
     * Kept while in list mode so that switching back to grid restores it; setColumnCount keeps it
     * at least 1.
     */
    private int mColumnCount = 1;
    private boolean mActionMode = false;
    private boolean mMarquee = false;
    private boolean mHasFooterView = false;
    private View mFooterView = null;

    private QBU_FolderViewListener.OnItemClickListener mOnItemClickListener = null;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = null;
    private QBU_FolderViewListener.OnItemSelectListener mOnItemSelectListener = null;
    private QBU_FolderViewListener.OnItemInfoClickListener mOnItemInfoClickListener = null;
    private QBU_FolderViewListener.OnImageLoadingListener mOnImageLoadingListener = null;
    private QBU_FolderViewListener.OnDataEndReachedListener mOnDataEndReachedListener = null;

    public QBU_FolderView(Context context)
    {
        this(context, null);
    }

    public QBU_FolderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Starts with one span to match the default list mode.
        mLayoutManager = new GridLayoutManager(context, 1);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // in the grid, a row in its list layout (no grid layout registered) takes the whole width
                int viewType = mAdapter.getItemViewType(position);
                // View types are type * 2, plus 1 for a list layout, so an odd view type means a
                // list layout. For example, type 1 in grid mode with only a list layout resolves
                // to 3 and spans every column, while type 0 with a grid layout gives 0 and takes
                // one column. The footer is tested separately because -1 % 2 is -1 in Java.
                return viewType == VIEW_TYPE_FOOTER || viewType % 2 == 1 ? mLayoutManager.getSpanCount() : 1;
            }
        });
        setLayoutManager(mLayoutManager);
        setAdapter(mAdapter);
    }

    /**
     * An item: QBU_FolderItemInfo (type, title, data object, showExtraInfo) with its state in
     * the view.
     */
    private static class ItemData extends QBU_FolderItemInfo
    {
        /**
         * Only selectable items can become selected: addItem, selectAll and onItemClicked each
         * check this flag.
         */
        boolean mSelectable;
        /**
         * The info button is shown only outside action mode, as onBindViewHolder applies.
         */
        boolean mShowInfo;
        /**
         * Cleared for every item when action mode ends.
         */
        boolean mSelected;

        ItemData(int type, String title, Object data)
        {
            super(type, title, data);
        }
    }

    private static class HolderType
    {
        int mLayoutId;
        /**
         * Must have a public constructor that takes a View, or onCreateViewHolder falls back to a
         * plain FileHolder.
         */
        Class<? extends FileHolder> mHolderClass;
    }

    //============================================================
    // items
    //============================================================
    public void addItem(int type, String title, boolean selectable, boolean showInfo, Object data, boolean selected)
    {
        // Same as the full overload with showExtraInfo set to true.
        addItem(type, title, selectable, showInfo, true, data, selected);
    }

    /**
     * @param selectable    the item takes part in action-mode selection
     * @param showInfo      the row's info button is shown
     * @param showExtraInfo the row shows details besides its title (kept in the item info)
     */
    public void addItem(int type, String title, boolean selectable, boolean showInfo, boolean showExtraInfo, Object data, boolean selected)
    {
        ItemData item = new ItemData(type, title, data);
        item.showExtraInfo = showExtraInfo;
        item.mSelectable = selectable;
        item.mShowInfo = showInfo;
        // A non-selectable item never starts selected; selectable false with selected true stores
        // false.
        item.mSelected = selectable && selected;
        // The adapter is not notified here, so callers follow with one of the notify methods.
        mItems.add(item);
    }

    public void dropItem(int position)
    {
        // Out-of-range positions are ignored, and as with addItem the adapter is not notified.
        if (position >= 0 && position < mItems.size())
        {
            mItems.remove(position);
        }
    }

    public void dropItemList()
    {
        // With no items, getItemCount also drops the footer.
        mItems.clear();
    }

    public void selectAll(boolean selected)
    {
        for (ItemData item : mItems)
        {
            // selectAll(true) selects only the selectable items, and selectAll(false) clears every
            // item. It also works outside action mode, where the selection is not shown until
            // action mode starts.
            item.mSelected = selected && item.mSelectable;
        }
        mAdapter.notifyDataSetChanged();
    }

    public void notifyDataSetChanged()
    {
        notifyDataSetChanged(false);
    }

    public void notifyDataSetChanged(boolean scrollToTop)
    {
        mAdapter.notifyDataSetChanged();
        if (scrollToTop)
        {
            scrollToPosition(0);
        }
    }

    public void notifyItemChanged(int position)
    {
        mAdapter.notifyItemChanged(position);
    }

    //============================================================
    // appearance
    //============================================================
    public void registerCustomViewType(int type, int displayMode, int layoutId, Class<? extends FileHolder> holderClass)
    {
        HolderType holderType = new HolderType();
        holderType.mLayoutId = layoutId;
        holderType.mHolderClass = holderClass;
        // A type registered for both modes takes two keys, for example type 1 maps to 2 for grid
        // and 3 for list.
        mHolderTypes.put(viewType(type, displayMode), holderType);
    }

    private static int viewType(int type, int displayMode)
    {
        // Even for grid and odd for list; getSpanSize and the fallback in getItemViewType rely on
        // this parity.
        return type * 2 + (displayMode == DISPLAY_MODE_GRID ? 0 : 1);
    }

    public void setDisPlayMode(int displayMode)
    {
        // Any value other than grid falls back to list, so 5 becomes list.
        mDisplayMode = displayMode == DISPLAY_MODE_GRID ? DISPLAY_MODE_GRID : DISPLAY_MODE_LIST;
        mLayoutManager.setSpanCount(mDisplayMode == DISPLAY_MODE_GRID ? mColumnCount : 1);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Columns of the grid mode.
     */
    public void setColumnCount(int columnCount)
    {
        // Values below 1 become 1. In list mode the value is only stored and is used once grid is
        // chosen, and the adapter is not notified.
        mColumnCount = Math.max(1, columnCount);
        if (mDisplayMode == DISPLAY_MODE_GRID)
        {
            mLayoutManager.setSpanCount(mColumnCount);
        }
    }

    public void setActionMode(boolean actionMode)
    {
        mActionMode = actionMode;
        // Leaving action mode clears every selection, so the next action mode starts empty; the
        // rebind below shows or hides the check boxes and info buttons.
        if (!actionMode)
        {
            for (ItemData item : mItems)
            {
                item.mSelected = false;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setTitleTextEllipsizeMarqueeEnable(boolean marquee)
    {
        // Applies only at the next bind, because no notify happens here.
        mMarquee = marquee;
    }

    /**
     * With a footer, reaching the last item is reported to OnDataEndReachedListener; footerView,
     * when given, is shown under the items.
     */
    public void setHasFooterView(boolean hasFooterView, View footerView)
    {
        // The adapter is not notified. A footer row appears only when footerView is non-null and
        // there is at least one item, as getItemCount requires.
        mHasFooterView = hasFooterView;
        mFooterView = footerView;
    }

    public int getFirstVisibleItemPosition()
    {
        return mLayoutManager.findFirstVisibleItemPosition();
    }

    public void setOnItemClickListener(QBU_FolderViewListener.OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(QBU_FolderViewListener.OnItemLongClickListener listener)
    {
        mOnItemLongClickListener = listener;
    }

    public void setOnItemSelectListener(QBU_FolderViewListener.OnItemSelectListener listener)
    {
        mOnItemSelectListener = listener;
    }

    public void setOnItemInfoClickListener(QBU_FolderViewListener.OnItemInfoClickListener listener)
    {
        mOnItemInfoClickListener = listener;
    }

    public void setOnImageLoadingListener(QBU_FolderViewListener.OnImageLoadingListener listener)
    {
        mOnImageLoadingListener = listener;
    }

    public void setOnDataEndReachedListener(QBU_FolderViewListener.OnDataEndReachedListener listener)
    {
        mOnDataEndReachedListener = listener;
    }

    //============================================================
    // holder
    //============================================================
    /**
     * Row holder. It binds the views the row layout has of qbu_base_item_graph (picture),
     * qbu_base_item_title, qbu_base_item_info (info button) and qbu_base_item_check (selection);
     * a subclass binds the rest in extraDataBind().
     */
    public static class FileHolder extends RecyclerView.ViewHolder
    {
        /**
         * Any of these is null when the layout lacks that id, and onBindViewHolder checks each one
         * before use.
         */
        protected ImageView mImage;
        protected TextView mTitle;
        protected View mInfo;
        protected CompoundButton mCheck;

        public FileHolder(View itemView)
        {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.qbu_base_item_graph);
            mTitle = (TextView) itemView.findViewById(R.id.qbu_base_item_title);
            mInfo = itemView.findViewById(R.id.qbu_base_item_info);
            mCheck = (CompoundButton) itemView.findViewById(R.id.qbu_base_item_check);
        }

        /**
         * Binds the item's data object (addItem's data) to the subclass's own views.
         */
        public void extraDataBind(Object data)
        {
        }
    }

    /**
     * Negative so that it differs from the view types of non-negative item types, which are all 0
     * or more.
     */
    private static final int VIEW_TYPE_FOOTER = -1;

    private class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public int getItemCount()
        {
            // For example, 3 items with a footer set count as 4, and an empty list counts 0 even
            // with a footer, so the footer never shows alone.
            return mItems.size() + (mHasFooterView && mFooterView != null && !mItems.isEmpty() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Positions past the items can only be the footer row.
            if (position >= mItems.size())
            {
                return VIEW_TYPE_FOOTER;
            }
            int type = mItems.get(position).itemType;
            int viewType = viewType(type, mDisplayMode);
            // If the current mode has no registration, the other mode's key is used. For example,
            // type 1 in grid with only a list layout goes from 2 to 3. If neither key is
            // registered, the key stays unregistered and onCreateViewHolder throws.
            if (mHolderTypes.get(viewType) == null)
            {
                viewType = viewType(type, mDisplayMode == DISPLAY_MODE_GRID ? DISPLAY_MODE_LIST : DISPLAY_MODE_GRID);
            }
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == VIEW_TYPE_FOOTER)
            {
                // The same footer view serves every footer holder, so it is detached from any
                // earlier parent first, because a view can have only one parent.
                if (mFooterView.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup) mFooterView.getParent()).removeView(mFooterView);
                }
                return new FileHolder(mFooterView);
            }
            HolderType holderType = mHolderTypes.get(viewType);
            if (holderType == null)
            {
                throw new IllegalStateException("QBU_FolderView: no layout registered for view type " + viewType);
            }
            View itemView = LayoutInflater.from(parent.getContext()).inflate(holderType.mLayoutId, parent, false);
            try
            {
                // getConstructor finds only a public constructor taking View. A missing
                // constructor, or one that throws, is logged and replaced by a plain FileHolder
                // bound to the same inflated view.
                Constructor<? extends FileHolder> constructor = holderType.mHolderClass.getConstructor(View.class);
                return constructor.newInstance(itemView);
            } catch (Exception e)
            {
                DebugLog.log(e);
                return new FileHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            // Footer holders carry no item data and are left as they are.
            if (position >= mItems.size())
            {
                return;
            }
            final FileHolder holder = (FileHolder) viewHolder;
            final ItemData item = mItems.get(position);
            if (holder.mTitle != null)
            {
                holder.mTitle.setText(item.itemName);
                // Marquee scrolling needs a single line and the selected state; with marquee off,
                // the title is unselected and ends with an ellipsis.
                holder.mTitle.setEllipsize(mMarquee ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
                holder.mTitle.setSingleLine(true);
                holder.mTitle.setSelected(mMarquee);
            }
            if (holder.mInfo != null)
            {
                holder.mInfo.setVisibility(item.mShowInfo && !mActionMode ? View.VISIBLE : View.GONE);
                holder.mInfo.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Reads the position at click time rather than the bound one, so it stays
                        // right after items shift without a rebind; NO_POSITION means the holder
                        // is being removed.
                        int pos = holder.getAdapterPosition();
                        if (mOnItemInfoClickListener != null && pos != NO_POSITION)
                        {
                            mOnItemInfoClickListener.OnItemInfoClick(pos, holder.itemView, mItems.get(pos).itemObj);
                        }
                    }
                });
            }
            if (holder.mCheck != null)
            {
                holder.mCheck.setVisibility(mActionMode && item.mSelectable ? View.VISIBLE : View.GONE);
                holder.mCheck.setChecked(item.mSelected);
                // Not clickable, so taps reach the row, whose click toggles the selection through
                // onItemClicked.
                holder.mCheck.setClickable(false);
            }
            // The activated state marks selected rows, but only in action mode.
            holder.itemView.setActivated(mActionMode && item.mSelected);
            holder.itemView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int pos = holder.getAdapterPosition();
                    // The size check guards against the list having shrunk since the row was
                    // bound.
                    if (pos != NO_POSITION && pos < mItems.size())
                    {
                        onItemClicked(pos);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    int pos = holder.getAdapterPosition();
                    if (mOnItemLongClickListener == null || pos == NO_POSITION || pos >= mItems.size())
                    {
                        return false;
                    }
                    // Saved first so that the select-on-start below happens only when the listener
                    // itself turned action mode on.
                    boolean wasActionMode = mActionMode;
                    mOnItemLongClickListener.onItemLongClick(pos, mItems.get(pos).itemObj);
                    // a long press that starts action mode selects its item, as a click in it would
                    if (!wasActionMode && mActionMode && !mItems.get(pos).mSelected)
                    {
                        // onItemClicked ignores a non-selectable item, so such a row stays
                        // unselected.
                        onItemClicked(pos);
                    }
                    // Consumes the long press whenever a listener exists and the position is
                    // valid.
                    return true;
                }
            });
            if (holder.mImage != null && mOnImageLoadingListener != null)
            {
                // Uses the bound position, unlike the click handlers, because the request is made
                // during this bind.
                mOnImageLoadingListener.onImageLoadingRequest(position, holder.mImage, item.itemObj);
            }
            // Runs after the base views are set, so a subclass can overwrite anything set above.
            holder.extraDataBind(item.itemObj);
            // Fires each time the last item is bound, including rebinds after a notify, so the
            // listener can be called more than once for the same position.
            if (mHasFooterView && position == mItems.size() - 1 && mOnDataEndReachedListener != null)
            {
                mOnDataEndReachedListener.OnDataEndReached(position);
            }
        }
    }

    /**
     * In action mode, toggles the item, rebinds just that row and reports the new state; a
     * non-selectable item is ignored and not reported as a click either. Outside action mode,
     * reports the click, and the listener's int result is ignored.
     */
    private void onItemClicked(int position)
    {
        ItemData item = mItems.get(position);
        if (mActionMode)
        {
            if (!item.mSelectable)
            {
                return;
            }
            item.mSelected = !item.mSelected;
            mAdapter.notifyItemChanged(position);
            if (mOnItemSelectListener != null)
            {
                mOnItemSelectListener.onItemSelect(position, item.mSelected, item.itemObj);
            }
        } else if (mOnItemClickListener != null)
        {
            mOnItemClickListener.onItemClick(position, item.itemObj);
        }
    }
}
