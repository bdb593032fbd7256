/*
 * Collects static helpers and shared mutable settings: host name, port and credentials, which
 * setBaseURI turns into baseURI and HostWebURL, plus cache and thumbnail path strings and flags
 * read by background copy work. Typed text is screened by InputFilter instances, and by validators
 * that return an empty string on success or a localized error message from resources otherwise.
 * File helpers sort names by extension, format sizes and durations, URL-encode paths, copy asset
 * trees and streams, and resize, rotate or recompress bitmaps. Network helpers convert between
 * CIDR prefixes and dotted netmasks, read the current Wi-Fi SSID and BSSID, and compare firmware
 * version strings. All state lives in public static fields shared by every caller in the process.
 */
package com.zendavel.qsync.TOGODrive.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.elements.DataFile;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.jsoup.helper.StringUtil;

/**
 * Every member is static, so callers use these helpers through the class name without creating an
 * instance.
 */
public class Utilities extends Activity{
	
	/**
	 * Read by Log below; no other helper in this class reads it.
	 */
	public static boolean debugMode = true;
	
	public static final String BROADCAST_AUTO_BACKUP = "com.zendavel.qsync.TOGODrive.autobackup";
	public static final String BROADCAST_LOW_MEMORY = "com.zendavel.qsync.TOGODrive.lowmemory";
	public static final String BROADCAST_ACTIONBAR = "com.zendavel.qsync.TOGODrive.actionbar";
	
	public static String HostName = "192.168.60.1";
	public static String HostPort = "8081";
	
	/**
	 * Built once when the class loads, from the initial HostName and HostPort. Later changes to
	 * those fields only show up here after setBaseURI rebuilds it.
	 */
	public static String HostWebURL = "http://" + HostName + ":" + HostPort;

	/**
	 * Null until setBaseURI runs. It then holds the host URL with Username and Password embedded
	 * as the user-info part.
	 */
	public static String baseURI = null;
	public static String Username = "admin";
	public static String Password = "admin";
	public static String DeviceName = Build.MODEL;
	
	public static boolean stopThreadFlag = false;	//Stop copying asset files while the value is 'true'.
	public static boolean stopThreadBackupFlag = false;
	
	public static String SDDIR = "";
	public static String TOGODrive_CACHE_NAME = "/TOGODrive_cache";
	public static String TOGODrive_HELP_NAME = "/TOGODrive_help";
	
	public static String TOGODrive_THUMBNAILS_NAME = "/TOGODriveThumbnails";
	public static String TOGODrive_CACHE = "";
	public static String TOGODrive_HELP = "";
	public static String TOGODrive_THUMBNAILS = "";
	
	public static String CARD_BASE  = "/SD";
	public static String USB_BASE  = "/USB";
	
	/**
	 * Divisor used by folderSizebyMB to turn a byte count into whole megabytes.
	 */
	public static long MEGABYTE= 1024*1024L;
	public static int THUMBNAIL_SIZE = 60;
	/**
	 * Threshold in bytes for checkFreeMemory.
	 */
	public static long LIMIT_MEMORY_IN_BYTE = 2048L;
	
