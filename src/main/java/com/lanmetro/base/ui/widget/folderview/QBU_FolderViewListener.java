package com.lanmetro.base.ui.widget.folderview;

import android.view.View;
import android.widget.ImageView;

/**
 * Callbacks of QBU_FolderView. position is the item's adapter position, itemMetaData the object
 * given to addItem().
 */
public class QBU_FolderViewListener
{
    public interface OnItemClickListener
    {
        int onItemClick(int position, Object itemMetaData);
    }

    public interface OnItemLongClickListener
    {
        void onItemLongClick(int position, Object itemMetaData);
    }

    /** An item's selection changed in action (multi-select) mode. */
    public interface OnItemSelectListener
    {
        void onItemSelect(int position, boolean selected, Object itemMetaData);
    }

    /** The info button of a row was clicked; view is the row. */
    public interface OnItemInfoClickListener
    {
        void OnItemInfoClick(int position, View view, Object itemMetaData);
    }

    /** A row is bound: the listener fills its picture. */
    public interface OnImageLoadingListener
    {
        void onImageLoadingRequest(int position, ImageView imageView, Object itemMetaData);
    }

    /** The last item came into view (with a footer view enabled). */
    public interface OnDataEndReachedListener
    {
        void OnDataEndReached(int currentPosition);
    }
}
