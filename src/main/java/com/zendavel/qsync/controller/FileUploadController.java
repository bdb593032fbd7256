/*
 * Keeps a queue of files waiting to be uploaded and finds local photo and video files. The queue
 * lives in the "PreferencesUploadList" SharedPreferences as three parallel strings holding
 * original path, file path and name, each entry followed by the separator "--!--". addUploadFile
 * appends to all three, getUploadFileList splits them back into QCL_FileItem objects, and the two
 * deleteFromPreference overloads remove an entry by value or by position. Because these methods
 * are static synchronized, their read-modify-write steps do not overlap within one process. Other
 * methods make the Qsync folders on external storage, return timestamped camera target files in
 * the temp folder, and turn files or gallery folders into QCL_FileItem objects typed through
 * CommonResource extension maps.
 */
package com.zendavel.qsync.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * FileUploadController: Photos method
 */
public class FileUploadController {
    /**
     * Gallery folders relative to the external storage root. Each ends in a slash so
     * getGalleryAllFileList can append subfolder names directly.
     */
    private static String[] defaultExternalPhotoPath = new String[] {"DCIM/","Images/"};

    /**
     * Appends the item's original path, path and name to their three lists, each followed by
     * "--!--", and commits each key on its own. getUploadFileList pairs the three strings by
     * index, so entries must be added together. No value may contain the separator, or later
     * splitting puts the lists out of step.
     */
    public static synchronized boolean addUploadFile(QCL_FileItem item, Context currentContext){
    	SharedPreferences   settings = currentContext.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
    	String              uploadPFDList = settings.getString("PreferencesUploadListPath", "");
    	String              uploadCFDList = settings.getString("PreferencesUploadListContent", "");
    	String              uploadNameDList = settings.getString("PreferencesUploadListName", "");
    		
    	uploadPFDList       = uploadPFDList.concat(item.getOriginalPath() + "--!--");
    	uploadCFDList       = uploadCFDList.concat(item.getPath() + "--!--");
    	uploadNameDList     = uploadNameDList.concat(item.getName() + "--!--");        	  
    	settings.edit().putString("PreferencesUploadListContent", uploadCFDList).commit();
    	settings.edit().putString("PreferencesUploadListPath", uploadPFDList).commit();
    	settings.edit().putString("PreferencesUploadListName", uploadNameDList).commit();
    	
    	return true;
    }
    
