package com.zendavel.qsync.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.debugtools.DebugLog;

/**
 * Starts TransferService on any broadcast it receives. Errors are logged and swallowed, so the
 * receiver never throws.
 */
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
	private static long mRestartInterval = 30 * 1000;
	private static final int BOOT_ON_DELAY = 120;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DebugLog.log("Boot complete, Starting TransferService..., action:" + intent.getAction());
			Intent service = new Intent(context, TransferService.class);
			context.startService(service);
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
}
