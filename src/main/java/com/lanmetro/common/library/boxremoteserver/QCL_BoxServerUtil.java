package com.lanmetro.common.library.boxremoteserver;

import android.net.Uri;
import android.os.Build;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.HashMap;

public class QCL_BoxServerUtil {	
	public static int   BOX_SERVER_TYPE_NAS = 0;
	public static int   BOX_SERVER_TYPE_TAS = 1;
	public static final String TAS_MDEIAPLAYER_PACKAGE_NAME     = "com.android.gallery3d";
	public static final String TAS_MDEIAPLAYER_PACKAGE_ACTIVITY = "com.android.gallery3d.app.MovieActivity";
	/**
	 * Starts as NAS and is switched to TAS only by initTASInfo, so getBoxServerType reports NAS
	 * until isTASDevice() has run at least once.
	 */
	public static int   boxServerType = BOX_SERVER_TYPE_NAS;
	public static int   TAS_THUMBNAIL_SIZE_800 = 0;
	public static int   TAS_THUMBNAIL_SIZE_400 = 1;
	public static int   TAS_THUMBNAIL_SIZE_100 = 2;
	public static String TAS_SYSTEMKEY_PORT       = "rtk.tas.web.http.port";
	public static String TAS_SYSTEMKEY_SSL_PORT   = "rtk.tas.web.https.port";
	public static String TAS_SYSTEMKEY_USERNAME   = "rtk.tas.api.username";
	public static String TAS_SYSTEMKEY_PASSWORD   = "rtk.tas.api.password";
	public static String TAS_SYSTEMKEY_CIPHER     = "rtk.tas.api.cipher";
	public static String TAS_SYSTEMKEY_MODELNAME  = "rtk.tas.api.modelname";
	public static String TAS_SYSTEMKEY_PRODUCT_MODELNAME  = "ro.product.model";
	public static String TAS_SYSTEMKEY_QTSFOLDER  = "persist.android.qtsfolder";
	public static String TAS_SYSTEMKEY_ANDROIDFOLDER  = "persist.android.androidfolder";
	private static String TAS_LOCAL_PATH           = "/storage/QTS/";
	private static String TAS_ANDROID_LOCAL_PATH           = "/mnt/sdcard/";
	private static String TAS_QSYNC_LOCAL_PATH     = "/homes/%s/.Qsync";
	public static String TAS_DEFAULT_PRE_LOCAL_PATH    = "/share/CACHEDEV1_DATA";
	public static String TAS_SHARE_PATH                = "/share";
	public static String QTS_HOSTIP                = "127.0.0.1";
	
	public static String TAS_DEFAULT_USER          = "admin";
	public static String TAS_DEFAULT_PASSWORD      = "admin";
	public static String TAS_DEFAULT_MODULENAME    = "TAS-X68";
	public static String TAS_DEVICE                = "TAS-";
	private static boolean isTASDevice = false;
	private static QCL_BoxServerInfo qTASServer = null;
	private static boolean inited = false;
	private static boolean alreadyGetTASServer = false;
	private static String strTASLocalPath = "";
	private static String strTASAndroidLocalPath = "";
	public static String TAS_DOWNLOAD_FOLDER_PATH = "/mnt/media_rw/QTS/Download/";
	/**
	 * Prefix used by getQsyncLocalPath; setTASpreLocalPath only replaces it with values starting
	 * with TAS_SHARE_PATH.
	 */
	private static String strTASpreLocalPath = TAS_DEFAULT_PRE_LOCAL_PATH;

	/**
	 * The first call runs detection; later calls return the cached flag.
	 */
	public static boolean isTASDevice() {

		if (!inited) {
			initTASInfo();
		}
		
		return isTASDevice;
	}

	public static QCL_BoxServerInfo getTASServer(){
		return getRemoteDataFromSystem();
	}
	
	/**
	 * Compares only password, username and the plain port against the server cached by the last
	 * getTASServer() call; false if nothing is cached yet.
	 */
	public static boolean isSameBoxServer(QCL_BoxServerInfo qTASServer){
		return isSameBoxServer(qTASServer,false);
	}

