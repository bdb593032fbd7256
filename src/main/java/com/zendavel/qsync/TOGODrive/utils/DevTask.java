/*
 * Runs a device command off the UI thread and records progress in task_st (started, running,
 * finished). doInBackground needs at least two arguments, a command name and a parameter. Only
 * "eject" with a non-null parameter calls Device.ejectDevice; anything else yields "busy".
 * onPostExecute stores the result in return_str.
 */
package com.zendavel.qsync.TOGODrive.utils;

import android.os.AsyncTask;

public class DevTask extends AsyncTask <String, Void, String> {
	
	final int TASK_IDLE = 0;
	final int TASK_STARTED = 1;
	final int TASK_RUNNING = 2;
	final int TASK_FINISHED = 3;
	
	String return_str = "busy";
	int task_st = TASK_IDLE;
	
	protected void onProgressUpdate() {
		super.onProgressUpdate();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		task_st = TASK_STARTED;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		task_st = TASK_FINISHED;
		return_str = result;
	}
	
	@Override
	protected String doInBackground(String... json) {
		String ret = "busy";
		String func = json[0];
		String paras = json[1];
		task_st = TASK_RUNNING;
		
		if (func == null) {
			// result stays "busy"
		} else if (func.equals("eject")) {
			if (paras == null) {
				// result stays "busy"
			} else {
				ret = Device.ejectDevice(paras);
			}
		}
		return ret;
	}
}
