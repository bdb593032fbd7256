/*
 * A single process-wide instance tracks one managed dialog at a time and the activity on top. It
 * also holds two views of the managed dialog: a footer line for list dialogs and a do-not-remind
 * check box for custom dialogs. setTopActivity stores the activity, which getHostActivity falls
 * back to when a dialog is asked for with a non-activity context. showDialog closes the previous
 * managed dialog before showing a new one, and a dismiss listener clears the shared fields when
 * the current dialog goes away. Builder collects settings, and its show() turns them into an
 * AlertDialog whose buttons run the given listeners instead of closing by themselves.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.debugtools.DebugLog;

import java.lang.ref.WeakReference;

/**
 * Keeps the one dialog shown at a time (closeDialog() closes it) and the activity on top, which
 * hosts dialogs asked for with a non-activity context.
 */
public class QBU_DialogMgr
{
    /**
     * Created lazily in getInstance, whose lock covers only that creation.
     */
    private static QBU_DialogMgr sInstance = null;

    /**
     * Held weakly, so a finished activity can be garbage collected; get() then returns null, which
     * callers treat as having no host.
     */
    private WeakReference<Activity> mTopActivity = new WeakReference<>(null);
    /**
     * The current managed dialog, or null when there is none.
     */
    private Dialog mDialog = null;
    /**
     * Footer of the current list dialog; null for the other dialog kinds.
     */
    private TextView mFootView = null;
    /**
     * Check box of the current custom dialog, assigned by Builder.show after showDialog.
     */
    private CheckBox mNoRemindBox = null;