	public static boolean isSameBoxServer(QCL_BoxServerInfo qTASServer,boolean isSSL){
		if(QCL_BoxServerUtil.qTASServer == null || qTASServer == null){
			return false;
		}
		// The address and model name are not compared, so two records differing only there count
		// as the same server.
		if(QCL_BoxServerUtil.qTASServer.getPassword().equals(qTASServer.getPassword()) 
		&& QCL_BoxServerUtil.qTASServer.getUsername().equals(qTASServer.getUsername())){
			if(isSSL){
				if(QCL_BoxServerUtil.qTASServer.getSslPort().equals(qTASServer.getSslPort())){
					return true;
				}
			}else{
				if(QCL_BoxServerUtil.qTASServer.getPort().equals(qTASServer.getPort())){
					return true;
				}
			}
		}
		return false;
	}	

	/**
	 * Only the exact QCL_Server.QTS_HOST name is mapped to the loopback IP; null, empty and other
	 * addresses pass through unchanged.
	 */
	public static String transferHostNameToIP(String tmpAddress){
		if( tmpAddress != null && !tmpAddress.isEmpty() &&
			tmpAddress.equals(QCL_Server.QTS_HOST)){
				return QTS_HOSTIP;
		}else{
			return tmpAddress;
		}
	}
	
	public static String transferIPToHost(String tmpAddress){
		if(tmpAddress.equals(QTS_HOSTIP)){
			return QCL_Server.QTS_HOST;
		}else{
			return tmpAddress;
		}
	}
	
	public static int getBoxServerType(){
		return boxServerType; 
	}
	
	private static void setTASServer(QCL_BoxServerInfo tas){
		qTASServer = tas;
	}
	
	/**
	 * The model must start with "tas-" and the brand must match a fixed value, both
	 * case-insensitively; the flags are only ever set to true here, never reset.
	 */
	private static void initTASInfo(){

		try {

			if(Build.BRAND != null &&  Build.MODEL != null && 
			   !Build.MODEL.isEmpty()  && Build.MODEL.toLowerCase().startsWith("tas-") && 
			   (!Build.BRAND.isEmpty() && Build.BRAND.toLowerCase().equalsIgnoreCase("qnap"))) {
				isTASDevice = true;
				boxServerType = BOX_SERVER_TYPE_TAS;
			}

			// Reached only when no exception occurred, so a failed check is retried on the next
			// isTASDevice() call.
			inited = true;
			
		} catch (Exception e) {
			DebugLog.log("Exception: " + e.toString());
		}

	}		
	
