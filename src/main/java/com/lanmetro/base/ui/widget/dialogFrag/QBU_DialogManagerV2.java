/*
 * Builds ready-made message, image, edit-box, single-choice and scrolling list dialogs, plus a
 * transparent spinner and a Handler that shows and hides it. Every dialog method except
 * showTransparentDialog and the waiting handler hands its work to runOnMain. runOnMain runs the
 * work at once on the main thread or posts it to sMainHandler. The work then resolves a window
 * through host(), which asks QBU_DialogMgr and drops the dialog when no usable activity exists.
 * Only showMultiItemDialogByHandler passes its dialog to QBU_DialogMgr.showDialog, which replaces
 * any managed dialog; the other dialogs are plain AlertDialogs shown directly.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ready-made dialogs. A dialog asked for with a context that is no activity is shown on the top
 * activity known to QBU_DialogMgr, on the main thread; the list dialogs become QBU_DialogMgr's
 * current dialog, so closeDialog() closes them. Rows of a list dialog are tagged with a
 * QBU_UtilViewHolder holding their position.
 */
public class QBU_DialogManagerV2
{
    /** Key of a list dialog row's text in its HashMap. */
    public static final String ITEM_MASTER_INFO = "item_master_info";

    /**
     * Values of Message.what understood by the handler from getWaitingDialogHandler; any other
     * value is ignored there.
     */
    public static final int MSG_SHOW_WAITING_DIALOG = 1;
    public static final int MSG_DISMISS_WAITING_DIALOG = 2;

