/*
 * Gates console and Android log output on Utilities.debugMode: each method prints to standard
 * output or logs at its matching Log level only while that flag is true, and drops the message
 * otherwise.
 */
package com.zendavel.qsync.TOGODrive.utils;

import android.util.Log;

public class DebugMode {

	public static void System_out_print(String out) {		
		if (Utilities.debugMode) {
			System.out.println(out);
		}
	}
	
	public static void Log_i_print(String TAG, String out) {		
		if (Utilities.debugMode) {
			Log.i(TAG,out);
		}
	}
	
	public static void Log_d_print(String TAG, String out) {		
		if (Utilities.debugMode) {
			Log.d(TAG,out);
		}
	}
	
	public static void Log_e_print(String TAG, String out) {		
		if (Utilities.debugMode) {
			Log.e(TAG,out);
		}
	}
	
	public static void Log_w_print(String TAG, String out) {		
		if (Utilities.debugMode) {
			Log.w(TAG,out);
		}
	}
}
