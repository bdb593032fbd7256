/*
 * Shows and hides one waiting dialog shared across the app, driven by messages sent to a Handler.
 * getWaitingDialogHandler must be called on the main thread: the Handler binds to the calling
 * thread's Looper, and handleMessage ignores every message when that Looper is not the main one. A
 * WAITING_DIALOG_SHOW message builds the dialog through showTransparentDialog. A
 * WAITING_DIALOG_DISMISS message closes it. Both act on the static mWaitingDialog, so every
 * returned handler controls the same dialog.
 */
package com.lanmetro.customerportallibrary.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lanmetro.customerportallibrary.R;
import com.lanmetro.debugtools.DebugLog;

public class QCP_DialogManager
{
	public static final int WAITING_DIALOG_SHOW = 1;
	public static final int WAITING_DIALOG_DISMISS = 2;

	/**
	 * Null until a show message succeeds, and reset to null by every dismiss message. A show
	 * message that arrives while this dialog is visible and its activity is still alive leaves it
	 * unchanged.
	 */
	private static Dialog mWaitingDialog;

	/**
	 * Returns null for a null activity. A null message is shown as empty text, and onKeyListener
	 * is forwarded to the dialog's back-key handling.
	 */
	public static Handler getWaitingDialogHandler(final Activity activity, @Nullable final String message, final boolean dialogCanceledOnTouchOutside, @Nullable final DialogInterface.OnKeyListener onKeyListener)
	{
		if(activity==null)
			return null;

		// The no-argument Handler constructor attaches to the Looper of the thread calling
		// getWaitingDialogHandler.
		return new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{

				if(Looper.myLooper() == Looper.getMainLooper())
				{
					switch (msg.what)
					{
						case WAITING_DIALOG_SHOW:
							try
							{
								if(activity != null && !activity.isFinishing())
								{
									// A new dialog is built only when none exists, the old one is
									// hidden, or its activity is gone. For example, a visible
									// dialog left over from a finished activity is replaced rather
									// than blocking the new one.
									if(mWaitingDialog == null || !mWaitingDialog.isShowing() || isOwnerGone(mWaitingDialog))
									{
										String show_message = (message == null ? "" : message);
										mWaitingDialog = showTransparentDialog(activity, dialogCanceledOnTouchOutside, true, show_message, onKeyListener);
										if(mWaitingDialog != null)
										{
											// Sets the platform cancel-on-outside-touch flag, in
											// addition to the own-touch flag that
											// showTransparentDialog sets on QCP_TransparentDialog.
											mWaitingDialog.setCanceledOnTouchOutside(dialogCanceledOnTouchOutside);
											mWaitingDialog.show();
										}
									}
								}

							}
							catch(Exception e)
							{
								DebugLog.log(e);
							}
							break;
						case WAITING_DIALOG_DISMISS:
							try
							{
								if(mWaitingDialog != null && mWaitingDialog.isShowing())
								{
									// Dismisses only while the handler's activity is still
									// running.
									if(activity != null && !activity.isFinishing())
										mWaitingDialog.dismiss();
								}
							} catch (Exception e)
							{
								DebugLog.log(e);
							}

							// Cleared even when dismiss was skipped or threw, so the next show
							// message always builds a fresh dialog.
							mWaitingDialog = null;
							break;
						default:
							break;
					}
				}
			}
		};

	}

	/**
	 * Returns null when called off the main thread. Otherwise the dialog is returned even if a
	 * setup step threw, in which case the exception is only logged.
	 */
	public static Dialog showTransparentDialog(Context context, final boolean canceledOnTouchOutside, final boolean cancelableByKeyBack, String message, @Nullable final DialogInterface.OnKeyListener onKeyListener)
	{
		if(Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			DebugLog.log("Dialog should run on UI thread");
			return null;
		}

		Dialog progressDialog = new QCP_TransparentDialog(context, R.style.Theme_AppCompat_NoActionBar);

		try
		{
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					// Back cancels the dialog only when cancelableByKeyBack is true, then notifies
					// the caller's listener. Returning false leaves the key event unconsumed.
					if(cancelableByKeyBack && keyCode == KeyEvent.KEYCODE_BACK)
					{
						dialog.cancel();
						if(onKeyListener != null)
							onKeyListener.onKey(dialog, keyCode, event);
					}

					return false;
				}


			});

			progressDialog.setCancelable(cancelableByKeyBack);

			// load_wording belongs to the layout that the QCP_TransparentDialog constructor sets
			// as its content view.
			TextView txtLoadWording = (TextView) progressDialog.findViewById(R.id.load_wording);
			txtLoadWording.setText(message);
			progressDialog.show();

			((QCP_TransparentDialog)progressDialog).setDialogCanceledOnTouchOutside(canceledOnTouchOutside);
		}
		catch(Exception e)
		{
			DebugLog.log(e);
		}

		return progressDialog;
	}

	/**
	 * Unwraps the ContextWrapper chain until it reaches an Activity; for example, a theme wrapper
	 * around the activity is peeled away. A chain that ends without an Activity counts as not
	 * gone.
	 */
	private static boolean isOwnerGone(Dialog dialog)
	{
		Context context = dialog.getContext();
		while(context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
	}


}