    public static synchronized QBU_DialogMgr getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new QBU_DialogMgr();
        }
        return sInstance;
    }

    public void setTopActivity(Activity activity)
    {
        // Replaces the previous top activity. With null, getHostActivity returns null for every
        // non-activity context.
        mTopActivity = new WeakReference<>(activity);
    }

    /**
     * The activity of context, or the top activity when context is no activity.
     */
    Activity getHostActivity(Context context)
    {
        // Walks the wrapper chain; for example, a ContextThemeWrapper around an activity yields
        // that activity. An application or service context ends the loop without one and falls
        // back to mTopActivity, as does a null context.
        while (context instanceof ContextWrapper)
        {
            if (context instanceof Activity)
            {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return mTopActivity.get();
    }

    /**
     * Shows dialog as the current one, closing the previous. footView is the multi-item dialog's
     * footer line, or null.
     */
    void showDialog(final Dialog dialog, TextView footView)
    {
        // Closing first keeps at most one managed dialog. It also clears mNoRemindBox, so anything
        // stored in that field must be set after this call.
        closeDialog();
        mDialog = dialog;
        mFootView = footView;
        try
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface d)
                {
                    // This callback can run after another dialog has become current; the check
                    // keeps it from clearing the newer dialog's fields.
                    if (mDialog == dialog)
                    {
                        mDialog = null;
                        mFootView = null;
                        mNoRemindBox = null;
                    }
                }
            });
            dialog.show();
        } catch (Exception e)
        {
            // A failed show leaves no current dialog or footer.
            DebugLog.log(e);
            mDialog = null;
            mFootView = null;
        }
    }

    public void closeDialog()
    {
        if (mDialog != null)
        {
            try
            {
                mDialog.dismiss();
            } catch (Exception e)
            {
                DebugLog.log(e);
            }
        }
        // The fields are cleared even when there was no dialog or dismiss threw, so the manager
        // never keeps a stale dialog.
        mDialog = null;
        mFootView = null;
        mNoRemindBox = null;
    }

    public boolean isDialogFragmentShow()
    {
        // False both when nothing is managed and when the managed dialog is hidden but not
        // dismissed.
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Whether the user checked the "do not remind me again" box of the dialog shown; button
     * listeners read it before they close the dialog.
     */
    public boolean isNoRemindChecked()
    {
        return mNoRemindBox != null && mNoRemindBox.isChecked();
    }

    /**
     * Shows (with text) or hides the footer line under the list of the multi-item dialog shown.
     */
    public void showHideMultiItemDialogListItemFootView(boolean show, View.OnClickListener listener, String text)
    {
        // Only QBU_DialogManagerV2's list dialog sets a footer; with a custom dialog or no dialog,
        // this does nothing.
        if (mFootView == null)
        {
            return;
        }
        mFootView.setVisibility(show ? View.VISIBLE : View.GONE);
        // Hiding also clears the text, and show with a null text shows an empty line.
        mFootView.setText(show && text != null ? text : "");
        // The listener is replaced on every call, whether showing or hiding.
        mFootView.setOnClickListener(listener);
    }

    public Builder createDialog(Context context, int dialogType)
    {
        // Builder is an inner class, so its show() registers the dialog with this instance.
        return new Builder(context, dialogType);
    }

    /**
     * Settings of a dialog made by createDialog(); show() builds and shows it.
     */
    public class Builder
    {
        private final Context mContext;
        private final int mDialogType;
        /**
         * Defaults: an empty title, cancelable, and all three buttons shown with no listeners, so
         * each button just closes the dialog.
         */
        private String mTitle = "";
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = true;
        private boolean mNoRemindShow = false;
        private View mCustomView = null;
        private boolean mShowLeftBtn = true;
        private boolean mShowCenterBtn = true;
        private boolean mShowRightBtn = true;
        private View.OnClickListener mLeftListener = null;
        private View.OnClickListener mCenterListener = null;
        private View.OnClickListener mRightListener = null;

        Builder(Context context, int dialogType)
        {
            // The context is kept as given and resolved to an activity only in show().
            mContext = context;
            mDialogType = dialogType;
        }

        public Builder setTitle(String title)
        {
            mTitle = title;
            return this;
        }

        public Builder setCancelable(boolean cancelable)
        {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside)
        {
            mCanceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /**
         * Whether a "do not remind me again" box is shown under the custom view
         * (isNoRemindChecked() tells the user's choice).
         */
        public Builder setIsNoRemindShow(boolean show)
        {
            mNoRemindShow = show;
            return this;
        }

        public Builder setCustomView(View view)
        {
            mCustomView = view;
            return this;
        }

        public Builder setShowLeftBtn(boolean show)
        {
            mShowLeftBtn = show;
            return this;
        }

        public Builder setShowCenterBtn(boolean show)
        {
            mShowCenterBtn = show;
            return this;
        }

        public Builder setShowRightBtn(boolean show)
        {
            mShowRightBtn = show;
            return this;
        }

        public Builder setLeftBtnListener(View.OnClickListener listener)
        {
            mLeftListener = listener;
            return this;
        }

        public Builder setCenterBtnListener(View.OnClickListener listener)
        {
            mCenterListener = listener;
            return this;
        }

        public Builder setRightBtnListener(View.OnClickListener listener)
        {
            mRightListener = listener;
            return this;
        }

        public Dialog show()
        {
            // Only ThreeBtnCustomDialog is built. Any other type, or no host activity, is logged
            // and returns null without touching the current dialog.
            Activity activity = getHostActivity(mContext);
            if (activity == null || mDialogType != QBU_DialogDef.ThreeBtnCustomDialog)
            {
                DebugLog.log("QBU_DialogMgr: no activity for dialog type " + mDialogType);
                return null;
            }
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            if (mCustomView != null)
            {
                // Detached from any previous parent, so the same custom view can be shown in a
                // later dialog.
                if (mCustomView.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
                }
                content.addView(mCustomView);
            }
            CheckBox noRemind = null;
            // A new box is made on each show, so every dialog starts unchecked.
            if (mNoRemindShow)
            {
                noRemind = new CheckBox(activity);
                noRemind.setText(R.string.qbu_do_not_remind_again);
                content.addView(noRemind);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(mTitle)
                    .setView(content)
                    .setCancelable(mCancelable);
            // The buttons run their listener without closing the dialog; listeners call
            // closeDialog() themselves.
            if (mShowLeftBtn)
            {
                // Left maps to the neutral slot, center to negative and right to positive. The
                // null listeners are replaced in onShow.
                builder.setNeutralButton(R.string.qbu_google_play, null);
            }
            if (mShowCenterBtn)
            {
                builder.setNegativeButton(R.string.download, null);
            }
            if (mShowRightBtn)
            {
                builder.setPositiveButton(R.string.qbu_close, null);
            }
            final AlertDialog dialog = builder.create();
            // Set on the dialog after create(), because AlertDialog.Builder has no setter for it.
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface d)
                {
                    // Binding waits for onShow because the button views exist only once the dialog
                    // is shown.
                    bindButton(dialog, AlertDialog.BUTTON_NEUTRAL, mLeftListener);
                    bindButton(dialog, AlertDialog.BUTTON_NEGATIVE, mCenterListener);
                    bindButton(dialog, AlertDialog.BUTTON_POSITIVE, mRightListener);
                }
            });
            // Becomes the current managed dialog, replacing any earlier one.
            showDialog(dialog, null);
            // Assigned after showDialog because its closeDialog() clears mNoRemindBox; stays null
            // when the box is not shown.
            mNoRemindBox = noRemind;
            return dialog;
        }

        private void bindButton(AlertDialog dialog, int which, final View.OnClickListener listener)
        {
            View button = dialog.getButton(which);
            // No button view means there is nothing to bind.
            if (button == null)
            {
                return;
            }
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Without a listener, the button only closes the current managed dialog.
                    if (listener != null)
                    {
                        listener.onClick(v);
                    } else
                    {
                        closeDialog();
                    }
                }
            });
        }
    }
}