	/**
	 * Makes sure the Qsync folders exist, then returns a File in the temp folder named from the
	 * current time plus ".jpg". Only the folder is created, not the file. Returns null if the
	 * session is null, if a folder cannot be made, or if any exception is thrown.
	 */
	public static File getCameraUploadFile(QCL_Session session, Context currentContext) {
		try {
			if(createDefaultUploadExternalSystemDictories(session)){
		    	File home = FileController.getTempDirectoryFile("");
		
	    		// hh is the 12-hour hour with no AM/PM field, and the name goes down only to the
	    		// second, so two captures in the same second get the same File.
	    		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss", Locale.TAIWAN); 
	    		String destFileName = df.format(new Date()) + ".jpg";
	    		Log.e("destPath", destFileName);
	    		File photoUploadFile = new File(home, destFileName);
	    		DebugLog.log("getCameraUploadFile" + "photoUploadFile.getAbsolutePath(): " + photoUploadFile.getAbsolutePath() + " photoUploadFile.getPath(): " + photoUploadFile.getPath());
	    		
	   		 	return photoUploadFile;
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
    	return null;
    }

    /**
     * Same steps as getCameraUploadFile but with ".mp4". There is no catch here, so an exception
     * from the folder or file steps reaches the caller.
     */
    public static File getVideoCameraUploadFile(QCL_Session session, Context currentContext){
		if (createDefaultUploadExternalSystemDictories(session)) {
	    	File home = FileController.getTempDirectoryFile("");
	
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss", Locale.TAIWAN);
			String destFileName = df.format(new Date()) + ".mp4";
	        DebugLog.log("destFileName: " + destFileName);
	        File photoUploadFile = new File(home, destFileName);
	        DebugLog.log("getVideoCameraUploadFile" + "photoUploadFile.getAbsolutePath(): " +
	            photoUploadFile.getAbsolutePath() + " photoUploadFile.getPath(): " + photoUploadFile.getPath());
	
	    	return photoUploadFile;
		}
		return null;        
    }

	/**
	 * method createDefaultUploadExternalSystemDictories
	 * Creates the Qsync folder and the server folder on external storage; returns false if a folder can not be created
	 */
    public synchronized static boolean createDefaultUploadExternalSystemDictories(QCL_Session session) {

    	// Without a session there is no server name to build the folder from, so nothing is
    	// created.
    	if(session == null)
    	    return false;
        
    	DebugLog.log("session host: " + session.getServerHost());
        if(!FileController.isFileExist("Qsync/")){
        	if(!FileController.mkdir("Qsync/")){
        		return false;
        	}
        }
        
        // mkdir here makes only the last level, which is why the Qsync parent is created first.
        if (!FileController.mkdir("Qsync/" + session.getServerName() + "/")) {
                return false;
        }
		
    	return true;
    }

    /**
     * Returns null, not an empty list, when the content list is empty. That happens after every
     * entry has been deleted too, because deleteFromPreference then writes "".
     */
    public static synchronized ArrayList<QCL_FileItem> getUploadFileList(Context currentContext) {
    	ArrayList<QCL_FileItem> uploadFileList = new ArrayList<QCL_FileItem>();
	    
    	
    	SharedPreferences   settings = currentContext.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
    	
    	String              uploadCFDList = settings.getString("PreferencesUploadListContent", "");
    	String              uploadPFDList = settings.getString("PreferencesUploadListPath", "");
    	String              uploadNameDList = settings.getString("PreferencesUploadListName", "");
    	
    	if(uploadCFDList.equals("")){
    	    return null;
    	}
    	// String.split drops trailing empty strings, so the final separator adds no element, while
    	// empty entries in the middle stay. The path and name arrays are read at the same index i,
    	// so they must have at least as many elements as the content array.
    	String[]            uploadFileDContent = uploadCFDList.split("--!--");
    	String[]            uploadFileDPath = uploadPFDList.split("--!--");
    	String[]            uploadFileDName = uploadNameDList.split("--!--");
    	
        long                fileSize = 0;
        int                 tempInt = 0;
        
        // Empty content entries are skipped and counted in tempInt. Example: content
        // "a--!----!--b--!--" splits to ["a", "", "b"]; at i=2, tempInt is 1, so the item for "b"
        // is at list index 1.
        for(int i=0;i<uploadFileDContent.length;i++){
        	if(uploadFileDContent[i].equals("")){
        		tempInt++;
        	}else{
        		uploadFileList.add(new QCL_FileItem(uploadFileDName[i], "", "", uploadFileDContent[i], uploadFileDPath[i]));
        		File itemFile = new File(uploadFileDContent[i]);
            	// File.length() gives 0 for a file that no longer exists, so a missing file still
            	// appears with size "0".
            	fileSize = itemFile.length();
            	uploadFileList.get(i-tempInt).setSize(fileSize+"");
        	}
        }
        
    	return uploadFileList;
    }
    
    
    
	/**
	 * method getGalleryPath
	 * Returns the default gallery folders on external storage
	 */
    public synchronized static String[] getGalleryPath() {
		// Returns the shared array itself, so a caller that changes an element changes it for
		// later calls too.
		return defaultExternalPhotoPath;
	}
	
    public synchronized static boolean checkGalleryExternalSystemDictories(String path) {
		
		// True for a file or folder at path under the external storage root.
		if(!FileController.isFileExist(path)){
			return false;
		}
		
		return true;
	}
    
    /**
     * Returns null for a directory and for a file whose extension is in neither PHOTO_TYPE_LIST
     * nor VIDEO_TYPE_LIST. The path need not exist: a missing path is not a directory, so it is
     * typed by its name alone. The item holds the name, the extension, the type from the map, the
     * absolute path and the parent folder.
     */
    public static QCL_FileItem convertToMediaFileItem(String localFilePath) {
        
		QCL_FileItem mediaFileItem = null;
        
        File localFile = new File(localFilePath);
        if(!localFile.isDirectory()){
        	String                  localMediaFileName = localFile.getName();
        	String                  localMediaFileType = "";
        	String                  localMediaFileExtension = "";
	        int                     dotPoint = localMediaFileName.lastIndexOf('.');
	
	        // The extension is the lowercased text after the last dot, taken only when that dot is
	        // neither first nor last: "IMG.JPG" gives "jpg", while ".hidden" and "name." give "".
	        if (dotPoint > 0 && dotPoint < localMediaFileName.length() - 1) {
	            localMediaFileExtension = localMediaFileName.substring(dotPoint + 1).toLowerCase();
	            DebugLog.log("local media file extention: " + localMediaFileExtension);
	        }
	
	        // The photo map is checked first, so an extension present in both maps is typed as a
	        // photo.
	        if (CommonResource.PHOTO_TYPE_LIST.get(localMediaFileExtension) != null) {
	            DebugLog.log("local photo file type: " + localMediaFileType);
	            String localPhotoFileType = CommonResource.PHOTO_TYPE_LIST.get(localMediaFileExtension);
	            mediaFileItem = new QCL_FileItem(localMediaFileName, localMediaFileExtension, localPhotoFileType,
	                    localFile.getAbsolutePath(), localFile.getParent());
	
	        } else if (CommonResource.VIDEO_TYPE_LIST.get(localMediaFileExtension) != null) {
	            DebugLog.log("local video file type: " + localMediaFileType);
	            String localVideoFileType = CommonResource.VIDEO_TYPE_LIST.get(localMediaFileExtension);
	            mediaFileItem = new QCL_FileItem(localMediaFileName, localMediaFileExtension, localVideoFileType,
	                    localFile.getAbsolutePath(), localFile.getParent());            
	        }
	        return mediaFileItem;
        }
		return null;
	}
	
    
	/**
	 * method getGalleryAllFileList
	 * Lists the photo and video files under the given external storage folder, including subfolders except .thumbnails
	 */
    public static ArrayList<QCL_FileItem> getGalleryAllFileList(String path) {
        
        ArrayList<QCL_FileItem> photoFileList = new ArrayList<QCL_FileItem>();
		
		// Returns null when the folder is missing; path must end in "/" because subfolder paths
		// are built as path + name + "/".
		if(!checkGalleryExternalSystemDictories(path)){
			return null;
		}
		
        File root = Environment.getExternalStorageDirectory();
        File localPhotoFile = new File(root, path);
        File localPhotoFileList[] = localPhotoFile.listFiles();
        String localMediaFileType = "";
        String localMediaFileExtension = "";

        for (File localPhotoFileItem : localPhotoFileList) {            
            if (!localPhotoFileItem.isDirectory()) {                
                String localMediaFileName = localPhotoFileItem.getName();
                DebugLog.log("local photo file name: " + localPhotoFileItem.getName());
                int dotPoint = localMediaFileName.lastIndexOf('.');
                // Reset for each file, so a name with no extension does not reuse the previous
                // file's extension.
                localMediaFileExtension = "";

                if (dotPoint > 0 && dotPoint < localMediaFileName.length() - 1) {
                    localMediaFileExtension = localMediaFileName.substring(dotPoint + 1).toLowerCase();
                    DebugLog.log("local photo file extention: " + localMediaFileExtension);
                }

                if (CommonResource.PHOTO_TYPE_LIST.get(localMediaFileExtension) != null) {
                    DebugLog.log("local photo file type:" + localMediaFileType);
                    localMediaFileType = CommonResource.PHOTO_TYPE_LIST.get(localMediaFileExtension);
                    // The item's path is the folder's absolute path + "/" + name, and its parent
                    // path keeps the trailing "/", unlike the getParent() form used by the
                    // single-file methods.
                    QCL_FileItem photoFileItem = new QCL_FileItem(localMediaFileName, localMediaFileExtension,
                            localMediaFileType, localPhotoFile.getAbsolutePath() + "/" + localMediaFileName,
                            localPhotoFile.getAbsolutePath() + "/");
                    photoFileList.add(photoFileItem);
                    DebugLog.log("add local photo file: " + localPhotoFile.getAbsolutePath() + "/" + localMediaFileName);

                } else if (CommonResource.VIDEO_TYPE_LIST.get(localMediaFileExtension) != null) {
                    DebugLog.log("local photo file type: " + localMediaFileType);
                    localMediaFileType = CommonResource.VIDEO_TYPE_LIST.get(localMediaFileExtension);
                    QCL_FileItem photoFileItem = new QCL_FileItem(localMediaFileName, localMediaFileExtension,
                            localMediaFileType, localPhotoFile.getAbsolutePath() + "/" + localMediaFileName,
                            localPhotoFile.getAbsolutePath() + "/");
	                photoFileList.add(photoFileItem);
	                DebugLog.log("add local video file: " + localPhotoFile.getAbsolutePath() + "/" + localMediaFileName);
	            }
            } else if (!localPhotoFileItem.getName().equals(".thumbnails")){
            	DebugLog.log("local photo file name: " + localPhotoFileItem.getName());
            	DebugLog.log("local photo file type: " + localMediaFileType);
            	photoFileList.addAll(getGalleryAllFileList(path+localPhotoFileItem.getName()+"/"));
            }
        }

        return photoFileList;
	}
	
    public static QCL_FileItem getGalleryMediaFileItem(String localMediaFilePath) {
        
		QCL_FileItem mediaFileItem = null;
        // Same typing as convertToMediaFileItem, but it checks existence first: a missing path
        // gives null, as do a directory and an unknown extension.
        if(FileController.isPathFileExist(localMediaFilePath)){
	        
	        File localFile = new File(localMediaFilePath);
	
	        
	        if(!localFile.isDirectory()){
		        String                  localMediaFileType = "";
		        String                  localMediaFileExtension = "";
	            String                  localMediaFileName = localFile.getName();
	            DebugLog.log("local media file name: " + localFile.getName());
	            int                     dotPoint = localMediaFileName.lastIndexOf('.');
	            
	
	            if (dotPoint > 0 && dotPoint < localMediaFileName.length() - 1) {
	                localMediaFileExtension = localMediaFileName.substring(dotPoint + 1).toLowerCase();
	                DebugLog.log("local media file extention: " + localMediaFileExtension);
	            }
	
	            if (CommonResource.PHOTO_TYPE_LIST.get(localMediaFileExtension) != null) {
	                
	                String localPhotoFileType = CommonResource.PHOTO_TYPE_LIST.get(localMediaFileExtension);
	                
	                mediaFileItem = new QCL_FileItem(localMediaFileName, localMediaFileExtension, localPhotoFileType,
	                        localFile.getAbsolutePath(), localFile.getParent());
	                DebugLog.log("local photo file type: " + localPhotoFileType);
	                DebugLog.log("add local photo file: " + localFile.getAbsolutePath());

	            } else if (CommonResource.VIDEO_TYPE_LIST.get(localMediaFileExtension) != null) {
	                
	                String localVideoFileType = CommonResource.VIDEO_TYPE_LIST.get(localMediaFileExtension);
	                
	                mediaFileItem = new QCL_FileItem(localMediaFileName, localMediaFileExtension, localVideoFileType,
	                        localFile.getAbsolutePath(), localFile.getParent());
	                DebugLog.log("local video file type: " + localVideoFileType);
	                DebugLog.log("add local video file: " + localFile.getAbsolutePath());
		        }
			}
	        return mediaFileItem;
        }
		return null;
	}
	
    /**
     * Accepts any existing path, folder or file, with no extension-based rejection. The extension
     * is whatever follows the last dot and is not lowercased; a name with no dot yields the whole
     * name, since lastIndexOf returns -1 and substring(0) follows. filterType supplies the type
     * label, or "" when no map holds the extension.
     */
    public static QCL_FileItem getPickFile(File localFile) {
		QCL_FileItem mediaFileItem = null;
        if(localFile.exists()){
		        String localMediaFileType = "";
		        DebugLog.log("local photo file type: " + localMediaFileType);
	        	String filterType = filterType(localFile.getName().substring( localFile.getName().lastIndexOf( "." ) + 1));
	        	mediaFileItem = new QCL_FileItem(localFile.getName(), localFile.getName().substring( localFile.getName().lastIndexOf( "." ) + 1), filterType,
	                    localFile.getAbsolutePath(), localFile.getParent());
	            DebugLog.log("add local photo file: " + localFile.getAbsolutePath()+"/"+localFile.getName());
			
	        return mediaFileItem;
        }
		return null;
	}
	
	/**
	 * Checks the maps in the order audio, video, photo, document, so an extension in several maps
	 * gets the first matching label.
	 */
	private static String filterType(String name) {
		if(CommonResource.AUDIO_TYPE_LIST.get(name) != null){
			return "audio";
		}
		if(CommonResource.VIDEO_TYPE_LIST.get(name) != null){
			return "video";
		}
		if(CommonResource.PHOTO_TYPE_LIST.get(name) != null){
			return "image";
		}
		if(CommonResource.DOCUMENT_TYPE_LIST.get(name) != null){
			return "document";
		}
		return "";
	}
	
    /**
     * Removes the first occurrence of each value plus its separator from its own list. The lists
     * are edited independently, so the three values must come from the same entry, or the lists
     * fall out of step.
     */
    public synchronized static void deleteFromPreference(Context currentContext,String fileName, String filePath, String originalFilePath){
		SharedPreferences   settings = currentContext.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
        String              uploadPFDList = "";
        String              uploadFDList = "";
		String              uploadNDList = "";
		uploadPFDList = settings.getString("PreferencesUploadListPath", "");
        uploadFDList  = settings.getString("PreferencesUploadListContent", "");
        uploadNDList  = settings.getString("PreferencesUploadListName", "");
        // Entries are matched literally, not as regular expressions
        uploadPFDList = uploadPFDList.replaceFirst(Pattern.quote(originalFilePath+"--!--"), "");
        uploadFDList = uploadFDList.toString().replaceFirst(Pattern.quote(filePath.toString()+"--!--"), "");
        uploadNDList = uploadNDList.replaceFirst(Pattern.quote(fileName+"--!--"), "");
        settings.edit().putString("PreferencesUploadListPath", uploadPFDList).commit();
        settings.edit().putString("PreferencesUploadListContent", uploadFDList).commit();
        settings.edit().putString("PreferencesUploadListName", uploadNDList).commit();
    }
    
    /**
     * Drops entries with an empty path through removeString, then blanks position pos in all three
     * arrays. It then rebuilds the three strings from each index, below the shortest array length,
     * whose path is non-empty. pos therefore counts entries after empty paths are dropped.
     * Example: paths "p1", "p2", "p3" with pos 1 leave "p1--!--p3--!--".
     */
    public synchronized static void deleteFromPreference(Context currentContext, int pos){
		SharedPreferences   settings = currentContext.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
		String              uploadPFDList = "";
        String              uploadFDList = "";
        String              uploadNDList = "";
        String              newUploadPFDList = "";
        String              newUploadFDList = "";
        String              newUploadNDList = "";
        uploadPFDList = settings.getString("PreferencesUploadListPath", "");
        uploadFDList = settings.getString("PreferencesUploadListContent", "");
        uploadNDList = settings.getString("PreferencesUploadListName", "");
        String              uploadFileFDPath[] = uploadPFDList.split("--!--");
        String              uploadFileFDContent[] = uploadFDList.split("--!--");
        String              uploadFileFDName[] = uploadNDList.split("--!--");
        for(int i=0;i<uploadFileFDPath.length;i++){
        	if(uploadFileFDPath[i].equals("")){
        		uploadFileFDPath = removeString(uploadFileFDPath, i);
        		uploadFileFDContent = removeString(uploadFileFDContent, i);
        		uploadFileFDName = removeString(uploadFileFDName ,i);
        	}
        }
        // Only indexes present in all three arrays are kept. A longer list loses its extra
        // trailing entries on rewrite, even when pos is out of range and nothing is blanked.
        int loopSize = Math.min(Math.min(uploadFileFDPath.length,uploadFileFDContent.length),uploadFileFDName.length);
        if(pos<loopSize){
	        uploadFileFDPath[pos] = "";
	        uploadFileFDContent[pos] = "";
	        uploadFileFDName[pos] = "";
        }
        for(int i=0;i<loopSize;i++){
        	if(!uploadFileFDPath[i].equals("")){
        		newUploadPFDList = newUploadPFDList + uploadFileFDPath[i] + "--!--" ;
        		newUploadFDList = newUploadFDList + uploadFileFDContent[i] + "--!--";             
        		newUploadNDList = newUploadNDList + uploadFileFDName[i] + "--!--";
        	}
        }
        
        settings.edit().putString("PreferencesUploadListPath", newUploadPFDList).commit();
        settings.edit().putString("PreferencesUploadListContent", newUploadFDList).commit();
        settings.edit().putString("PreferencesUploadListName", newUploadNDList).commit();
    }
    
    /**
     * Returns a copy one element shorter with the element at removeElementPos left out and the
     * order kept; e.g. ["a", "b", "c"] with 1 gives ["a", "c"]. Expects 0 <= removeElementPos <
     * length.
     */
    private static String[] removeString(String[] inputStringArray, int removeElementPos){
    	String[] newStringArray = new String[(inputStringArray.length-1)];
    	int tempInt = 0;
    	for(int i=0;i<inputStringArray.length;i++){
    		if(removeElementPos>i){
    			newStringArray[tempInt] = inputStringArray[i];
    			tempInt++;
    		}else if(removeElementPos<i){
    			newStringArray[tempInt] = inputStringArray[i];
    			tempInt++;
    		}
    	}
    	return newStringArray;
    }
}