	/**
	 * Entries are lowercase and the checkContains methods compare case-sensitively, so an
	 * extension must be lowercased before lookup; getExtension does that.
	 */
	public static String[] imageExt = { "gif", "jpg", "png", "bmp", "webp", "jpeg" };
	public static String[] musicExt = { "mp3", "aac", "wav", "m4a" };
	public static String[] videoExt = { "mp4", "3gp", "mov", "avi", "mkv", "rm", "rmvb", "ts",
		"m2ts", "wmv", "asf", "h264", "xvid", "divx", "mpg", "mpeg" ,"mts"};
	public static String[] suportExt = { "txt", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf", "xml", "apk", "zip", "html", "key", "numbers", "pages", "rtf" };
	public static String videoDefaultExt = ".mp4.3gp";
	
	/**
	 * Rejects the whole insertion when the inserted text has any character outside printable
	 * ASCII, by returning an empty replacement. Otherwise it returns null, which keeps the text
	 * unchanged. Deletions, where end equals start, are always accepted.
	 */
	public static InputFilter alphabetFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if(end > start){

				for (int i = start; i < end; i++) {
					if (!isASCII(source.toString())) {
						return "";
					}
				}
				return null;
			}
			return null;
		}
	};

	/**
	 * Accepts an edit only when the field's text after the edit parses to an integer from 1 to
	 * 255. The would-be text is rebuilt from dest before dstart, the inserted range and dest after
	 * dend. Typing '5' after '2' gives '25' and is kept, while typing '6' after '25' gives '256'
	 * and is dropped. Deletions, where end equals start, are not checked.
	 */
	public static InputFilter filter1_255 = new InputFilter() {  
        @Override  
        public CharSequence filter(CharSequence source, int start, int end,  
                Spanned dest, int dstart, int dend) {  
        	
           	 if(end > start){                
                  String destTxt = dest.toString();                    
                  String resultingTxt = destTxt.substring(0, dstart)+  
                        source.subSequence(start, end)+destTxt.substring(dend);  
                
                  try {
               				Integer resultingValue = Integer.parseInt(resultingTxt.toString());      
               				if (resultingValue <= 255 && resultingValue >= 1) {                    
               					return null;                
               				}      
               				return "";
                  }catch(Exception e){      
                	  return "";        }                    
             }
            
		return null;      
        }  
	};
	
	/**
	 * Same scheme as filter1_255 with an upper bound of 254, so '254' is kept and '255' is
	 * dropped.
	 */
	public static InputFilter filter2_254 = new InputFilter() {  
        @Override  
        public CharSequence filter(CharSequence source, int start, int end,  
                Spanned dest, int dstart, int dend) {  
        	
           	 if(end > start){                
                  String destTxt = dest.toString();                    
                  String resultingTxt = destTxt.substring(0, dstart)+  
                        source.subSequence(start, end)+destTxt.substring(dend);  
                
                  try {
               				Integer resultingValue = Integer.parseInt(resultingTxt.toString());      
               				if (resultingValue <= 254 && resultingValue >= 1) {                    
               					return null;                
               				}      
               				return "";
                  }catch(Exception e){      
                	  return "";        }                    
             }
            
		return null;      
        }  
	};
	
	/**
	 * Lets a dotted IPv4 address be typed piece by piece. The would-be text must match one to four
	 * groups of one to three digits, with a dot before each group after the first. A trailing dot
	 * is allowed, so '12.' can be typed before the next group.
	 */
	public static InputFilter ipFilter = new InputFilter() {
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (end > start) {
				String destTxt = dest.toString();
				String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
				if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
					return "";
				} else {
					// split drops the trailing empty group, so '12.34.' checks only 12 and 34. Any
					// group above 255, such as the 300 in '12.300', rejects the edit.
					String[] splits = resultingTxt.split("\\.");
					for (int i = 0; i < splits.length; i++) {
						if (Integer.valueOf(splits[i]) > 255) {
							return "";
						}
					}
				}
			}
			
			return null;
		}
	};
	
	/**
	 * Runtime.freeMemory reports free bytes inside the heap the VM has already reserved, not
	 * device memory. The result is true only when that exceeds LIMIT_MEMORY_IN_BYTE.
	 */
	public static boolean checkFreeMemory(){
		
		long freeMemory = Runtime.getRuntime().freeMemory();
		
		return freeMemory > LIMIT_MEMORY_IN_BYTE;
	}

	/**
	 * Strips every dot and surrounding spaces first, so '.mp3' and 'mp3' both match. The
	 * comparison is case-sensitive, so 'MP3' does not.
	 */
	public static boolean checkContainsMusic(String ext) {
		ext = ext.replace(".", "").trim();
		for (String musicExt_buf : Utilities.musicExt) {
			if (musicExt_buf.trim().equals(ext)) {
				return true;
			}
		}
		return false;
	}
	
	// Logging is disabled; this method intentionally does nothing.
	@SuppressWarnings("static-access")
	public static void Log(String tag, String message)
	{
		if (debugMode)
			
		;
	}
	
	/**
	 * Same matching as checkContainsMusic, against videoExt.
	 */
	public static boolean checkContainsVideo(String ext) {
		ext = ext.replace(".", "").trim();
		for (String videoExt_buf : Utilities.videoExt) {
			if (videoExt_buf.trim().equals(ext)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same matching as checkContainsMusic, against imageExt.
	 */
	public static boolean checkContainsImage(String ext) {
		ext = ext.replace(".", "").trim();
		for (String imageExt_buf : Utilities.imageExt) {
			if (imageExt_buf.trim().equals(ext)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Same matching as checkContainsMusic, against suportExt.
	 */
	public static boolean checkContainsSupport(String ext) {
		ext = ext.replace(".", "").trim();
		for (String suportExt : Utilities.suportExt) {
			if (suportExt.trim().equals(ext)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * URLDecoder turns '+' into a space and %XX sequences into UTF-8 characters. If the charset
	 * were rejected, the input would be returned unchanged.
	 */
	public static String decodeString(String inputString){
		try {
			inputString = URLDecoder.decode(inputString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return inputString;
	}
	
	/**
	 * URLEncoder encodes form data, so its output is adjusted for a URL path. Spaces become %20
	 * instead of '+', the separators '/', ':' and '@' are put back, and '*', which URLEncoder
	 * leaves as is, is escaped. For example 'my dir/a*b.txt' becomes 'my%20dir/a%2Ab.txt'.
	 */
	public static String encodePath(String filePath) {
		try{
			filePath=URLEncoder.encode(filePath,"UTF-8");
			filePath=filePath.replace("+","%20");
			filePath=filePath.replace("%2F", "/");
			filePath=filePath.replace("%3A", ":");
			filePath=filePath.replace("%40", "@");
			filePath=filePath.replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
		}
		
		
		return filePath;
	}
	
	/**
	 * Same as encodePath but also restores '(' and ')', so 'a (1).jpg' becomes 'a%20(1).jpg'. On
	 * an encoding error the original string is returned.
	 */
	public static String encode(String inputString){
		String re = inputString;
		try{
			re = URLEncoder.encode(inputString, "UTF-8");
			re = re.replace("+", "%20");
			re = re.replace("%2F", "/");
			re = re.replace("%3A", ":");
			re = re.replace("%40", "@");
			re = re.replace("#", "%23");
			re = re.replace("%28", "(");
			re = re.replace("%29", ")");
			re = re.replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
		}
		return re;
	}
	
	public static void setBaseURI(){	
		
			if (HostPort != null) {
				baseURI = "http://" + Username + ":"
						+ Password + "@"
						+ Utilities.HostName + ":"
						+ Utilities.HostPort;
				HostWebURL = "http://" + Utilities.HostName + ":"+ Utilities.HostPort;
			} else {
				baseURI = "http://" + Username + ":"
						+ Password + "@"
						+ Utilities.HostName;
				HostWebURL = "http://" + Utilities.HostName;
			}
	}
	
	/**
	 * Uses the extension taken from the file's URI and MimeTypeMap's table. MimeTypeMap returns
	 * null for an extension it does not know, and that null is passed back.
	 */
	public static String getContentType(File file){
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
	
	/**
	 * Network URLs go through MimeTypeMap, which ignores query and fragment parts. Other paths
	 * take whatever follows the last dot, so 'a/b.tar.gz' gives 'gz', while 'README' has no dot
	 * and is returned whole. Only the network branch lowercases.
	 */
	public static String getFileExtension(String filePath)
    {
        if (URLUtil.isNetworkUrl(filePath)) 
        	return MimeTypeMap.getFileExtensionFromUrl(filePath.toLowerCase());
        else 
        {
        	String[] splitarray = filePath.split("\\.");
        	// split drops trailing empty strings, so a string made only of dots yields an empty
        	// array and this branch returns an empty string.
        	if (splitarray.length < 1)
        		return "";
        	else
        		return splitarray[splitarray.length-1];
        }

    }
	
	/**
	 * Picks the unit from the base-1024 logarithm of the size and formats with at most one
	 * decimal. For 1536 bytes, log10(1536)/log10(1024) is about 1.06, truncated to 1, so the value
	 * is 1536/1024 = 1.5 and the result is '1.5 KB'. Zero or negative sizes give '0' with no unit.
	 */
	public static String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}	
	
	/**
	 * Same scheme starting one unit up: 2048 gives one digit group and '2 MB', while 500 stays at
	 * zero groups and gives '500 KB'.
	 */
	public static String readableFileSizeFromKB(long kB) {
	    if(kB <= 0) return "0";
	    final String[] units = new String[] { "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(kB)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(kB/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Walks the tree recursively, adding each file's length and each subfolder's total. Any
	 * exception is caught and printed, including listFiles returning null for a path that is not a
	 * readable folder. The sum gathered so far is then returned.
	 */
	public static long folderSizebyByte(File dir) { 
		long size = 0;
		try{
		    for (File file : dir.listFiles()) { 
		        if (file.isFile()) { 
		            size += file.length(); 
		        } 
		        else
		            size += folderSizebyByte(file); 
		    } 
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return size; 
	} 
	
	/**
	 * Integer division truncates, so 1.9 MB worth of bytes reports 1.
	 */
	public static long folderSizebyMB(File dir)
	{
		return folderSizebyByte(dir)/Utilities.MEGABYTE;
	}
	/**
	 * Returns an empty string when the WEP key is acceptable, and a localized error message
	 * otherwise. Length picks the key format: 5 or 13 characters are checked as a text key, and 10
	 * or 26 as hexadecimal. Any other length, including 0, gets the length message.
	 */
	public static String valid_wl_sec_wep_key(String wep_key,Context cont){
		
		int keylen = wep_key.length();
		switch (keylen) {
		case 0: 
			return cont.getString(R.string.wep_only_allows_passwords_that_are_either_5_or_13_characters_long);
		case 5:
		case 13:
			// Each pass re-checks the first and last characters for spaces, then tests character i
			// against the allowed class. The first failure ends the check with its message.
			for (int i = 0; i < wep_key.length(); i++) {
				if (wep_key.charAt(0) == ' ' || wep_key.charAt(wep_key.length() - 1) == ' ') {
					return cont.getString(R.string.the_first_and_final_characters_must_not_be_spaces);
				}
				Pattern pattern = Pattern.compile("[^a-zA-Z0-9-_() ]");
				Matcher matcher = pattern.matcher(String.valueOf(wep_key.charAt(i)));
				boolean b = matcher.find();
				if (b == true) {
					return cont.getString(R.string.ssid_allowed_characters);
				}
			}
			if(!isASCII(wep_key))
				return cont.getString(R.string.key_has_illegal_code);

			break;
		case 10:
		case 26:
			if(!isXDigit(wep_key))
				return cont.getString(R.string.key_has_illegal_hex);
			break;
		default:
			return cont.getString(R.string.wep_only_allows_passwords_that_are_either_5_or_13_characters_long);
		}
		return "";
	}
	
	/**
	 * True when every character is printable ASCII, from space (32) to '~' (126). An empty string
	 * is true, and a tab or any non-ASCII letter makes it false.
	 */
	public static boolean isASCII(String str){
		for(int i = 0; i < str.length(); ++i){
			char ch = str.charAt(i);
			if(!(ch >= ' ' && ch <= 126))
				return false;
		}
		return true;		
	}
	
	/**
	 * True when every character is a hex digit in either case; an empty string is true.
	 */
	public static boolean isXDigit(String str){
		for(int i = 0; i < str.length(); ++i){
			char ch = str.charAt(i);
			if(!((ch >= '0' && ch <= '9') ||(ch >= 'a' && ch <= 'f') ||(ch >= 'A' && ch <= 'F')))
				return false;
		}
		return true;		
	}
	
	/**
	 * Returns an empty string for an acceptable WPA/WPA2 passphrase: 8 to 63 characters, no
	 * leading or trailing space, and only characters the class below allows. Otherwise it returns
	 * the message for the first rule that fails.
	 */
	public static String valid_wl_sec_wpa_psk_key(String wpa_psk_key,Context cont){
		if (wpa_psk_key.length() < 8 || wpa_psk_key.length() > 63) {
			return cont.getString(R.string.wpa_wpa2_passwords_must_be_8_to_63_characters_long);
		}		
		for (int i = 0; i < wpa_psk_key.length(); i++) {			
			if(wpa_psk_key.charAt(0) == ' ' || wpa_psk_key.charAt(wpa_psk_key.length() - 1) == ' '){
				return cont.getString(R.string.the_first_and_final_characters_must_not_be_spaces);
			}			
			Pattern pattern = Pattern.compile("[^a-zA-Z0-9-_() ]");
			Matcher matcher = pattern.matcher(String.valueOf(wpa_psk_key.charAt(i)));
			boolean b = matcher.find();
			if (b == true) {
				return cont.getString(R.string.ssid_allowed_characters);
			}
		}
		if(!isASCII(wpa_psk_key))
			return cont.getString(R.string.key_has_illegal_code);			
		return "";
	}
	/**
	 * False when the name contains a slash, backslash, question mark, angle bracket, colon,
	 * asterisk, vertical bar or double quote. True otherwise, so an empty name passes.
	 */
	public static boolean checkValidName(String folder_name){
		if (folder_name.contains("/") || folder_name.contains("?") || folder_name.contains("<") || folder_name.contains(">") 
				|| folder_name.contains("\\") || folder_name.contains(":") || folder_name.contains("*") || folder_name.contains("|")|| folder_name.contains("\"")) {
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Both entries must be 1 to 30 characters long, equal to each other, and free of characters
	 * outside the allowed class; an empty string means the pair is accepted. A length failure
	 * returns the allowed-characters message rather than a separate length message.
	 */
	public static String isAdminPasswordVaild(String password1,String password2,Context cont){
		
		if(password1 == null || password1.length()==0 || password1.length()>=31 
				|| password2 == null || password2.length()==0 || password2.length()>=31){
			return cont.getString(R.string.ssid_allowed_characters);
		}
		if(!password1.equals(password2)){
			return cont.getString(R.string.the_pw_not_match);
		}
		List <String> list = Arrays.asList(password1,password2);
		for(int i = 0;i < list.size();i++){
			Pattern pattern = Pattern.compile("[^a-zA-Z0-9-_() ]");
			Matcher matcher = pattern.matcher(list.get(i));
			boolean b = matcher.find();
			if (b == true) {
				return cont.getString(R.string.ssid_allowed_characters);
			}
		}
		
		return "";
	}
	/**
	 * Accepts names of 1 to 31 characters that do not begin or end with a space and contain only
	 * ASCII letters, digits, space, '-', '_', '(' and ')'. A leading or trailing space returns the
	 * same message as a bad length. Any other bad character returns the allowed-characters
	 * message, and success returns an empty string.
	 */
	public static String checkSSIDValid(Context context,String ssidName){
		
		if(ssidName == null || ssidName.length()==0 || ssidName.length()>31)
			return context.getString(R.string.the_ssid_name_must_be_no_longer_than_31_characters);
			
			for(int i = 0; i < ssidName.length(); i++){
			if( ssidName.charAt(0) == ' ' ||  ssidName.charAt(ssidName.length() - 1) == ' ')
				return context.getString(R.string.the_ssid_name_must_be_no_longer_than_31_characters);
			
			if( (ssidName.charAt(i) < '0' || ssidName.charAt(i) > '9') &&
					(ssidName.charAt(i) < 'A' || ssidName.charAt(i) > 'Z') &&
					(ssidName.charAt(i) < 'a' || ssidName.charAt(i) > 'z') &&
							(ssidName.charAt(i)!= ' ' && ssidName.charAt(i)!= '-' && ssidName.charAt(i)!= '_' 
							&& ssidName.charAt(i)!= '(' && ssidName.charAt(i)!= ')'))
				return context.getString(R.string.ssid_allowed_characters);
			}
			return "";

		
	}
	
	/**
	 * A blank string is accepted as valid. Otherwise the text must split into exactly four
	 * dot-separated numbers, each from 0 to 254. A value of 255 or a non-numeric part returns
	 * false.
	 */
	public static boolean checkValidIp(String ip)
	{
		String regex = "\\.";
		String[] ipstrings = ip.split(regex);
		
		if(ip.trim().equals(""))	return true;
		
		if (ipstrings.length != 4)
			return false;
		
		for (int i = 0; i < ipstrings.length; i++) {
			int tempint;
			try {
			tempint = Integer.valueOf(ipstrings[i]);
			if (tempint >= 255 || tempint < 0)
				return false;
			} catch (Exception e) {
				return false;
				}
	    }
	    return true;
	}
	
	/**
	 * True for the large and extra-large screen size classes, whose values under
	 * SCREENLAYOUT_SIZE_MASK sort above small and normal.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * 
	 * @param assetManager
	 * @param basePath destination folder
	 * @param name child folder
	 */
    @Deprecated
	public static void copyFolderFromAssets(AssetManager assetManager, String basePath, String name) {

		// Creates basePath/name, including missing parents, before copying, because the recursive
		// copy below only creates the subfolders it meets.
		File folder = new File(basePath + "/" + name);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		copyFilesFromAssets(assetManager, basePath, name);
	}

	/**
	 * Mirrors the asset folder 'name' into basePath/name. An asset entry that itself lists
	 * children is treated as a folder, created, and copied recursively. Entries with no children
	 * are opened and copied as files; an empty asset folder also lists no children, so it takes
	 * the file branch. stopThreadFlag is checked once at the start of each folder, so setting it
	 * stops the copy at the next folder, not in the middle of one.
	 */
	private static void copyFilesFromAssets(AssetManager assetManager,
			String basePath, String name) {

		if (stopThreadFlag)
			return;

		String[] files = null;

		try {
			files = assetManager.list(name);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		for (String filename : files) {

			String[] paths = null;

			try {
				paths = assetManager.list(name + "/" + filename);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (paths != null && paths.length > 0) {

				File directory = new File(basePath + "/" + name + "/"
						+ filename);
				directory.mkdir();

				// recursive
				copyFilesFromAssets(assetManager, basePath, name + "/"
						+ filename);
			} else {

				// A failure on one file is swallowed, so the remaining entries are still copied.
				try {

					InputStream in = assetManager.open(name + "/" + filename);

					OutputStream out = new FileOutputStream(basePath + "/"
							+ name + "/" + filename);
					copyFile(in, out);
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;

				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Neither stream is closed or flushed here, so
	 * the caller owns both.
	 */
	public static void copyFile(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static String convertCIDRToNetmask(int cidr_prefix)
	{
		if(cidr_prefix > 32 || cidr_prefix < 0)
			return "";
		
		byte[] netmask = new byte[4];
		int shift_count = 32 - cidr_prefix;
		// The long literal matters here: shifting an int by 32 shifts by 0 in Java, so prefix 0
		// would come out as all ones.
		int ipaddress = (int) (0xffffffffL << shift_count);
		netmask[0] = (byte) (ipaddress >>> 24);  
		netmask[1] = (byte) ((ipaddress >> 16) & 0xff);    
		netmask[2] = (byte) ((ipaddress >> 8) & 0xff);    
		netmask[3] = (byte) (ipaddress & 0xff);
		InetAddress netAddress;
		try {
			netAddress = InetAddress.getByAddress(netmask);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return "";
		}
		return netAddress.getHostAddress();
	}
	public static int convertNetmaskToCIDR(String net_mask)
	{
		int length_ip_part = 4;
		int value = 0;
		String[] ipstrings = net_mask.split("\\.");
		if (ipstrings.length != length_ip_part)
			return -1;
		
		boolean zero_flag = false;
		int cidr_value = 0;
		
		for(int i = length_ip_part;i > 0;i--)
		{	
			try {
				value = Integer.parseInt(ipstrings[i-1].trim());
			} catch (Exception e) {
				return -1;
			}
			
			// toBinaryString drops leading zeros, so the value is padded to eight digits. 192 gives
			// "11000000" and counts 2 bits, and 0 gives "00000000" and counts none.
			String value_str = String.format("%8s", Integer.toBinaryString(value)).replace(' ', '0');
			char value_char[] = value_str.toCharArray();
			int bit_of_value = value_char.length;
			
			for(int j = value_char.length;j > 0;j--)
			{
				if(value_char[j-1] == '1')
				{
					zero_flag = true;
				}else{
					bit_of_value--;
					if(zero_flag){
						return -1;
					}
				}
			}
			cidr_value = cidr_value + bit_of_value;
		}
		return cidr_value;
	}
	
	
	/**
	 * Returns the names in input order; a null list gives an empty list rather than null.
	 */
	public static ArrayList<String> getNameItemList(ArrayList<DataFile> dataFiles){
		
		if(dataFiles == null){
			return new ArrayList<String>();
		}
		
		ArrayList<String> slideList = new ArrayList<String>();
		for(DataFile slideFile:dataFiles){
			slideList.add(slideFile.getName());
		}
		return slideList;
	}
	
	/**
	 * Keeps names whose extension is a music type, except m4a. The check against '.m4a' removes
	 * any extension that is a substring of that string, and among musicExt only 'm4a' is. Names
	 * without an extension are skipped.
	 */
	public static ArrayList<String> getAudioNameItemList(ArrayList<DataFile> dataFiles){
		
		if(dataFiles == null){
			return new ArrayList<String>();
		}
		ArrayList<String> slideList = new ArrayList<String>();
		for(DataFile slideFile:dataFiles){
			String fileExtension = Utilities.getExtension(slideFile.getName());
			if(!fileExtension.equals("")){
				if(Utilities.checkContainsMusic(fileExtension) && !".m4a".contains(fileExtension)){
					slideList.add(slideFile.getName());
				}
			}
		}
		return slideList;
	}
	
	/**
	 * Keeps names whose extension, lowercased by getExtension, is in imageExt; names with no
	 * extension are skipped.
	 */
	public static ArrayList<String> getPhotoNameItemList(ArrayList<DataFile> dataFiles){
		
		if(dataFiles == null){
			return new ArrayList<String>();
		}
		ArrayList<String> slideList = new ArrayList<String>();
		for(DataFile slideFile:dataFiles){
			String fileExtension = Utilities.getExtension(slideFile.getName());
			if(!fileExtension.equals("")){
				if(Utilities.checkContainsImage(fileExtension)){
					slideList.add(slideFile.getName());
				}
			}
		}
		return slideList;
	}
	
	/**
	 * Keeps names whose extension is in videoExt. The extra toLowerCase repeats what getExtension
	 * already does.
	 */
	public static ArrayList<String> getVideoNameItemList(ArrayList<DataFile> dataFiles){
		
		if(dataFiles == null){
			return new ArrayList<String>();
		}
		ArrayList<String> slideList = new ArrayList<String>();
		for(DataFile slideFile:dataFiles){
			String fileExtension = Utilities.getExtension(slideFile.getName()).toLowerCase();
			if(!fileExtension.equals("")){
				if(Utilities.checkContainsVideo(fileExtension)){
					slideList.add(slideFile.getName());
				}
			}
		}
		return slideList;
	}
	
	/**
	 * Reports the last entry of the firmware asset folder with '.bin' removed, so an entry
	 * 'fw_2.bin' gives 'fw_2'. Which entry is last depends on the order AssetManager.list returns.
	 * An empty folder or a listing error gives an empty string.
	 */
	public static String getCurrentFirmwareVersion(AssetManager assetManager){
		String firmwareVersion = "";
		
		String[] files = null;
		try {
			files = assetManager.list("firmware");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		if (files != null) {
			if (files.length >= 1) {
				int lastFileIndex = files.length - 1;
				firmwareVersion = files[lastFileIndex].replace(".bin", "");
			}
		}
		return firmwareVersion;
	}
	
	/**
	 * Returns a negative, zero or positive number, like compareTo. When only one version contains
	 * '-', that one is the smaller, whatever the numbers. Otherwise both are split on dots and
	 * dashes into tokens compared pairwise, and if all shared tokens tie, the one with more tokens
	 * is greater. For '1.2.3' against '1.2.10', 3 is less than 10, so the result is negative.
	 * '1.2' against '1.2.0' ties on two tokens and returns 2 - 3 = -1.
	 */
	public static int compareFirmwareVersion(String firmwareVersion1, String firmwareVersion2){
		if((firmwareVersion1.contains("-") && firmwareVersion2.contains("-"))){
			
		}else if((firmwareVersion1.contains("-") && !firmwareVersion2.contains("-"))){
			return -1;
		}else if((!firmwareVersion1.contains("-") && firmwareVersion2.contains("-"))){
			return 1;
		}else if((!firmwareVersion1.contains("-") && !firmwareVersion2.contains("-"))){
			
		}
		
		ArrayList<String>firmwareVersion1List = new ArrayList<String>();
		String[] firmware_version = firmwareVersion1.split("\\.");
		for(String item:firmware_version){
			if(item.contains("-")){
				String [] splitItems = item.split("-");
				for(String subItem:splitItems){
					firmwareVersion1List.add(subItem);
				}
			}else{
				firmwareVersion1List.add(item);
			}
		}
		
		ArrayList<String>firmwareVersion2List = new ArrayList<String>();
		firmware_version = firmwareVersion2.split("\\.");
		for(String item:firmware_version){
			if(item.contains("-")){
				String [] splitItems = item.split("-");
				for(String subItem:splitItems){
					firmwareVersion2List.add(subItem);
				}
			}else{
				firmwareVersion2List.add(item);
			}
		
		}
    	
    	int result = 0;
    	int minSize = Math.min(firmwareVersion1List.size(), firmwareVersion2List.size());
    	for(int i=0;i< minSize ;i++){
    		String objLeft=firmwareVersion1List.get(i).trim();
    		String objRight=firmwareVersion2List.get(i).trim();
    		try{
				Integer leftInt = Integer.valueOf(objLeft);
				Integer rightInt = Integer.valueOf(objRight);
    			result = leftInt.compareTo(rightInt);
    			if(result != 0){
    				return result;
    			}
    		}catch(Exception e){
    			// Reached when either token is not a plain integer. Comparing lengths first puts
    			// 'rc' before 'beta', and only equal lengths fall through to the case-insensitive
    			// text order.
    			result = objLeft.length() - objRight.length();
				if(result != 0){
					return result;
				}
    			result = objLeft.compareToIgnoreCase(objRight);
    			if(result != 0){
    				return result;
    			}
    		}
    	}
    	
    	return firmwareVersion1List.size() - firmwareVersion2List.size();
	}
	
	 /**
	  * Reads the EXIF orientation at imagePath; for 90, 180 or 270 degrees it returns a rotated,
	  * mutable ARGB_8888 copy of sourceBitmap. Any other orientation value, including mirrored
	  * ones, and an unreadable file return sourceBitmap itself. If rotation is needed but
	  * sourceBitmap is null, mutableBitmap is never set and null is returned.
	  */
	 public static Bitmap rotateImage(String imagePath, Bitmap sourceBitmap) {
         Bitmap resultBitmap = sourceBitmap;  
         Bitmap mutableBitmap = null;
         try {
                 ExifInterface exif = new ExifInterface(imagePath);
                 int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                 ExifInterface.ORIENTATION_NORMAL);

                 int rotationAngle = 0;
                 if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                         rotationAngle = 90;
                 if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                         rotationAngle = 180;
                 if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                         rotationAngle = 270;

                 if (rotationAngle != 0) {
                         if (sourceBitmap != null) {
                                 int w = sourceBitmap.getWidth();
                                 int h = sourceBitmap.getHeight();

                                 Matrix matrix = new Matrix();
                                 matrix.preRotate(rotationAngle);

                                 // The rotation swaps width and height for 90 and 270 degrees, so
                                 // a 400x300 bitmap comes out 300x400.
                                 resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, w, h, matrix, false);
                                 mutableBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
                         }
                 } else {
                         return sourceBitmap;
                 }

         } catch (IOException e) {
                 e.printStackTrace();
                 return sourceBitmap;
         }

         return mutableBitmap;
	 }
	 
	 /**
	  * Replaces cameraFile with a smaller JPEG and returns true when a bitmap could be decoded.
	  * inSampleSize 2 halves each dimension, so a 4000x3000 photo decodes at 2000x1500, and the
	  * fallback at 8 would give 500x375. It returns false when both decodes fail or a file error
	  * occurs.
	  */
	 public static boolean decreaseImage(File cameraFile){
			
			try {
				InputStream in = new FileInputStream(cameraFile);
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap bitmapSource =  BitmapFactory.decodeStream(in, null, options);
		        if (bitmapSource == null) {
		            String filePath = cameraFile.getAbsolutePath();
		            cameraFile = new File(filePath);
		            FileInputStream fileInputStream = new FileInputStream(cameraFile);
		            options.inSampleSize = 8;

		            // Very large photos may fail to decode; retry with a larger sample size.
		            bitmapSource = BitmapFactory.decodeStream(fileInputStream, null, options);
		            fileInputStream.close();
		        }
				// Opening this stream truncates cameraFile, so both decodes above have to run
				// before it. The JPEG at quality 70 is written into this same file.
				OutputStream out = new FileOutputStream(cameraFile.getAbsolutePath());
		        
				Utilities.copyFile(in, out);
				in.close();
		        
		        if (bitmapSource != null) {		            
		            bitmapSource.compress(Bitmap.CompressFormat.JPEG, 70, out);
		           
		            out.flush();
		            out.close();
		            out = null;
		            return true;
		        }	
		        out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			return false;
		}
	 
	 public static Bitmap scaleBitmap(Bitmap origin, float newWidth, float newHeight) {
	        try {
				if (origin == null)
				    return null;
				if (newWidth == 0 || newHeight == 0)
					return null;
				
				int origWidth = origin.getWidth();
				int origHeight = origin.getHeight();
				final float scaleWidth = newWidth / origWidth;
				final float scaleHeight = newHeight / origHeight;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap scaledBitmap = Bitmap.createBitmap(origin, 0, 0,
				        origin.getWidth(), origin.getHeight(), matrix, true);
				
				return scaledBitmap;
	        } catch (Exception e) {
			}
	        return null;        
	    }
	 /**
	  * Estimates an image file's pixel size by decoding at inSampleSize 2, then 4, then 8 until
	  * one succeeds. The decoded size is multiplied by the sample size that worked: a 4000x3000
	  * image decoded at 2 gives 2000x1500, reported as 4000x3000. Sizes not divisible by the
	  * sample can differ slightly. It returns null when every decode fails or the file cannot be
	  * read.
	  */
	 public static HashMap<String,Integer> getImageDimensions(File cameraFile){
			
			try {
				InputStream in = new FileInputStream(cameraFile);
				HashMap<String, Integer> hashMap = new HashMap<>();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap bitmapSource =  BitmapFactory.decodeStream(in, null, options);
				in.close();
		        if (bitmapSource == null) {
		            in = new FileInputStream(cameraFile);
		            options.inSampleSize = 4;
		            bitmapSource =  BitmapFactory.decodeStream(in, null, options);
		            in.close();
		        }
		        
		        if(bitmapSource == null){
		        	in = new FileInputStream(cameraFile);
		            options.inSampleSize = 8;
		            bitmapSource =  BitmapFactory.decodeStream(in, null, options);
		        	in.close();
		        }
		        if(bitmapSource != null){
		        	hashMap.put("width", bitmapSource.getWidth()*options.inSampleSize);
		        	hashMap.put("height", bitmapSource.getHeight()*options.inSampleSize);
		        	return hashMap;
		        }
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return null;
		}
	 
	 /**
	  * Returns the largest EGL_MAX_PBUFFER_WIDTH across every EGL config of the default display,
	  * or 0 when there are none. The first eglGetConfigs call passes a null array only to learn
	  * the count, which sizes the array for the second call. The display is initialized before the
	  * queries and terminated after them.
	  */
	 public static int getMaximumTextureSize() {
	      EGL10 egl = (EGL10) EGLContext.getEGL();
	      EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	      egl.eglInitialize(display, new int[2]);

	      int[] configsCount = new int[1];
	      egl.eglGetConfigs(display, null, 0,configsCount);

	      EGLConfig[] configs = new EGLConfig[configsCount[0]];
	      egl.eglGetConfigs(display, configs, configsCount[0],configsCount);

	      int[] value = new int[1];
	      int maxW_maxH = 0;
	      for (int i = 0; i < configsCount[0]; i++) {
	         egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
	         if(maxW_maxH < value[0])
        	 	maxW_maxH = value[0];
	      }

	      egl.eglTerminate(display);
	      return maxW_maxH;
	}
	 
	/**
	 * Copies the file fDir to tDir in 1 KB chunks, creating or overwriting tDir. Both streams are
	 * closed once the loop ends.
	 */
	public static void copyInternal(File fDir, File tDir) throws IOException {
    	InputStream from = new FileInputStream(fDir);
    	OutputStream to = new FileOutputStream(tDir);
    	byte[] buf = new byte[1024];
    	int len;
    	while ((len = from.read(buf)) > 0) {
    		to.write(buf, 0, len);
    	}
    	from.close();
    	to.close();
    }
	/**
	 * Splits milliseconds into hours, minutes and seconds, pads each to two digits, and omits the
	 * hour field when it is zero. 3,725,000 ms is 3725 s, 62 min and 1 h, which with the
	 * remainders gives '01:02:05'; 65,000 ms gives '01:05'. Hours are not wrapped, so 100 hours
	 * prints '100:00:00'.
	 */
	public static String formatTime(long millis) {
		String output = "00:00";
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;

		seconds = seconds % 60;
		minutes = minutes % 60;

		String secondsD = String.valueOf(seconds);
		String minutesD = String.valueOf(minutes);
		String hoursD = String.valueOf(hours);

		if (seconds < 10)
			secondsD = "0" + seconds;
		if (minutes < 10)
			minutesD = "0" + minutes;
		if (hours < 10)
			hoursD = "0" + hours;

		if (hours > 0)
			output = hoursD + ":" + minutesD + ":" + secondsD;
		else
			output = minutesD + ":" + secondsD;
		return output;
	}
	
	/**
	 * Builds an address from the three low bytes of value, lowest byte first, with 1 as the final
	 * octet. For 0x00030201 the octets are 1, 2, 3 and 1. Zero returns null.
	 */
	public static InetAddress intToDefaultGateway(int value) throws UnknownHostException {
		if (value != 0) {
			byte[] bytes = new byte[] { (byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff), 1 };
			return InetAddress.getByAddress(bytes);
		}
		return null; 
	}
	
	/**
	 * Returns the SSID only while the Wi-Fi network is connected, otherwise an empty string.
	 * getSSID can return the name wrapped in double quotes; these are replaced with spaces and
	 * trimmed, so a quoted Home becomes Home.
	 */
	public static String getCurrentSsid(Context context)
	{
		String ssid = "";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info.isConnected()) {
				WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
					if (wifiInfo != null) {
						if (!StringUtil.isBlank(wifiInfo.getSSID())) {
							ssid = wifiInfo.getSSID().replace('\"', ' ').trim();
						}
					}
			}
		return ssid;
	}
	
	/**
	 * Same connection check as getCurrentSsid. The BSSID is returned as reported, or an empty
	 * string when Wi-Fi is not connected or the BSSID is blank.
	 */
	public static String getCurrentBssid(Context context) {
        String bssid="";
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info.isConnected()) {
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if (wifiInfo != null) {
				if (!StringUtil.isBlank(wifiInfo.getBSSID())) {
					bssid = wifiInfo.getBSSID();
				}
			} 
		}
        return bssid;
    }

	// Derives a MAC address from the BSSID by adjusting its last hex digit.
	public static String getMacFromBssid(String bssid) {
		String mac = "";
		if (bssid != null && !bssid.isEmpty()) {
			try {
				int len = bssid.length();
				char ch = bssid.charAt(len - 1);
				// Only a final '8', '4', '0' or 'C'/'c' changes, each moving up by two to 'a',
				// '6', '2' or 'e'; any other last character is kept. A value ending in ':38'
				// therefore ends in ':3a', and an uppercase 'C' turns into a lowercase 'e'.
				switch (ch) {
				case '8':
					ch = 'a';
					break;
				case '4':
					ch = '6';
					break;
				case '0':
					ch = '2';
					break;
				case 'C':
				case 'c':
					ch = 'e';
					break;
				}

				mac = bssid.substring(0, len - 1) + ch;
			} catch (Exception e) {
				mac = "";
				DebugLog.log("Exception: " + e.toString());
			}
		}
		return mac;
	}
	
	/**
	 * @param item String
	 * @param sourceList
	 * @return boolean
	 */
	public static boolean checkFileNameExist(String item ,ArrayList<String> sourceList){
		// A null item or list counts as not found. Matching ignores case, so 'Photo.JPG' matches
		// 'photo.jpg'.
		if(item == null || sourceList == null){
			return false;
		}
		
		for(String sourceItem :sourceList){
			if(item.equalsIgnoreCase(sourceItem)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Takes the text after the last dot, lowercased with the default locale, so 'Clip.MP4' gives
	 * 'mp4'. The index must be above 0, so a name with no dot, or one whose only dot is its first
	 * character such as '.nomedia', gives an empty string.
	 */
	public static String getExtension(String uri) {
		 String extension = "";
		 int i = uri.lastIndexOf(".");
		 if (i > 0) {
		  extension = uri.substring(i+1);
		 }
		 return extension.toLowerCase(Locale.getDefault());
	}
	
	/**
	 * Sums the measured widths of all adapter item views. measure(0, 0) passes UNSPECIFIED specs,
	 * so each view reports its natural width. The previous view goes back to getView as the
	 * convertView to reuse, and the FrameLayout serves only as the parent argument.
	 */
	public static int getWidthAdapter(Adapter listAdapter,Context context){
		int totalWidth = 0;
		View viewItem = null;
		FrameLayout frameLayout = new FrameLayout(context);
		if (listAdapter == null) {
			return 0;
		}

		for (int i = 0; i < listAdapter.getCount(); i++) {
			viewItem = listAdapter.getView(i, viewItem, frameLayout);
			viewItem.measure(0, 0);
			totalWidth = totalWidth + viewItem.getMeasuredWidth();
		}
		return totalWidth;
	}
	
	/**
	 * True from API level 11 upward, since GINGERBREAD_MR1 is level 10.
	 */
	public static boolean isSupportTranslation(){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			return true;
		}
		return false;
	}
	/**
	 * Same MimeTypeMap lookup as getContentType, with the same null result for unknown extensions.
	 */
	public static String getLocalFileType(File cameraFile){
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(cameraFile).toString());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
	
	/**
	 * Decodes a raw resource as RGB_565, which uses 2 bytes per pixel instead of 4 and has no
	 * alpha. An error while closing the stream is ignored, since the bitmap is already decoded by
	 * then.
	 */
	public static Bitmap getBitmapFromResource(Context cont,int resource){
	    
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
	    InputStream is = cont.getResources().openRawResource(resource);
	    Bitmap bitmap = BitmapFactory.decodeStream(is,null,options);
	    try { is.close(); } catch (IOException e) { }
	    
	    return bitmap;
	}
}
