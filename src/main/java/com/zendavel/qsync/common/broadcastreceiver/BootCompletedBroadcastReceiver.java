package com.zendavel.qsync.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zendavel.qsync.qsync.QsyncService;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.debugtools.DebugLog;

/**
 * Starts TransferService on any broadcast it receives, and QsyncService when photo auto upload
 * has a server. Errors are logged and swallowed, so the receiver never throws.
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
			// photo auto upload runs in QsyncService: start it again when a server is set for it
			QBW_ServerController serverController = new QBW_ServerController(context);
			if (serverController.getQsyncServer() != null || serverController.getQGenieAutoUploadServer() != null) {
				context.startService(new Intent(context, QsyncService.class));
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
	}
}
