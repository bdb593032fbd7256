/*
 * Wraps a DOM Document parsed once from an XML string in the constructor, and its instance getters
 * look elements up by tag name. Static helpers read a themed dimension, restart the app at its
 * launcher, kill the process, check file names and compare dotted version strings. When parsing
 * fails, doc stays null and getTagValue returns an empty string, but getAttribute, getXMLNodeCount
 * and getTagValueByIndex dereference doc and need a successful parse.
 */
package com.lanmetro.common.library.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.TypedValue;

import androidx.annotation.AttrRes;

import com.lanmetro.common.library.datastruct.QCL_Server;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class QCL_CommonFunctions {

	Document doc;
	String xmlString;
	DocumentBuilderFactory factory;
	DocumentBuilder db;
	InputSource inStream;
    public static int getAttributeResInInt(Context context, @AttrRes int attr){
        int resId = 0;
        try {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(attr, value, true);
            int[] attrID = { attr };
            // value.data is used as a style resource id, and attr is read from that style as a
            // pixel size. The result is -1 when the style does not set it and 0 when any step
            // throws.
            TypedArray a = context.obtainStyledAttributes(value.data, attrID);
            resId = a.getDimensionPixelSize(0, -1);
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }


	public QCL_CommonFunctions(String xmlstr){
		xmlString = xmlstr;
		try{
			factory = DocumentBuilderFactory.newInstance();
			db  = factory.newDocumentBuilder();
			// never resolve external entities
			db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlString));
			
			doc = db.parse(inStream);
		
		}catch(Exception e){
			// The exception is not reported, so a bad string just leaves doc null.
			e.getMessage();
		}
	}
	
	/**
	 *    Return Tag Value
	 */
	public final String getTagValue(String tag) {
		
		String result = "";
		if(doc != null){
			NodeList nl = doc.getElementsByTagName(tag);
			// Only the first element with this tag counts, and only its first child's text,
			// trimmed; a first child that is an element has a null value and gives an empty
			// string.
			Element e = (Element) nl.item(0);
			if(e != null){
				if(e.hasChildNodes()){
					if(e.getFirstChild().getNodeValue() != null && e.getFirstChild().getNodeValue().length() != 0){
						result = e.getFirstChild().getNodeValue().trim();
					}
				}
			}
		}
		if(result == null)	result = "";
		return result;

	}

	public final String getAttribute(String tag,String attributeName) {
		
		String result = "";
		// The tag must exist, because item(0) is null otherwise and the call throws; an absent
		// attribute gives an empty string.
		NamedNodeMap nl = doc.getElementsByTagName(tag).item(0).getAttributes();
		for(int i = 0 ;i  < nl.getLength() ; i++){
			if(nl.item(i).getNodeName().equals(attributeName)){
				result = nl.item(i).getNodeValue();
			}
		}
		return result;

	}
	public final Document getDoc(){
		return doc;
	}
	
	public final int getXMLNodeCount(String tag)
	{
		NodeList nl = doc.getElementsByTagName(tag);
		if(nl != null)
		{
			return nl.getLength();
		}
		return 0;
	}
	
	/**
	 *    Return Tag Value
	 */
	public final String getTagValueByIndex(String tag, int index)
	{
		NodeList nl = doc.getElementsByTagName(tag);
		Node e = null;
		
		if(nl != null)
		{
			// An index past the end falls back to the first match: with 3 matches, index 5 reads
			// item 0. A negative index or no match gives a null node and a null result, while an
			// element without children gives an empty string.
			if(index<nl.getLength()){
				e = nl.item(index);
			}
			else{
				e = nl.item(0);
			}
		}	
	
		if(e != null)
		{
			return e.getFirstChild()!=null ? e.getFirstChild().getNodeValue() : "";
		}
		
		return null;
	}
	
	/**
	 * A library cannot name the app's login screen, so the app's launcher is opened: it leads on
	 * to the login.
	 */
	public static void backToLogin(Context context,QCL_Server ser){
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("server", ser);
		context.startActivity(intent);
	}
	
	public static void killProcess(Context context)
	{
		// Notifications are cleared first because nothing runs after the process is killed.
		NotificationManager ns = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ns.cancelAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static String getRefinedFileName(String fileName){
		return fileName.trim();
	}
	
	public static boolean validateFileName(String fileName){

		// Rejects a name that is blank after trimming or that holds any of / | \ : ? * < > or a
		// double quote.
		return (!getRefinedFileName(fileName).equals("") && !fileName.contains("/") && !fileName.contains("|")&& 
		!fileName.contains("\\")&& !fileName.contains(":")&& !fileName.contains("?")&& !fileName.contains("*")&& 
		!fileName.contains("<")&& !fileName.contains(">")&& !fileName.contains("\""));
	}

    public static int compareVersion(String currentVersion, String targetVersion){
        try
        {
            if(targetVersion == null)    return 1;
            // Compares dot-separated numeric parts from left to right, padding the shorter version
            // with zeros: "1.10" against "1.9" gives 1, and "1.0" against "1" gives 0. A null
            // target gives 1, while a non-numeric part or a null current version throws inside the
            // try and gives 0.
            String[] versionAArr = currentVersion.split("\\.");
            String[] versionBArr = targetVersion.split("\\.");
            int size = Math.max(versionAArr.length,versionBArr.length);
            for(int i=0;i<size;i++)
            {
                int a = (i < versionAArr.length) ? Integer.parseInt(versionAArr[i]) : 0;
                int b = (i < versionBArr.length) ? Integer.parseInt(versionBArr[i]) : 0;
                if(a < b)    return -1;
                else if(a > b)    return 1;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }
}
