/*
 * Shared battery receiver that tracks whether the device is charging over USB or AC and tells
 * registered listeners when that changes. getInstance keeps the first context it is given;
 * startMonitor adds a keyed listener and registers for battery broadcasts on first use, while
 * stopMonitor removes one and unregisters once none remain. onReceive compares the plug type with
 * the last values seen and notifies only on a change.
 */
package com.zendavel.qsync.common.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.HashMap;
import java.util.Iterator;

public final class BatteryMonitorReceiver extends BroadcastReceiver{
	private static BatteryMonitorReceiver sInstance;

  	public interface IPowerConnection{
  		public void onPowerChanged(boolean usbStatus,boolean acStatus);
  	}
  	
	private Context mContext = null;
	private boolean isRegister = false;
	private IntentFilter mIFilter = null;
	private boolean mUsbCharge = false;
	private boolean mACCharge = false;
	/**
	 * Listeners are keyed by the caller's class name; starting again with the same key replaces
	 * the earlier listener.
	 */
	private HashMap<String,IPowerConnection> mHashMap = new HashMap<String,IPowerConnection>();
	
	private BatteryMonitorReceiver(Context context){
		mContext = context;
	}
	
	public static BatteryMonitorReceiver getInstance(Context context){
		if(sInstance == null)
			sInstance = new BatteryMonitorReceiver(context);
		return sInstance;
	}
	
	public void startMonitor(String className,IPowerConnection listener){
		if(mHashMap != null)
			mHashMap.put(className, listener);
		setRegister();
	}
	
	public void stopMonitor(String className){
		if(mHashMap != null)
			mHashMap.remove(className);
		if(mHashMap.size() == 0)
			stopReceiver();
	}
	
	private void setRegister(){
		// The isRegister flag keeps repeated startMonitor calls from registering the receiver
		// twice.
		if(!isRegister){
			mIFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			mContext.registerReceiver(this, mIFilter);
			isRegister = true;
		}
	}
	
	public void stopReceiver(){
		if(mContext != null && isRegister) {
			mContext.unregisterReceiver(this);
			isRegister = false;
		}
	}
    @Override
    public void onReceive(Context context, Intent intent) {
    	// EXTRA_PLUGGED defaults to -1 when absent, which makes both flags false.
    	boolean usbStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB;
    	boolean acCharge = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC;
    	// Both stored flags start false, so a first broadcast while unplugged notifies nobody;
    	// plugging into USB gives true and false, notifies each listener once, then the new values
    	// are stored.
    	if(mUsbCharge != usbStatus || mACCharge != acCharge){
    		Iterator<String> keys = mHashMap.keySet().iterator();
    		while(keys.hasNext()){
    			String str = keys.next();
    			
    			mHashMap.get(str).onPowerChanged(usbStatus, acCharge);
    		}
    		mUsbCharge = usbStatus;
    		mACCharge = acCharge;
    	}
    }
}
