/*
 * Shows groups of background tasks as one flat RecyclerView list, each group taking one header row
 * followed by one swipe row per child, in insertion order. Groups and children live in mGroups,
 * and GroupAdapter maps an adapter position onto them by walking the groups and counting one
 * header plus the children of each. Row holders are built by reflection from the
 * QBU_HolderLayoutPair classes, and each child config gets its own view type. On every bind the
 * holders receive the fragment's listeners first and then their data through extraDataBind. Set
 * the header layout and the listeners before rows are bound, since a holder only receives them at
 * bind time.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_ViewHolder_Interface;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.R;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_BGTaskStatus;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionResponseInterface;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferTaskData;
import com.lanmetro.base.ui.widget.swipeview.transferview.viewholder.QBU_BaseTransferListItemMainHolder;
import com.lanmetro.base.ui.widget.swipeview.transferview.viewholder.QBU_BaseTransferListItemRightHolder;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of groups of tasks. Each group shows a header (setGroupHeaderLayout) and its children;
 * each child is a swipe row: the config's main layout in front and its right layout as the panel
 * that a swipe to the left reveals. Ids: addGroupParent and addGroupChild return them, child ids
 * are unique across groups. Changed data is shown again through notifyItemChanged.
 */
public abstract class QBU_BaseBGTask_SwipeDetailFragment extends QBU_BaseFragment {
    /** Row front: the listener fills the icon. */
    public interface OnImageLoadingListener {
        /**
         * The fragment never calls this itself; it hands the listener to each row holder
         * implementing TransferItemImageLoadingInterface on every bind.
         */
        void onImageLoadingRequest(ImageView imageView, Object attachedData);
    }

    /** Lets the fragment decide a row's status item, text and color. */
    public interface OnTransferStatusChangeCallback {
        /**
         * Holders implementing TransferStatusInterface receive these calls only when the fragment
         * subclass itself implements this interface, as bind checks.
         */
        Boolean OnCheckStatusItemFreshness(int statusCode, QBU_BGTaskStatus currentStatus, Object attachedData);

        QBU_BGTaskStatus OnCreateNewStatusItem(int statusCode, Object attachedData);

        String OnAcquireStatusString(String defaultString, int statusCode, QBU_BGTaskStatus status, QBU_TransferTaskData data);

        int OnAcquireStatusColor(int defaultColorResId, int statusCode, QBU_BGTaskStatus status);
    }

    /**
     * Implemented by row holders that need the image loading listener; bind passes it on every
     * bind.
     */
    public interface TransferItemImageLoadingInterface {
        void setOnImageLoadingListener(OnImageLoadingListener listener);
    }

    /**
     * Implemented by row holders that take the status callback, which is the fragment itself when
     * it implements OnTransferStatusChangeCallback.
     */
    public interface TransferStatusInterface {
        void setOnTransferStatusInfoCallback(OnTransferStatusChangeCallback callback);
    }

    /**
     * Child rows use view types from 1 upward (1 plus the config's index in mConfigs), so 0 is
     * left for headers alone.
     */
    private static final int VIEW_TYPE_HEADER = 0;

    /**
     * The id comes from the fragment's single child counter, so ids from addGroupChild(groupId,
     * data) do not repeat across groups.
     */
    private static class Child {
        long id;
        Object data;
    }

    /**
     * config chooses the layouts and holders of this group's children; children keeps them in
     * insertion order, which is their display order.
     */
    private static class Group {
        long id;
        Object data;
        BG_Task_SwipeView_Config config;
        final List<Child> children = new ArrayList<>();
    }

    /**
     * Order of groups is display order: a group's header position is the sum of 1 plus the child
     * count of each earlier group.
     */
    private final List<Group> mGroups = new ArrayList<>();
    /**
     * Configs are only ever added, never removed, so the index of a config and with it its view
     * type stay stable while the list grows.
     */
    private final List<BG_Task_SwipeView_Config> mConfigs = new ArrayList<>();
    private final GroupAdapter mAdapter = new GroupAdapter();
    /**
     * Shared by every group; with null, creating a header row throws, and onCreateViewHolder
     * reports that as IllegalStateException.
     */
    private QBU_HolderLayoutPair mHeaderLayout = null;
    /**
     * One past the largest group id used so far, explicit ids included; e.g. after an explicit id
     * 7 the next automatic id is 8.
     */
    private long mNextGroupId = 0;
    /**
     * Same rule for child ids, counted over all groups together.
     */
    private long mNextChildId = 0;
    protected RecyclerView mRecyclerView = null;
    /**
     * Passed to the row holders during binding, so a new listener reaches only rows bound after
     * the change.
     */
    private QBU_TransferActionNotifyListenerV2 mTransferActionListener = null;
    private OnImageLoadingListener mImageLoadingListener = null;