    /**
     * One handler bound to the main looper, shared by every call, used to move dialog work from
     * other threads onto the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * On the main thread the work runs before this returns, so the dialog already exists
     * afterwards. From any other thread it is only posted, so the caller must not expect the
     * dialog to be up when this returns.
     */
    private static void runOnMain(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        } else
        {
            sMainHandler.post(runnable);
        }
    }

    /**
     * Resolves the window through QBU_DialogMgr.getHostActivity, which unwraps the context or
     * falls back to the tracked top activity. A missing or finishing activity is logged and yields
     * null, and every caller then shows nothing.
     */
    private static Activity host(Context context)
    {
        Activity activity = QBU_DialogMgr.getInstance().getHostActivity(context);
        if (activity == null || activity.isFinishing())
        {
            DebugLog.log("QBU_DialogManagerV2: no activity to show the dialog on");
            return null;
        }
        return activity;
    }

    /**
     * Maps a string resource id to its text, with 0 mapped to null. showMessageDialog2 treats a
     * null text as leaving that button out, which is how a resource id of 0 drops a button.
     */
    private static String text(Context context, int resId)
    {
        return resId != 0 ? context.getString(resId) : null;
    }

    //============================================================
    // message dialogs
    //============================================================
    public static void showMessageDialog(Activity activity, String title, String message)
    {
        // Passes no button id and no listener; the next overload maps 0 to android.R.string.ok, so
        // this shows a single OK button that only closes.
        showMessageDialog(activity, title, message, 0, null);
    }

    /**
     * One button; positiveResId 0 gives OK.
     */
    public static void showMessageDialog(Context context, String title, String message, int positiveResId, DialogInterface.OnClickListener listener)
    {
        // Cancelable, no check box and negative id 0, so there is only a positive button; for
        // example positiveResId 0 becomes android.R.string.ok.
        showMessageDialog(context, title, message, true, false, null, null, false, positiveResId != 0 ? positiveResId : android.R.string.ok, 0, listener, null);
    }

    public static void showMessageDialog(Context context, String title, String message, boolean showCheckBox, String checkBoxText,
                                         CompoundButton.OnCheckedChangeListener checkedChangeListener, int positiveResId, int negativeResId,
                                         DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        // Same as the full overload, with cancelable true and the check box starting unchecked.
        showMessageDialog(context, title, message, true, showCheckBox, checkBoxText, checkedChangeListener, false, positiveResId, negativeResId, positiveListener, negativeListener);
    }

    /**
     * A message with an optional check box under it and up to two buttons (a resource id of 0
     * leaves a button out).
     */
    public static void showMessageDialog(final Context context, final String title, final String message, final boolean cancelable,
                                         final boolean showCheckBox, final String checkBoxText, final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                         final boolean checkBoxChecked, final int positiveResId, final int negativeResId,
                                         final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener)
    {
        // Both ids are turned into text here, on the calling thread, before the work moves to the
        // main thread.
        showMessageDialog2(context, title, message, cancelable, showCheckBox, checkBoxText, checkedChangeListener, checkBoxChecked,
                text(context, positiveResId), positiveListener, text(context, negativeResId), negativeListener);
    }

    public static void showMessageDialog2(Context context, String title, String message, boolean showCheckBox, String checkBoxText,
                                          CompoundButton.OnCheckedChangeListener checkedChangeListener, String positiveText,
                                          DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener)
    {
        // Text variant with cancelable true and the check box unchecked at start.
        showMessageDialog2(context, title, message, true, showCheckBox, checkBoxText, checkedChangeListener, false, positiveText, positiveListener, negativeText, negativeListener);
    }

    /**
     * Both public paths for message dialogs end here. The whole build runs inside runOnMain, so
     * the views are created on the main thread.
     */
    private static void showMessageDialog2(final Context context, final String title, final String message, final boolean cancelable,
                                           final boolean showCheckBox, final String checkBoxText, final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                           final boolean checkBoxChecked, final String positiveText, final DialogInterface.OnClickListener positiveListener,
                                           final String negativeText, final DialogInterface.OnClickListener negativeListener)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                // The builder uses the resolved activity rather than context, because a service or
                // application context is replaced here by QBU_DialogMgr's top activity.
                Activity activity = host(context);
                if (activity == null)
                {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable);
                // The check box becomes the dialog's custom view, placed under the message. Its
                // state is reported only through checkedChangeListener; nothing reads it
                // afterwards.
                if (showCheckBox)
                {
                    CheckBox checkBox = new CheckBox(activity);
                    checkBox.setText(checkBoxText);
                    checkBox.setChecked(checkBoxChecked);
                    checkBox.setOnCheckedChangeListener(checkedChangeListener);
                    builder.setView(checkBox);
                }
                // A null text leaves the button out. With both texts null the dialog has no
                // buttons and can only be cancelled, if cancelable allows it.
                if (positiveText != null)
                {
                    builder.setPositiveButton(positiveText, positiveListener);
                }
                if (negativeText != null)
                {
                    builder.setNegativeButton(negativeText, negativeListener);
                }
                // Shown directly rather than through QBU_DialogMgr, so closeDialog() does not
                // close this dialog.
                builder.show();
            }
        });
    }

    /**
     * A message above a custom view, with one button (positiveResId).
     */
    public static void showMessageDialog(final Activity activity, final String title, final String message, final View view,
                                         final boolean cancelable, final int positiveResId, final DialogInterface.OnClickListener positiveListener)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                // Used only as a null and finishing check; the builder below uses the passed
                // activity itself.
                if (host(activity) == null)
                {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setCancelable(cancelable)
                        .setPositiveButton(positiveResId != 0 ? positiveResId : android.R.string.ok, positiveListener);
                // A null or empty message is left out, so no blank message area appears above the
                // view.
                if (message != null && !message.isEmpty())
                {
                    builder.setMessage(message);
                }
                if (view != null)
                {
                    // A view can have only one parent, and adding a view that already has one
                    // throws. Detaching it first lets the same view be shown again after an
                    // earlier dialog.
                    if (view.getParent() instanceof ViewGroup)
                    {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    builder.setView(view);
                }
                builder.show();
            }
        });
    }

    /**
     * A message with the app icon and two buttons.
     */
    public static void showMessageImageDialog(final Activity activity, final String title, final String message, final String positiveText,
                                              final DialogInterface.OnClickListener positiveListener, final String negativeText,
                                              final DialogInterface.OnClickListener negativeListener)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                if (host(activity) == null)
                {
                    return;
                }
                // The icon is the app icon resource id taken from ApplicationInfo.
                new AlertDialog.Builder(activity)
                        .setIcon(activity.getApplicationInfo().icon)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(positiveText, positiveListener)
                        .setNegativeButton(negativeText, negativeListener)
                        .show();
            }
        });
    }

    /**
     * An edit box (editText, filled with defaultText) under the message.
     */
    public static void showEditTextDialog(final Activity activity, final String title, final String message, final EditText editText,
                                          final String defaultText, final String positiveText, final String negativeText,
                                          final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                if (host(activity) == null)
                {
                    return;
                }
                // The same EditText may be passed on every call, so it is first detached from any
                // earlier dialog's layout.
                if (editText.getParent() instanceof ViewGroup)
                {
                    ((ViewGroup) editText.getParent()).removeView(editText);
                }
                // A null default keeps whatever the box already holds, so a reused EditText shows
                // its last input.
                if (defaultText != null)
                {
                    editText.setText(defaultText);
                }
                // The dialog does not hand the typed text to the listeners; they read it from the
                // editText they passed in.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setView(editText)
                        .setPositiveButton(positiveText, positiveListener)
                        .setNegativeButton(negativeText, negativeListener)
                        .show();
            }
        });
    }

    //============================================================
    // choice dialogs
    //============================================================
    /**
     * A single-choice list; a choice runs itemListener and closes the dialog.
     *
     * @param negativeText        text of the negative button, null for Cancel
     * @param showNegativeButton  whether there is a negative button
     */
    public static void showSingleChoiceDialog(final Context context, final String title, final String message, final String[] items,
                                              final int checkedItem, final String negativeText, final DialogInterface.OnClickListener itemListener,
                                              final DialogInterface.OnClickListener negativeListener, final boolean cancelable,
                                              final boolean showNegativeButton)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = host(context);
                if (activity == null)
                {
                    return;
                }
                // A message and a list cannot share an AlertDialog, so the message goes into the
                // title.
                String fullTitle = (message == null || message.isEmpty()) ? title : title + "\n" + message;
                // For example, title "Sort" with message "By date" gives a two-line title with "By
                // date" under "Sort"; a null or empty message keeps the title alone.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(fullTitle)
                        .setCancelable(cancelable)
                        .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The dialog is dismissed before the listener runs, so the
                                // listener can open another dialog without the two overlapping.
                                // The which argument is the index into items.
                                dialog.dismiss();
                                if (itemListener != null)
                                {
                                    itemListener.onClick(dialog, which);
                                }
                            }
                        });
                // A null negativeText falls back to the platform Cancel string, and a null
                // negativeListener leaves the button closing the dialog by default.
                if (showNegativeButton)
                {
                    builder.setNegativeButton(negativeText != null ? negativeText : activity.getString(android.R.string.cancel), negativeListener);
                }
                builder.show();
            }
        });
    }

    public static void showSingleChoiceDialog2(Activity activity, String title, String[] items, int checkedItem, DialogInterface.OnClickListener itemListener)
    {
        // Title only, no message, the default Cancel button, cancelable.
        showSingleChoiceDialog(activity, title, null, items, checkedItem, null, itemListener, null, true, true);
    }

    /**
     * A list of rows (text under ITEM_MASTER_INFO); a row click runs itemClickListener with the
     * row view, whose tag is its QBU_UtilViewHolder.
     */
    public static void showMultiItemDialog(Activity activity, String title, ArrayList<? extends HashMap<String, ?>> items,
                                           boolean showNegativeButton, boolean showCheckBox, String checkBoxText,
                                           View.OnClickListener negativeListener, View.OnClickListener itemClickListener)
    {
        // Each row is copied into a new HashMap<String, Object>, because the full method needs
        // that exact type while the caller's list has a wildcard value type. A null list gives a
        // dialog with no rows.
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        if (items != null)
        {
            for (HashMap<String, ?> item : items)
            {
                rows.add(new HashMap<String, Object>(item));
            }
        }
        // No description, detail or icons, and no positive button; flag 3 allows the negative
        // button, so showNegativeButton alone decides it. itemClickListener goes in as
        // positiveListener, which the full method attaches to every row.
        showMultiItemDialogByHandler(activity, title, null, null, rows, null, showNegativeButton, showCheckBox, checkBoxText, null,
                negativeListener, false, null, itemClickListener, 3);
    }

    /**
     * The list dialog in full: title, description, detail, rows (with imageIds as their icons),
     * check box, negative and positive buttons. A row click and the positive button both run
     * positiveListener (a row view carries its QBU_UtilViewHolder tag); a null listener only
     * closes. buttonVisibleFlag: bit 1 allows the negative, bit 2 the positive button.
     */
    public static void showMultiItemDialogByHandler(final Context context, final String title, final String description, final String detail,
                                                    final ArrayList<HashMap<String, Object>> items, final ArrayList<Integer> imageIds,
                                                    final boolean negativeVisible, final boolean checkBoxVisible, final String checkBoxText,
                                                    final CompoundButton.OnCheckedChangeListener checkedChangeListener,
                                                    final View.OnClickListener negativeListener, final boolean positiveVisible,
                                                    final String positiveText, final View.OnClickListener positiveListener,
                                                    final int buttonVisibleFlag)
    {
        runOnMain(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = host(context);
                if (activity == null)
                {
                    return;
                }
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                // 16 dp converted to pixels; for example, at density 2.0 this is 32 px on the
                // sides and 16 px at the top.
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                content.setPadding(padding, padding / 2, padding, 0);
                // A null or empty description or detail adds no view.
                addText(content, description);
                addText(content, detail);

                // One listener serves every row. It tells the rows apart by the clicked view's
                // QBU_UtilViewHolder tag, not by anything it captures.
                View.OnClickListener rowListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (positiveListener != null)
                        {
                            positiveListener.onClick(v);
                        } else
                        {
                            // Without a listener, a row click only closes the managed dialog.
                            QBU_DialogMgr.getInstance().closeDialog();
                        }
                    }
                };
                LayoutInflater inflater = LayoutInflater.from(activity);
                // The loop runs zero times when items is null.
                for (int i = 0; items != null && i < items.size(); i++)
                {
                    // Inflated against content without attaching, so the row gets LinearLayout
                    // layout params; addView below attaches it.
                    View row = inflater.inflate(R.layout.qbu_dialog_multi_item_row, content, false);
                    QBU_UtilViewHolder holder = new QBU_UtilViewHolder();
                    holder.position = i;
                    holder.icon = (ImageView) row.findViewById(R.id.qbu_dialog_item_icon);
                    holder.text = (TextView) row.findViewById(R.id.qbu_dialog_item_text);
                    // A row without the ITEM_MASTER_INFO key shows empty text; any other value is
                    // shown through toString().
                    Object info = items.get(i).get(ITEM_MASTER_INFO);
                    holder.text.setText(info != null ? info.toString() : "");
                    // Icons are paired with rows by index. A shorter or null imageIds list, or a
                    // null entry, hides that row's icon; for example, 3 rows with 2 ids leave row
                    // 2 without an icon.
                    if (imageIds != null && i < imageIds.size() && imageIds.get(i) != null)
                    {
                        holder.icon.setImageResource(imageIds.get(i));
                    } else
                    {
                        holder.icon.setVisibility(View.GONE);
                    }
                    // holder.position is how a listener learns which row was chosen.
                    row.setTag(holder);
                    row.setOnClickListener(rowListener);
                    content.addView(row);
                }

                // A hidden footer placed after the rows. QBU_DialogMgr keeps it so that
                // showHideMultiItemDialogListItemFootView can show or change it later.
                TextView footView = new TextView(activity);
                footView.setVisibility(View.GONE);
                content.addView(footView);

                // This box is reported only through checkedChangeListener. QBU_DialogMgr does not
                // store it, so isNoRemindChecked() stays false for this dialog.
                if (checkBoxVisible)
                {
                    CheckBox checkBox = new CheckBox(activity);
                    checkBox.setText(checkBoxText);
                    checkBox.setOnCheckedChangeListener(checkedChangeListener);
                    content.addView(checkBox);
                }

                // Everything goes into a ScrollView, so a long list scrolls inside the dialog.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(content);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setView(scrollView);
                // Both the boolean and its flag bit must allow a button; for example, flag 2 hides
                // the negative button even when negativeVisible is true.
                if (negativeVisible && (buttonVisibleFlag & 1) != 0)
                {
                    // The listener is left null here because the real click handler is set in
                    // onShow.
                    builder.setNegativeButton(android.R.string.cancel, null);
                }
                if (positiveVisible && (buttonVisibleFlag & 2) != 0)
                {
                    builder.setPositiveButton(positiveText != null ? positiveText : activity.getString(android.R.string.ok), null);
                }
                // create() rather than show(), so the show listener is attached before the window
                // appears.
                final AlertDialog dialog = builder.create();
                // The button views exist only once the dialog is shown. Replacing their click
                // listeners removes AlertDialog's automatic dismiss, so a button closes only
                // through the given listener or closeListener.
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface d)
                    {
                        View negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        if (negative != null)
                        {
                            negative.setOnClickListener(negativeListener != null ? negativeListener : closeListener);
                        }
                        View positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (positive != null)
                        {
                            positive.setOnClickListener(positiveListener != null ? positiveListener : closeListener);
                        }
                    }
                });
                // Makes this the current managed dialog, closing any previous one, and shows it.
                QBU_DialogMgr.getInstance().showDialog(dialog, footView);
            }
        });
    }

    /**
     * Shared by buttons that have no listener of their own; it closes whichever dialog
     * QBU_DialogMgr currently holds.
     */
    private static final View.OnClickListener closeListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            QBU_DialogMgr.getInstance().closeDialog();
        }
    };

    /**
     * Null or empty text adds nothing; the 8 px bottom padding is not scaled by density.
     */
    private static void addText(LinearLayout content, String text)
    {
        if (text != null && !text.isEmpty())
        {
            TextView textView = new TextView(content.getContext());
            textView.setText(text);
            textView.setPadding(0, 0, 0, 8);
            content.addView(textView);
        }
    }

    //============================================================
    // waiting dialogs
    //============================================================
    public static Dialog showTransparentDialog(Activity activity, boolean cancelableByTouchOutside, boolean cancelableByKeyBack, String message)
    {
        // Same dialog, with no key listener.
        return showTransparentDialog(activity, cancelableByTouchOutside, cancelableByKeyBack, message, null);
    }

    /**
     * A spinner (with message when not empty) on a transparent window. Call it on the main
     * thread.
     */
    public static Dialog showTransparentDialog(Activity activity, boolean cancelableByTouchOutside, boolean cancelableByKeyBack, String message,
                                               DialogInterface.OnKeyListener onKeyListener)
    {
        // Unlike the methods above, this runs on the calling thread and does not go through
        // host().
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.qbu_dialog_transparent);
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView messageView = (TextView) dialog.findViewById(R.id.qbu_dialog_transparent_message);
        messageView.setText(message);
        // A null or empty message hides the text view, leaving only the spinner.
        messageView.setVisibility(message != null && !message.isEmpty() ? View.VISIBLE : View.GONE);
        dialog.setCancelable(cancelableByKeyBack);
        dialog.setCanceledOnTouchOutside(cancelableByTouchOutside);
        // A key listener that returns true consumes the key, so it can stop the back key from
        // cancelling.
        if (onKeyListener != null)
        {
            dialog.setOnKeyListener(onKeyListener);
        }
        // On a finishing activity the dialog is built but not shown. It is still returned, so the
        // caller may get a dialog that is not showing.
        if (!activity.isFinishing())
        {
            dialog.show();
        }
        return dialog;
    }

    /**
     * A handler on the main thread: message MSG_SHOW_WAITING_DIALOG (1) shows the waiting dialog,
     * MSG_DISMISS_WAITING_DIALOG (2) closes it.
     */
    public static Handler getWaitingDialogHandler(final Activity activity, final String message, final boolean cancelable,
                                                  final DialogInterface.OnKeyListener onKeyListener)
    {
        // Each call makes a new handler with its own dialog slot, so show and dismiss messages
        // must be sent to the same handler.
        return new Handler(Looper.getMainLooper())
        {
            // The dialog this handler showed; null when none.
            private Dialog mDialog = null;

            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    if (msg.what == MSG_SHOW_WAITING_DIALOG)
                    {
                        // A repeated show message while the spinner is visible does nothing, so
                        // each handler shows at most one spinner. A spinner the user cancelled
                        // counts as not showing and is replaced.
                        if ((mDialog == null || !mDialog.isShowing()) && activity != null && !activity.isFinishing())
                        {
                            // The single cancelable flag controls both the outside-touch and the
                            // back-key cancel.
                            mDialog = showTransparentDialog(activity, cancelable, cancelable, message, onKeyListener);
                        }
                    } else if (msg.what == MSG_DISMISS_WAITING_DIALOG)
                    {
                        if (mDialog != null && mDialog.isShowing())
                        {
                            mDialog.dismiss();
                        }
                        // Cleared even when the user had already cancelled the dialog, so the next
                        // show message builds a new one.
                        mDialog = null;
                    }
                } catch (Exception e)
                {
                    // Exceptions are logged and swallowed, so a failed show or dismiss does not
                    // escape handleMessage.
                    DebugLog.log(e);
                }
            }
        };
    }
}
