/*
 * Static helpers for files in three places: paths relative to the external storage root, the app
 * cache directory and the app's private files area. For external storage they check existence,
 * make single folders and build a temp folder. The cache-based read and write put each file inside
 * a subfolder named by the SHA-256 hex of the server's unique ID, when that folder exists or can
 * be made. Private files go through Context.openFileInput and openFileOutput. xmltoStr turns a DOM
 * Document into an XML string by walking it through dealNode into an Android XmlSerializer. Most
 * I/O failures are logged through DebugLog and reported as false or an empty string rather than
 * thrown.
 */
package com.zendavel.qsync.controller;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HashUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.talraren.util.UtilString;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Common source for accessing File system
 */
public class FileController {
	/**
	 * Returns true only when the state string equals MEDIA_MOUNTED; a read-only mount or any other
	 * state gives false.
	 */
	public static boolean checkExternalStorageMount() {
		String extState = Environment.getExternalStorageState();
		if (extState.equals(Environment.MEDIA_MOUNTED)){
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * Output starts with a UTF-8 standalone XML declaration followed by the document element's
	 * tree. Failures in setOutput, startDocument or endDocument become a RuntimeException, while
	 * failures inside the tree walk are only logged by dealNode.
	 */
	public static String xmltoStr(Document xmldoc) {
		org.xmlpull.v1.XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			Node node = xmldoc.getDocumentElement();
			dealNode(node, serializer);
			serializer.endDocument();
			return writer.toString();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	/**
	 * Works depth-first: a text node becomes escaped text, and any other node becomes a start tag
	 * named by getNodeName, then its value if non-null, then its attributes, then its children in
	 * order, then the end tag. A caught exception is logged and the rest of that subtree is
	 * skipped, so the caller still gets a string.
	 */
	private static void dealNode(Node node, org.xmlpull.v1.XmlSerializer serializer)
	{
		try
		{    
			if(node.getNodeType()==Node.TEXT_NODE){
				serializer.text(node.getNodeValue());
			}else{
				serializer.startTag("", node.getNodeName());
				String val=node.getNodeValue();
				// In DOM an element's value is null, so for ordinary elements this step writes
				// nothing.
				if(val!=null){
					serializer.text(val);
				}
				NamedNodeMap attrs=node.getAttributes();
				if(attrs!=null){
					int len=attrs.getLength();
					for(int i=0;i<len;i++){
						Node n=attrs.item(i);
						serializer.attribute("", n.getNodeName(), n.getNodeValue());
					}
				}
				NodeList childNodes=node.getChildNodes();
				int len=childNodes.getLength();
				for(int i=0;i<len;i++){
					dealNode(childNodes.item(i), serializer);
				}
				serializer.endTag("", node.getNodeName());
			}
		}
		catch(IllegalArgumentException e)
		{
			DebugLog.log(e);
		}
		catch(IllegalStateException e)
		{
			DebugLog.log(e);
		}
		catch (IOException e)
		{
			DebugLog.log(e);
		}
	}


	/**
	 * Resolves path against the external storage root, so "Qsync/" checks the Qsync folder there.
	 */
	public static boolean isFileExist(String path) {
		File fileExist;
		File root = Environment.getExternalStorageDirectory();
		fileExist = new File(root, path);
		if (fileExist.exists()) {
			return true;
		} else {
			return false;
		}	
	}

	
	/**
	 * Unlike the one-argument isFileExist, the path is used as given, not joined to the external
	 * storage root.
	 */
	public static boolean isPathFileExist(String path) {
		File fileExist = new File(path);
		
		if (fileExist.exists()) {
			return true;
		} else {
			return false;
		}
			
	}
	
	/**
	 * The path is relative to the external storage root, and only its last level is made, because
	 * File.mkdir does not create missing parents.
	 */
	public static boolean mkdir(String path) {
		File dirExist;	
		File dirTarget;
		File root = Environment.getExternalStorageDirectory();

		dirExist = new File(root, path);
		
		try {
			if (dirExist.exists()) {	
				return true;
			} else {
				dirTarget = new File(root, path);
				dirTarget.mkdir();
				return true;
			}
		} catch (Exception e) {
			DebugLog.log(e);
			return false;
		}
	}
	/**
	 * getTempDirectoryFile already tries to create the folder with mkdirs, so this only reports
	 * whether the folder is now present.
	 */
	public static boolean createTempDirectory(){
		File home = getTempDirectoryFile("");

		if (home.exists()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Builds the external root path plus UtilString's temp folder path, then path below it, and
	 * creates every missing level with mkdirs. A null path counts as empty, which gives the temp
	 * folder itself. Callers that need the folder test exists() themselves, as createTempDirectory
	 * does.
	 */
	public static File getTempDirectoryFile(String path)
	{
		String externalPath = "";
		File root = Environment.getExternalStorageDirectory();
		if(path == null)
			path = "";
		
		externalPath = root.getAbsolutePath();
		
		File home = new File(externalPath + UtilString.getTempFolderPath(), path);
		if (!home.exists()){
			home.mkdirs();
		}
		
		return home;
	}

	/**
	 * Method copyFile(String fileDst,File fileSrc)
	 * Copies fileSrc to fileDst under external storage; always returns true.
	 */
	@Deprecated
	public static boolean copyFile(String fileDst,File fileSrc){
    	// The destination is relative to the external storage root, while the source can be any
    	// File. Data moves in 8 KB chunks until read returns a count of zero or less. Failures are
    	// only logged, and the finally block closes both streams again.
    	InputStream in = null;
		OutputStream out = null;
    	File root = Environment.getExternalStorageDirectory(); 
    	int bytesRead;
    	try {
			File fileCopy = new File(root,fileDst);
			in = new FileInputStream(fileSrc);
			out = new FileOutputStream(fileCopy);
			byte[] buffer = new byte[8192];
			
			while ((bytesRead = in.read(buffer)) > 0) { 
				out.write(buffer, 0, bytesRead);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			DebugLog.log("File Not Found Exception: " + e.toString());
		} catch (IOException e) {
			DebugLog.log("IO Exception: " + e.toString());
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				DebugLog.log(e);
			}
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				DebugLog.log(e);
			}
		}
    	return true;
    }
    
	/**
	 * Returns true if root/path already exists; otherwise it returns the result of creating that
	 * one folder, which is false when its parent is missing.
	 */
	public static boolean checkDirectory(File root,String path){
        if(new File(root,path).exists()){
            return true;
        } else {
        	return new File(root,path).mkdir();
        }
    }
    
    /**
     * Looks in the cache directory for a file named by the URL-encoded path, e.g. "a/b.txt"
     * becomes "a%2Fb.txt". The file sits in the per-server folder when the server has a non-empty
     * unique ID, and in the cache root if that folder cannot be made. Returns "" for a directory,
     * a missing file or a read error. Otherwise it returns the lines joined with the platform line
     * separator, with one more separator after the last line.
     */
    public static String read(QCL_Server server, String path, Context context) {
    	String destPath = URLEncoder.encode(path);

        File root = context.getCacheDir(); 
        String serverDirectory = "";
        if(server != null && !server.getUniqueID().isEmpty()){
        	String tmp = QCL_HashUtil.computeSha256HexString(server.getUniqueID());
            serverDirectory = "/"+tmp;
            if(!checkDirectory(root, tmp+"/")){
                serverDirectory = "";
            }
        } 

        String filePath = root.getAbsolutePath()+serverDirectory+"/"+destPath;
        File itemFile = new File(filePath);        
        if(itemFile.isDirectory() || !itemFile.exists()){
        	return "";
        }        
        StringBuffer buffer = new StringBuffer();
		BufferedReader fin = null;
		
		try { 
			fin = new BufferedReader(new FileReader(filePath));
			String data = null;
			while ((data=fin.readLine())!=null){
				buffer.append(data);
				buffer.append(System.getProperty("line.separator"));
			}
			return buffer.toString();
		} catch (FileNotFoundException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} finally {
			if (null != fin) {
				try {
					fin.close();
				} catch (IOException e) {
					DebugLog.log(e);
				}
			}
		}
		return "";
    }
    /**
     * Builds the cache file name from fileName: the literal "root" is kept as is, and any other
     * name goes through SyncUtils.formatDir. The name is then URL-encoded as UTF-8 and passed
     * through ListController.replaceBlank. The file goes in the SHA-256 server folder when that
     * folder exists or can be made, else in the cache root. Returns true once the content is
     * written and closed, and false if the cache dir is not writable or an IOException occurs.
     */
    public static boolean write(QCL_Server server, String fileName, String content, Context context) {
    	File root = context.getCacheDir();
    	String folderName = "root";
    	if (!"root".equals(fileName)){
    		folderName = SyncUtils.formatDir(fileName);
    	}

    	try {
			fileName = URLEncoder.encode(folderName,"UTF-8");
    		folderName = ListController.replaceBlank(fileName); 
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        String serverDirectory       = "";
        if(server != null && !server.getUniqueID().isEmpty()){
            serverDirectory = QCL_HashUtil.computeSha256HexString(server.getUniqueID());
            serverDirectory += "/";
            if(!checkDirectory(root, serverDirectory)){
                serverDirectory = "";
            }
        }
        
        if (root.canWrite()) {
            try {
    			File filePath = new File(root, serverDirectory+folderName);
    			DebugLog.log("file path: " + filePath.getAbsolutePath());
    			FileWriter fw = new FileWriter(filePath);
    		    BufferedWriter out = new BufferedWriter(fw);
    		    try {
    		        out.write(content);
    		        out.flush();
    		    } finally {
    		        out.close();
    		    }
    			return true;
    			
            } catch (IOException e) {
            	DebugLog.log(e);
            } 
        }
        return false;
    }

    /**
     * Opens and at once closes the file in the app's private files area, and returns false only
     * when opening throws FileNotFoundException.
     */
    public static boolean isFileExist(Context context, String fileName){
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName);
            try {
                fis.close();
            } catch (IOException e) {
                DebugLog.log(e);
            }
            return true;
        } catch (FileNotFoundException e) {
            DebugLog.log(e);
            return false;
        }
    }
    
	/**
	 * Reads byte by byte, keeping each byte as a char from 0 to 255. It then turns those chars
	 * back into the same bytes with ISO-8859-1 and decodes them as UTF-8, so multi-byte text comes
	 * back whole; e.g. bytes C3 A9 become "é". A missing file or a read error gives "".
	 */
	public static String read(Context context, String fileName){ 
		FileInputStream fis = null;
	    StringBuffer sb = new StringBuffer();
		try {
			fis = context.openFileInput(fileName);
            int ch;
			while((ch=fis.read())!=-1){
				sb.append((char)ch);
			}  
			fis.close();
			return new String(sb.toString().getBytes("ISO-8859-1"),"UTF-8");
		} catch (FileNotFoundException e) {
			DebugLog.log(e);
			return "";
		} catch (IOException e) {
			DebugLog.log(e);
			return "";
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					DebugLog.log(e);
				}
			}
		}
	}
	
	/**
	 * MODE_PRIVATE replaces any earlier file of that name, and getBytes() encodes content with the
	 * platform default charset. Any FileNotFoundException or IOException sets isException, so the
	 * method returns false.
	 */
	public static boolean write(Context context, String fileName, String content){
	    boolean isException = false;
    	FileOutputStream fos = null;
		try {			
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);		
			fos.write(content.getBytes());
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			isException = true;
		} catch (IOException e) {
			isException = true;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					DebugLog.log(e);
				}
			}
		}
		
		if (isException) {
			return false;
		} else {
			return true;
		}
	}
}