    /**
     * The layout must contain qbu_bg_task_recycler_view, as init checks.
     */
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_bg_task_swipe_detail;
    }

    @Override
    protected boolean init(ViewGroup parentView) {
        // false tells the base fragment that the layout lacks the list, and no adapter is attached
        // then.
        mRecyclerView = parentView.findViewById(R.id.qbu_bg_task_recycler_view);
        if (mRecyclerView == null) {
            return false;
        }
        // A LinearLayoutManager stacks the header and child rows one under another in the order
        // GroupAdapter gives them.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(parentView.getContext()));
        mRecyclerView.setAdapter(mAdapter);
        return true;
    }

    /**
     * One header layout serves every group; onCreateViewHolder reads it when a header row is first
     * created.
     */
    public void setGroupHeaderLayout(QBU_HolderLayoutPair headerLayout) {
        mHeaderLayout = headerLayout;
    }

    /** Commands of the rows (pause, resume, remove, open...) go to listener. */
    public void setTransferActionNotifyListener(QBU_TransferActionNotifyListenerV2 listener) {
        mTransferActionListener = listener;
    }

    public void setOnImageLoadingListener(OnImageLoadingListener listener) {
        mImageLoadingListener = listener;
    }

    /**
     * Same signature as in OnTransferStatusChangeCallback, so a subclass declaring that interface
     * inherits this default, which keeps the holder's default text.
     */
    public String OnAcquireStatusString(String defaultString, int statusCode, QBU_BGTaskStatus status, QBU_TransferTaskData data) {
        return defaultString;
    }

    /**
     * Default for the same interface: the holder's own color resource is kept.
     */
    public int OnAcquireStatusColor(int defaultColorResId, int statusCode, QBU_BGTaskStatus status) {
        return defaultColorResId;
    }

    //============================================================
    // groups and children
    //============================================================
    public long addGroupParent(Object groupData, boolean isNewGroup, BG_Task_SwipeView_Config config) {
        // Takes the next free id; e.g. with groups 0 and 5 added, the new group gets 6.
        return addGroupParent(groupData, mNextGroupId, isNewGroup, config);
    }

    /**
     * Adds group groupId, or takes over the group with that id: a new group (isNewGroup) starts
     * without children, otherwise the children stay and only the data changes.
     */
    public long addGroupParent(Object groupData, long groupId, boolean isNewGroup, BG_Task_SwipeView_Config config) {
        // Linear search through mGroups; the group list is expected to stay small.
        Group group = findGroup(groupId);
        if (group == null) {
            group = new Group();
            group.id = groupId;
            mGroups.add(group);
        } else if (isNewGroup) {
            // An existing group keeps its position; only its children are dropped, so child ids
            // from before no longer resolve in it.
            group.children.clear();
        }
        group.data = groupData;
        // Replacing the config changes the view type of all children at their next bind; the old
        // config stays in mConfigs.
        group.config = config;
        // contains relies on equals, which BG_Task_SwipeView_Config leaves as identity, so two
        // separate but equal configs give two view types.
        if (config != null && !mConfigs.contains(config)) {
            mConfigs.add(config);
        }
        // Math.max keeps the counter ahead of every explicit id: using id 10 when it is 3 moves it
        // to 11, using id 2 leaves it at 3.
        mNextGroupId = Math.max(mNextGroupId, groupId + 1);
        // A full refresh, since a new group shifts the positions of everything after it.
        mAdapter.notifyDataSetChanged();
        return groupId;
    }

    public long addGroupChild(long groupId, Object childData) {
        // Uses the shared child counter, so the id is unique in all groups.
        return addGroupChild(mNextChildId, groupId, childData);
    }

    /**
     * Adds child childId to group groupId, or replaces the data of that child. Returns -1 when
     * there is no such group.
     */
    public long addGroupChild(long childId, long groupId, Object childData) {
        // Without the group nothing is stored and the counter stays unchanged.
        Group group = findGroup(groupId);
        if (group == null) {
            return -1;
        }
        // An existing child is updated in place and keeps its position.
        Child child = findChild(group, childId);
        if (child == null) {
            child = new Child();
            child.id = childId;
            group.children.add(child);
        }
        child.data = childData;
        mNextChildId = Math.max(mNextChildId, childId + 1);
        mAdapter.notifyDataSetChanged();
        return childId;
    }

    /**
     * Returns null for an unknown group, and also when the group holds null data.
     */
    public Object getGroupParentData(long groupId) {
        Group group = findGroup(groupId);
        return group != null ? group.data : null;
    }

    /**
     * null when either the group or the child is unknown.
     */
    public Object getGroupChildData(long groupId, long childId) {
        Group group = findGroup(groupId);
        Child child = group != null ? findChild(group, childId) : null;
        return child != null ? child.data : null;
    }

    /**
     * Shows a group header (isGroup) or a child row again.
     */
    public void notifyItemChanged(long id, boolean isGroup) {
        // Recomputes the flat position: e.g. group A with two children then group B gives A at 0,
        // its children at 1 and 2, B at 3. An unknown id notifies nothing.
        int position = 0;
        for (Group group : mGroups) {
            // Group and child ids come from separate counters and may be equal, so isGroup decides
            // which kind is matched.
            if (isGroup && group.id == id) {
                mAdapter.notifyItemChanged(position);
                return;
            }
            position++;
            for (Child child : group.children) {
                if (!isGroup && child.id == id) {
                    mAdapter.notifyItemChanged(position);
                    return;
                }
                position++;
            }
        }
    }

    private Group findGroup(long groupId) {
        for (Group group : mGroups) {
            if (group.id == groupId) {
                return group;
            }
        }
        return null;
    }

    private static Child findChild(Group group, long childId) {
        for (Child child : group.children) {
            if (child.id == childId) {
                return child;
            }
        }
        return null;
    }

    /**
     * The holder class needs a public constructor taking one View; reflection errors go to
     * onCreateViewHolder, which logs and rethrows them.
     */
    private static Object newHolder(QBU_HolderLayoutPair pair, View itemView) throws Exception {
        Constructor<?> constructor = pair.getHolderClass().getConstructor(View.class);
        return constructor.newInstance(itemView);
    }

    //============================================================
    // adapter
    //============================================================
    private static class SimpleHolder extends RecyclerView.ViewHolder {
        final Object mHolder;

        SimpleHolder(View itemView, Object holder) {
            super(itemView);
            mHolder = holder;
        }
    }

    /**
     * Keeps the front and right panel holders of one swipe row, both bound to the same child.
     */
    private static class SwipeRowHolder extends RecyclerView.ViewHolder {
        final Object mMainHolder;
        final Object mRightHolder;

        SwipeRowHolder(QBU_SwipeView itemView, Object mainHolder, Object rightHolder) {
            super(itemView);
            mMainHolder = mainHolder;
            mRightHolder = rightHolder;
        }
    }

    /**
     * Positions cover one header plus all children per group; the three lookups below each walk
     * mGroups from the start, so each costs time linear in the number of groups.
     */
    private class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /** The group (position < 0 as header) or child at a position. */
        private Object itemAt(int position) {
            // e.g. A with two children then B with none: position 3 passes A's header (3 to 2),
            // skips A's two children (2 to 0), and returns B. Past the end gives null.
            for (Group group : mGroups) {
                if (position == 0) {
                    return group;
                }
                position--;
                if (position < group.children.size()) {
                    return group.children.get(position);
                }
                position -= group.children.size();
            }
            return null;
        }

        private Group groupOf(int position) {
            for (Group group : mGroups) {
                // Counts each group's header and children together; position 2 in the example
                // above is still within A (size 3).
                int size = 1 + group.children.size();
                if (position < size) {
                    return group;
                }
                position -= size;
            }
            return null;
        }

        @Override
        public int getItemCount() {
            int count = 0;
            for (Group group : mGroups) {
                count += 1 + group.children.size();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (itemAt(position) instanceof Group) {
                return VIEW_TYPE_HEADER;
            }
            // Child rows take their view type from their group's config, so groups sharing a
            // config share recycled rows.
            return 1 + mConfigs.indexOf(groupOf(position).config);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            try {
                if (viewType == VIEW_TYPE_HEADER) {
                    // Inflated without a parent, so the layout params are set on the next line for
                    // a full-width row.
                    View itemView = View.inflate(parent.getContext(), mHeaderLayout.getResId(), null);
                    itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    return new SimpleHolder(itemView, newHolder(mHeaderLayout, itemView));
                }
                // Reverses the view type rule of getItemViewType: type 1 is the first config.
                BG_Task_SwipeView_Config config = mConfigs.get(viewType - 1);
                // Builds the row from the config's main layout as the front and its right layout
                // as the panel, with SWIPE_ACTION_REVEAL on that side.
                QBU_SwipeView swipeView = new QBU_SwipeView(parent.getContext(), true,
                        config.mainHolderLayout.getResId(), 0, QBU_SwipeView.SWIPE_ACTION_NONE, 0,
                        config.rightHolderLayout.getResId(), QBU_SwipeView.SWIPE_ACTION_REVEAL, 2);
                swipeView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Each holder is built on its own part of the swipe view, not on the whole row.
                Object mainHolder = newHolder(config.mainHolderLayout, swipeView.getSwipeFrontView());
                Object rightHolder = newHolder(config.rightHolderLayout, swipeView.getSwipeRightView());
                // Base transfer holders get the row's swipe view so they can reach it, for example
                // to close it.
                if (mainHolder instanceof QBU_BaseTransferListItemMainHolder) {
                    ((QBU_BaseTransferListItemMainHolder) mainHolder).mParentSwipeView = swipeView;
                }
                if (rightHolder instanceof QBU_BaseTransferListItemRightHolder) {
                    ((QBU_BaseTransferListItemRightHolder) rightHolder).mParentSwipeView = swipeView;
                }
                return new SwipeRowHolder(swipeView, mainHolder, rightHolder);
            } catch (Exception e) {
                DebugLog.log(e);
                throw new IllegalStateException("QBU_BaseBGTask_SwipeDetailFragment: cannot create holder", e);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holder and item agree because both come from the same position: a SimpleHolder
            // always has a Group, a SwipeRowHolder always has a Child.
            Object item = itemAt(position);
            if (holder instanceof SimpleHolder) {
                bind(((SimpleHolder) holder).mHolder, ((Group) item).data);
            } else if (holder instanceof SwipeRowHolder) {
                SwipeRowHolder row = (SwipeRowHolder) holder;
                ((QBU_SwipeView) row.itemView).closeSwipeView();
                bind(row.mMainHolder, ((Child) item).data);
                bind(row.mRightHolder, ((Child) item).data);
            }
        }

        /**
         * Listeners go in before extraDataBind, so a holder that uses them while filling its views
         * already has the current ones.
         */
        private void bind(Object holder, Object data) {
            if (holder instanceof TransferItemImageLoadingInterface) {
                ((TransferItemImageLoadingInterface) holder).setOnImageLoadingListener(mImageLoadingListener);
            }
            // Checks the fragment's runtime class, so a subclass enables status callbacks just by
            // implementing OnTransferStatusChangeCallback.
            if (holder instanceof TransferStatusInterface && QBU_BaseBGTask_SwipeDetailFragment.this instanceof OnTransferStatusChangeCallback) {
                ((TransferStatusInterface) holder).setOnTransferStatusInfoCallback((OnTransferStatusChangeCallback) QBU_BaseBGTask_SwipeDetailFragment.this);
            }
            if (holder instanceof QBU_TransferActionResponseInterface) {
                ((QBU_TransferActionResponseInterface) holder).setTransferActionListener(mTransferActionListener);
            }
            if (holder instanceof QBU_ViewHolder_Interface) {
                ((QBU_ViewHolder_Interface) holder).extraDataBind(data);
            }
        }
    }
}
