/*
 * Broadcast receiver whose onReceive ignores every intent; its three static fields are only
 * declared and initialised here.
 */
package com.zendavel.qsync.TOGODrive.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallDuration extends BroadcastReceiver {
	static long start_time;
	static long end_time;
	static int flagAudio=0;
	
	public CallDuration() {
		super();

	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
