package com.zendavel.qsync.common;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zendavel.qsync.QsyncSplash;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Wraps one DOM document parsed in the constructor from an XML string. All lookups take the first
 * matching element unless an index is given.
 */
public class CommonFunctions {

	String xmlString;

	DocumentBuilderFactory factory;

	DocumentBuilder db;

	InputSource inStream;

	Document doc;

	/**
	 * constructor
	 * 
	 * @param xml
	 *            string
	 */
	public CommonFunctions(String xml) {
		xmlString = xml;
		try {
			factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities; parsers lacking these features still parse
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
			}
			db = factory.newDocumentBuilder();
			inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xmlString));
			doc = db.parse(inStream);
		} catch (Exception e) {
			e.getMessage();
			return;
		}

	}

	/**
	 * getting value by tag
	 * 
	 * @param name
	 *            tag name
	 * @return tag value
	 */
	public final String getTagValue(String name) {
		// Returns the trimmed text of the first element with this tag. It returns "" when the tag
		// is missing, has no children, or its first child's value is empty. Example: <a> x </a>
		// gives "x".
		String value = "";
		if (doc != null) {
			Element element = (Element) doc.getElementsByTagName(name).item(0);
			if (element != null
					&& (element.hasChildNodes() && element.getFirstChild().getNodeValue() != null
							&& (element.getFirstChild()
							.getNodeValue().length() != 0)))
				value = element.getFirstChild().getNodeValue().trim();

		}

		return (null == value) ? "" : value;
	}

	/**
	 * get attribute by tag Name
	 * 
	 * @param tagName
	 *            tag name
	 * @param tatgAtrrName
	 *            attribute name
	 * @return tag attribute value
	 */
	public final String getAttribute(String tagName, String tatgAtrrName) {
		// Reads from the first element with tagName. It returns "" when that element has no
		// attribute with this name.
		String value = "";
		Node node = (doc == null) ? null : doc.getElementsByTagName(tagName).item(0);
		if (node == null)
			return value;
		NamedNodeMap na = node.getAttributes();
		for (int a = 0; a < na.getLength(); a++) {
			if (na.item(a).getNodeName().equals(
					tatgAtrrName))
				value = na.item(a).getNodeValue();


		}

		return value;
	}

	/**
	 * get XML document
	 * 
	 * @return xml doc
	 */
	public final Document getDoc() {
		return doc;
	}

    /**
     * get count of element
     * @param tag
     *            name
     * @return count
     */
    public final int getXMLNodeCount(String tag) {
        if (doc == null)
            return 0;
        NodeList objNodeList = doc.getElementsByTagName(tag);
        int nCount = 0;
        if(objNodeList != null)
            nCount = objNodeList.getLength();
        return nCount;
    }



    /**
	 * Get element value by tag name and index .
	 * @param tag Tag Name
     * @param index Element Idx
     * @return Tag Value
     */
	public final String getTagValueByIndex(String tag,int index) {
		// An index at or past the element count falls back to the first element. For example, with
		// 3 <f> elements, index 5 reads element 0. It returns null when no element matches,
		// including for a negative index, and "" when the element has no child.
		String value = "";
        Node elementNode = null;

        NodeList objNodeList = doc.getElementsByTagName(tag);
        if(objNodeList != null) {
            int nCount = objNodeList.getLength();
            if(index < nCount)
                elementNode = objNodeList.item(index);
            else
                elementNode = objNodeList.item(0);

        }
        if(elementNode != null){
            Node childElement = elementNode.getFirstChild();
            if(childElement != null)
                value = childElement.getNodeValue();
        }else
            return null;

		return value;
	}



	/**
	 * CLEAR_TOP removes activities above an existing QsyncSplash in the task. The server goes
	 * along as the "server" extra.
	 */
	public static void backToLogin(Context context, QCL_Server server) {
		Intent intent = new Intent();

		intent.setClass(context, QsyncSplash.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("server", server);
		context.startActivity(intent);
	}

	/**
	 * All of this app's notifications are cancelled first, so none remain after the process is
	 * killed.
	 */
	public static void killProcess(Context context) {
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static String getRefinedFileName(String fileName) {
		return fileName.trim();
	}

	/**
	 * Rejects names that are blank after trimming, or that contain / | \ : ? * < > or ". The
	 * character checks run on the untrimmed name, so " a.txt " passes. A null name throws.
	 */
	public static boolean validateFileName(String fileName) {
		boolean isValidate = true;
		String refinedFileName = getRefinedFileName(fileName);

		// check input text is empty
		if (refinedFileName.equals(""))
			return false;

		// check /
		if (fileName.contains("/"))
			return false;

		// check pipe
		if (fileName.contains("|"))
			return false;

		// check \
		if (fileName.contains("\\"))
			return false;

		// check colon
		if (fileName.contains(":"))
			return false;

		// check question
		if (fileName.contains("?"))
			return false;

		// check asterisk
		if (fileName.contains("*"))
			return false;

		// check less sign
		if (fileName.contains("<"))
			return false;

		// check more sign
		if (fileName.contains(">"))
			return false;

		// check quotation
		if (fileName.contains("\""))
			return false;

		return isValidate;
	}

	/**
	 * Rejects a leading "." or "/", for example ".hidden". The name is not trimmed, so " .hidden"
	 * passes, and so does "".
	 */
	public static boolean validateFileNameStartWith(String fileName) {
		boolean isValidate = true;

		// check dot
		if (fileName.startsWith("."))
			return false;

		// check /
		if (fileName.startsWith("/"))
			return false;

		return isValidate;
	}
}