	/**
	 * Reads a property through reflection on the hidden android.os.SystemProperties class; any
	 * failure is logged and yields "".
	 */
	private static String getSystemProp(String name, String defVal) {
		String prop = "";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");

			// With no default the one-argument getter is used, which gives "" for an unset
			// property; otherwise the default comes back when unset.
			if (defVal == null || defVal.length() == 0) {
				Method get = c.getDeclaredMethod("get", String.class);
				prop = (String) get.invoke(c, name);
			} else {
				Method get = c.getDeclaredMethod("get", String.class,
						String.class);
				prop = (String) get.invoke(c, name, defVal);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}

	public static String getQsyncLocalPath(){
		// With the default prefix and an unset username property this yields
		// "/share/CACHEDEV1_DATA/homes/admin/.Qsync".
		return strTASpreLocalPath + String.format(TAS_QSYNC_LOCAL_PATH, getSystemProp(TAS_SYSTEMKEY_USERNAME, TAS_DEFAULT_USER));
	}
	
	public static String getTASpreLocalPath(){
		return strTASpreLocalPath;
	}
	
	public static void setTASpreLocalPath(String prePath){
		if(prePath != null && prePath.startsWith(TAS_SHARE_PATH)){
			strTASpreLocalPath = prePath;
		}
	}
	
	private static QCL_BoxServerInfo getRemoteDataFromSystem(){
		// The cache is cleared first, so isSameBoxServer returns false if building the record
		// fails partway.
		setTASServer(null);
		// The model name falls back from the TAS property to the product model property and
		// finally to Build.MODEL.
		String modelName = getSystemProp(TAS_SYSTEMKEY_MODELNAME, "");
		if(modelName == null || modelName.isEmpty()){
			modelName = getSystemProp(TAS_SYSTEMKEY_PRODUCT_MODELNAME, "");
		}
		if(modelName == null || modelName.isEmpty()){
			modelName = Build.MODEL;
		}
		String systemPort = getSystemProp(TAS_SYSTEMKEY_PORT, QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF);
		String systemSslPort = getSystemProp(TAS_SYSTEMKEY_SSL_PORT, QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON);
        QCL_BoxServerInfo tmpTAS = new QCL_BoxServerInfo(
                                    getSystemProp(TAS_SYSTEMKEY_USERNAME, TAS_DEFAULT_USER),
                                    getPasswordFromSystem());
        // The address is the QTS host name, which transferHostNameToIP turns into the loopback IP.
        tmpTAS.setAddress(QCL_Server.QTS_HOST);
        tmpTAS.setPort(systemPort);
        tmpTAS.setModelName(modelName);
        tmpTAS.setSslPort(systemSslPort);
        
		setTASServer(tmpTAS);
		alreadyGetTASServer = true;
		return tmpTAS;
	}
	
	private static String getPasswordFromSystem(){
		
		// A non-empty cipher property takes priority and is passed to
		// QCL_TasEncryptionUtil.decrypt; only without it is the plain password property read.
		String tasCipher = getSystemProp(TAS_SYSTEMKEY_CIPHER, "");
		if(tasCipher != null && !tasCipher.isEmpty()){
			return QCL_TasEncryptionUtil.decrypt(tasCipher);
		}else{
			return getSystemProp(TAS_SYSTEMKEY_PASSWORD,TAS_DEFAULT_PASSWORD);
		}
	}
	
	/**
	 * The property is read once and cached; one trailing slash is trimmed, so the default
	 * "/storage/QTS/" becomes "/storage/QTS" and callers must add their own leading slash.
	 */
	public static String getTASLocalPath(){
		if(strTASLocalPath == null || strTASLocalPath.isEmpty()){
			strTASLocalPath = getSystemProp(TAS_SYSTEMKEY_QTSFOLDER, TAS_LOCAL_PATH);
		}
		if(strTASLocalPath != null && strTASLocalPath.endsWith("/")){
			strTASLocalPath = strTASLocalPath.substring(0,strTASLocalPath.length()-1);
		}
		return strTASLocalPath;
	}
	
	public static String getTASAndroidLocalPath(){
		if(strTASAndroidLocalPath == null || strTASAndroidLocalPath.isEmpty()){
			strTASAndroidLocalPath = getSystemProp(TAS_SYSTEMKEY_ANDROIDFOLDER, TAS_ANDROID_LOCAL_PATH);
		}
		if(strTASAndroidLocalPath != null && strTASAndroidLocalPath.endsWith("/")){
			strTASAndroidLocalPath = strTASAndroidLocalPath.substring(0,strTASAndroidLocalPath.length()-1);
		}
		return strTASAndroidLocalPath;
	}
	
	/**
	 * When the conditions fail the raw path is parsed unchanged, so a null or empty path reaches
	 * Uri.parse as is.
	 */
	public static Uri getTasLocalTransferUri(QCL_Server tmpServer,String tmpPath){
		if(isTASDevice() && tmpServer != null && tmpServer.isTVRemoteByAuto() &&
		tmpPath != null && !tmpPath.isEmpty()){
			return Uri.parse(getTasLocalTransferPath(tmpServer,tmpPath));
		}else{                                       
			return Uri.parse(tmpPath);
		}
	}
	
	/**
	 * A non-empty realPath wins over sharePath; when both are empty the result is "".
	 */
	public static String getTasLocalTransferPath(QCL_Server tmpServer,String sharePath,String realPath,boolean isInitPath){
		if(realPath != null && !realPath.isEmpty()){
			return getTasLocalRealTransferPath(tmpServer,realPath,isInitPath);
		}else if(sharePath != null && !sharePath.isEmpty()){
			return getTasLocalTransferPath(tmpServer,sharePath,isInitPath);
		}else{
			return "";
		}
	}
	
	public static String getTasLocalTransferPath(QCL_Server tmpServer,String tmpPath){
		return getTasLocalTransferPath(tmpServer,tmpPath,true);
	}
	
	public static String getTasLocalTransferPath(QCL_Server tmpServer,String tmpPath,boolean isInitPath){
		String initPath = (isInitPath?"file://":"");
		if(isTASDevice() && tmpServer != null && tmpServer.isTVRemoteByAuto() &&
		tmpPath != null && !tmpPath.isEmpty()){
			tmpPath = (tmpPath != null && !tmpPath.startsWith("/")?"/":"") + tmpPath;
			tmpPath = initPath + getTASLocalPath() + tmpPath;
		}
		return tmpPath;
	}
	
	/**
	 * Example: "/share/CACHEDEV1_DATA/Public/a.jpg" loses two leading segments to "/Public/a.jpg"
	 * and becomes getTASLocalPath() + "/Public/a.jpg"; paths outside /share are returned
	 * unchanged.
	 */
	private static String getRealTransferLocalPath(String sharePath){
		String realPath = sharePath;
		String realSharePath = (sharePath != null && !sharePath.isEmpty() && !sharePath.startsWith("/")?"/" + sharePath:sharePath);
		if(realSharePath != null && !realSharePath.isEmpty() && realSharePath.startsWith(TAS_SHARE_PATH)){
			// drop the "/share/<volume>" prefix
			for(int idx=0;idx<2;idx++){
				// Each pass cuts everything before the second slash; a segment with no later slash
				// is left in place.
				int appendIdx1 = realSharePath.indexOf("/", 1);
				if(appendIdx1>0 && appendIdx1<realSharePath.length()){
					realSharePath = realSharePath.substring(appendIdx1,realSharePath.length());
				}
			}
			// Example: "/androiddata/media/0/DCIM/x.jpg" has its first "0" at index 19, so the
			// rest "/DCIM/x.jpg" is appended to getTASAndroidLocalPath().
			if(realSharePath.startsWith("/androiddata/media/0")){
				int appendIdx2 = realSharePath.indexOf("0");
				if(appendIdx2>0 && appendIdx2<realSharePath.length()){
					realSharePath = realSharePath.substring(appendIdx2+1,realSharePath.length());
					realPath = getTASAndroidLocalPath()+realSharePath;
				}
			}else{
				realPath = getTASLocalPath()+realSharePath;
			}
		}
		return realPath;
	}
	
	/**
	 * Like getTasLocalTransferPath, but the path first goes through getRealTransferLocalPath so
	 * /share volume prefixes are mapped to local folders.
	 */
	public static String getTasLocalRealTransferPath(QCL_Server tmpServer,String sharePath,boolean isInitPath){
		String initRealPath = (isInitPath?"file://":"");
		if(isTASDevice() && tmpServer != null && tmpServer.isTVRemoteByAuto() &&
		sharePath != null && !sharePath.isEmpty()){
			sharePath = (sharePath != null && !sharePath.startsWith("/")?"/":"") + sharePath;
			sharePath = initRealPath + getRealTransferLocalPath(sharePath);
		}
		return sharePath;
	}
	
	public static String getTasThumbnailLocalTransferPath(QCL_Server tmpServer,String tmpPath) {
		return getTasThumbnailLocalTransferPath(tmpServer,tmpPath,false);
	}
	
	public static String getTasThumbnailLocalTransferPath(QCL_Server tmpServer,String tmpPath,boolean isDefPath) {
		String mPath = tmpPath;

		if(isTASDevice() && tmpServer != null && tmpServer.isTVRemoteByAuto() &&
		tmpPath != null && !tmpPath.isEmpty()){
			mPath = (tmpPath != null && !tmpPath.startsWith("/")?"/":"") + tmpPath;
			mPath = getRealTransferLocalPath(mPath);
			String dirPath = mPath.substring(0, mPath.lastIndexOf("/")+1);
			String fileName = mPath.substring(mPath.lastIndexOf("/")+1);
			String thuImgName = "";
			String thuImgPath = "";

			thuImgName = fileName + "s800";
			thuImgPath = "file://" + dirPath + ".@__thumb/" + thuImgName;
			if(new File(dirPath + ".@__thumb/" + thuImgName).exists()){
				return thuImgPath;
			}

			thuImgName = fileName + "default";
			thuImgPath = "file://" + dirPath + ".@__thumb/" + thuImgName;			
			if(new File(dirPath + ".@__thumb/" + thuImgName).exists()){
				return thuImgPath;
			}

			thuImgName = fileName + "s100";
			thuImgPath = "file://" + dirPath + ".@__thumb/" + thuImgName;
			if(new File(dirPath + ".@__thumb/" + thuImgName).exists()){
				return thuImgPath;
			}
			if(!isDefPath){
				mPath = "";
			}else{
				mPath = "file://" + dirPath + fileName;
			}
		}
		return mPath;
	}
	
	
	public static String getTasThumbnailLocalTransferPath(QCL_Server tmpServer,String tmpPath,int tmpType) {
		String mPath = "";
		// This overload checks isTVRemoteServer(), whereas the others check isTVRemoteByAuto().
		if(isTASDevice() && tmpServer != null && tmpServer.isTVRemoteServer() &&
		tmpPath != null && !tmpPath.isEmpty()){			
			tmpPath = (tmpPath != null && !tmpPath.startsWith("/")?"/":"") + tmpPath;			
			String dirPath = tmpPath.substring(0, tmpPath.lastIndexOf("/")+1);
			String fileName = tmpPath.substring(tmpPath.lastIndexOf("/")+1);
			mPath = (tmpType == TAS_THUMBNAIL_SIZE_800)?"s800"+fileName:(tmpType == TAS_THUMBNAIL_SIZE_400)?"default"+fileName:"s100"+fileName;
			mPath = "file://" + dirPath + ".@__thumb/" + mPath;
		}
		return mPath;
	}

	
	/**
	 * fileName is appended directly to the parent path, so the parent needs its own trailing
	 * slash; realParentPath is preferred over sharePath, and both empty gives "".
	 */
	public static String getTasThumbnailLocalTransferPath(
			QCL_Server tmpServer, 
			String sharePath, 
			String realParentPath, 
			String fileName, 
			int tmpType) {
		String filePath = "";
		if(realParentPath != null && !realParentPath.isEmpty()){
			filePath = getRealTransferLocalPath(realParentPath)
			           + fileName;
		}else if(sharePath != null && !sharePath.isEmpty()){
			filePath = getTasLocalTransferPath(tmpServer,sharePath,false)
					   + fileName;
		}
		if(filePath != null && !filePath.isEmpty()){
			filePath = getTasThumbnailLocalTransferPath(tmpServer,filePath,tmpType);
		}
		return filePath;
	}	
	
	/**
	 * The thumbnail folder name is size followed by the last two hex digits of the decoded ID,
	 * e.g. size 100 and ID 255 give "100ff/255.jpg"; ID 10 has hex "a", padded to "0a".
	 */
	public static String getTasThumbnailLocalTransferPathByFileID(QCL_Server tmpServer,String id,int size,int type) {
		String thumb_path = "";
		if(isTASDevice() && tmpServer != null && tmpServer.isTVRemoteServer() &&
		id != null && !id.isEmpty()){
			// /share/CACHEDEV1_DATA/.system/thumbnail/100b/10124081265868059007.jpg
			long imgID = unHash(id);
			String hex_str = Long.toHexString(imgID);
			DebugLog.log("hex String : " + hex_str);
			String str_type;
			// Type 0 gives "<id>.jpg", type 1 gives "<id>-1.jpg", any other value gives
			// "<id>-2.jpg".
			str_type = (type == 0)?imgID+".jpg":(type == 1)?imgID+"-1.jpg":imgID+"-2.jpg";
			String subDirectory = "0";
			
			if(hex_str.length() < 2){
				subDirectory = subDirectory + hex_str;
			}else{
				subDirectory = hex_str.substring(hex_str.length()-2,hex_str.length());
			}
			thumb_path = "file:///share/CACHEDEV1_DATA/.system/thumbnail/"
						+ size  + subDirectory + "/" + str_type;
		}
		DebugLog.log("Thumbpath by ID :"+ id +" | Path:" + thumb_path);
		return thumb_path;
	}

	// Decodes a thumbnail ID: base-62 value multiplied by golden_Prime_Value[6]
	// modulo 62^length
	public static long unHash(String str) {
		// The modulus is 62 to the power of the string length, e.g. length 3 gives 238328.
		long c = str.length();
		long k = (long) Math.pow(62, c);
		long v = golden_Prime_Value[6];

		// decode base 62
		long s = unbase62(str);

		// decode
		BigInteger _s = BigInteger.valueOf(s);
		BigInteger _v = BigInteger.valueOf(v);
		BigInteger _k = BigInteger.valueOf(k);
		return _s.multiply(_v).mod(_k).longValue();
	}

	/**
	 * Reverses the string so the character at index idx carries weight 62^idx; for a two-character
	 * string xy the result is value(x)*62 + value(y), where value is the character's position in
	 * char62Tranform.
	 */
	public static long unbase62(String str) {
		long value = 0;
		StringBuilder builder = new StringBuilder(str);
		str = builder.reverse().toString();
		for (int idx = 0; idx < str.length(); idx++) {
			value += (long) char62HashMap.get((int) str.charAt(idx))
					* (long) Math.pow(62, idx);
		}
		return value;
	}

	// ////////////////////////////////////
	// ID Policy
	// ////////////////////////////////////
	private static long[] golden_Prime_Key = { 1, 41, 2377, 147299, 9132313, 566201239,
			35104476161L, 2176477521929L, 134941606358731L,
			8366379594239857L, 518715534842869223L };
	/**
	 * Only element 6 is read, by unHash; golden_Prime_Key is not read by any code here.
	 */
	private static long[] golden_Prime_Value = { 1, 59, 1677, 187507, 5952585,
			643566407, 22071637057L, 294289236153L, 88879354792675L,
			7275288500431249L, 280042546585394647L };
	private static int[] char62Tranform = new int[] { 0x30, 0x31, 0x32, 0x33, 0x34,
			0x35, 0x36, 0x37, 0x38, 0x39, // 0-9
			0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, // A-J
			0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, 0x51, 0x52, 0x53, 0x54, // K-T
			0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, // U-Z
			0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, // a-j
			0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x70, 0x71, 0x72, 0x73, 0x74, // k-t
			0x75, 0x76, 0x77, 0x78, 0x79, 0x7A };// u-z
	
	/**
	 * Maps each character code in char62Tranform to its index; built once in the static block
	 * below and used by unbase62.
	 */
	private static HashMap<Integer, Integer> char62HashMap = null;
	
	static {
		char62HashMap = new HashMap<>();
		for(int idx = 0;idx < char62Tranform.length;idx ++){
			char62HashMap.put(char62Tranform[idx], idx);
		}
	}

	/**
	 * Example: "/mnt/media_rw/QTS/Download/a" keeps the text after "media_rw" and becomes
	 * "/storage/QTS/Download/a"; paths without "/mnt/media_rw" are returned unchanged.
	 */
	public static String getTASstoragePath(String tmpPath){
		String tasPath = tmpPath;
		if(tmpPath.contains("/mnt/media_rw")){
			tasPath = "/storage" + tmpPath.substring(tmpPath.indexOf("media_rw")+8, tmpPath.length());
		}
		return tasPath;
	}
	
	
}
