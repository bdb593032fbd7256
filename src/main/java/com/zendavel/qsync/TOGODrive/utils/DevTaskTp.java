/*
 * Runs one named device command off the UI thread and hands back its result as TT. doInBackground
 * dispatches on the first argument to a Device call, turning boolean and int answers into Strings
 * and passing map answers through. onPostExecute marks the task finished and, when a callback was
 * given, posts the result as a String under the "result" key to a Handler built with that
 * callback. Unknown commands, empty branches and null parameters leave the result null.
 */
package com.zendavel.qsync.TOGODrive.utils;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class DevTaskTp  <TT> extends AsyncTask <String, Void, TT> {
	final int TASK_IDLE = 0;
	final int TASK_STARTED = 1;
	final int TASK_RUNNING = 2;
	final int TASK_FINISHED = 3;
	/**
	 * Null unless the Handler.Callback constructor was used; only then does onPostExecute post a
	 * message.
	 */
	final private Handler.Callback callback;
	int task_st = TASK_IDLE;
	/**
	 * Set only by the Class constructor and returned by getType; the other constructors leave it
	 * null.
	 */
	public Class<TT> rettype;

	public DevTaskTp() {
		super();
		this.callback = null;
	}
	public DevTaskTp(Handler.Callback callback) {
		super();
		this.callback = callback;
	}
	public DevTaskTp(Class<TT> rettype) {
		super();
		this.callback = null;
		this.rettype = rettype;
	}
	public Class<TT> getType() {
		return rettype;
	}
	
	protected void onProgressUpdate() {
		super.onProgressUpdate();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		task_st = TASK_STARTED;
	}
	
	@Override
	protected void onPostExecute(TT result) {
		super.onPostExecute(result);
		task_st = TASK_FINISHED;
		if (this.callback != null) {
			Bundle extra = new Bundle();
			// Requires TT to be String whenever a callback is set; a map result would throw
			// ClassCastException here.
			String ss = (String) result;
			extra.putString("result", ss);
			Message msg = new Message();
			msg.setData(extra);
			// onPostExecute runs on the UI thread, so this Handler binds to that thread's looper
			// and the callback runs there.
			new Handler(this.callback).sendMessage(msg);
		}

	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected TT doInBackground(String... json) {
		TT ret = null;
		String func = json[0];
		task_st = TASK_RUNNING;
		
		if (func == null) {
		} else if (func.equals("eject")) {
			String paras = json[1];
			if (paras == null) {
			} else {
				try {
					Object tmp = Device.ejectDevice(paras);
					// ejectDevice's answer is kept only if its class is exactly String; getClass
					// is called on it, so it must be non-null.
					if (tmp.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
						ret = (TT) tmp;
						
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}
		} else if (func.equals("istogobox")) {
				Boolean tmp;
				tmp = Device.isTOGOBox();
				try {
					String ss = String.valueOf(tmp);
					// String.valueOf yields a String, so the check passes and the result is "true"
					// or "false".
					if (ss.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
						ret = (TT) ss;
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
	    } else if (func.equals("rebootdevice")) {
	        Boolean tmp;
	        tmp = Device.rebootDevice();
	        try {
	            String ss = String.valueOf(tmp);
	            if (ss.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
	                ret = (TT) ss;
	            }
	        } catch (ClassCastException e) {
	            e.printStackTrace();
	        }
	    } else if (func.equals("factoryresetdevice")) {
            Boolean tmp;
            tmp = Device.factoryResetDevice();
            try {
                String ss = String.valueOf(tmp);
                if (ss.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
                    ret = (TT) ss;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
		} else if (func.equals("ischarging")) {
			Boolean tmp;
			tmp = Device.isCharging();
			try {
				String ss = String.valueOf(tmp);
				if (ss.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
					ret = (TT) ss;
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} else if (func.equals("isreadonly")) {
			String paras = json[1];
			// Without a parameter the answer defaults to false, giving "false".
			Boolean tmp = false;
			if (paras != null) {
				tmp = Device.isReadOnly(paras);
			}
			try {
				String ss = String.valueOf(tmp);
				if (ss.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
					ret = (TT) ss;
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} else if (func.equals("isdirectory")) {
			String paras = json[1];
		} else if (func.equals("createfolder")) {
			
		} else if (func.equals("getbatterystatus")) {
			int tmp = Device.getBaterryStatus();
			try {
				String ss = String.valueOf(tmp);
				if (ss.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
					ret = (TT) ss;
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} else if (func.equals("getstatus")) {
			String paras = json[1];
			// Without a parameter the status defaults to -1, giving "-1".
			int tmp = -1;
			if (paras != null) {
				tmp = Device.getStatus(paras);
			}
			try {
				String ss = String.valueOf(tmp);
				if (ss.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
					ret = (TT) ss;
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} else if (func.equals("getwlaninfo")) {
			Object tmp = Device.getWLANInfo();
			try {
				// Only an exact java.util.HashMap is passed through; an answer of any other map
				// class leaves the result null.
				if (tmp.getClass().getName().equalsIgnoreCase("java.util.HashMap") ) {
					ret = (TT) tmp;
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} else if (func.equals("getlaninfo")) {
			Object tmp = Device.getLANInfo();
			try {
				if (tmp.getClass().getName().equalsIgnoreCase("java.util.HashMap") ) {
					ret = (TT) tmp;
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		} else if (func.equals("getwaninfo")) {
			Object tmp = Device.getWANInfo();
			try {
				// This branch checks for null, so a null WAN answer yields a null result instead
				// of an exception.
				if (tmp != null) {
					if (tmp.getClass().getName().equalsIgnoreCase("java.util.HashMap") ) {
						ret = (TT) tmp;
					}
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}else if(func.equals("getinternetconnectioninfo")){
		    Object tmp = Device.getInternetConnectionInfo();
		    try{
		        if (tmp.getClass().getName().equalsIgnoreCase("java.util.HashMap") ) {
		            ret = (TT) tmp;
		        }
		    } catch (ClassCastException e) {
                e.printStackTrace();
            }
		} else if (func.equals("getsubfiles")) {

		}else if (func.equals("getfirmwareversion")){
		      Object tmp = Device.getFirmwareVersion();
	            try {
	                if (tmp.getClass().getName().equalsIgnoreCase("java.lang.String") ) {
	                    ret = (TT) tmp;
	                }
	            } catch (ClassCastException e) {
	                e.printStackTrace();
	            }
		}else if(func.equals("isSdAvailable")||func.equals("isUsbAvailable")){

		}else if(func.equals("getFreeSpace")){
		    String path = json[1];
            // These later branches convert or cast without a type check; String.valueOf turns the
            // Device answer into its text form, e.g. 1024 becomes "1024".
            ret = (TT) String.valueOf(Device.getFreeSpace(path));
		}else if(func.equals("setAdminPassword")){
		    String password = json[1];
		    ret = (TT) String.valueOf(Device.setAdminPassword(password));
		}else if(func.equals("checkFirmwareVersion")){
            Object tmp = Device.checkFirmwareVersion();
            // The checkFirmwareVersion answer is cast as it is, so its type must match the TT the
            // caller expects.
            ret = (TT) tmp;
        }else if(func.equals("upgradeFirmware")){
            String version = json[1];
            ret =  (TT)String.valueOf(Device.upgradeFirmware(version));
        }
		return ret;
	}
}
