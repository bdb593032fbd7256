/*
 * Reads a video station tag list reply as a SAX handler, storing the status and each keyword into
 * the static data result created when QDocRoot starts. Text is gathered in sb between tags and
 * passed to the matching setter at the end tag. Callers then fetch the result through getXMLData.
 */
package com.zendavel.qdk.qtshttp.videostationpro;

import com.zendavel.qdk.qtshttpapi.photostation.XMLGettersSettersListV2;
import com.zendavel.qdk.qtshttpapi.photostation.XMLHandlerListV2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VSXmlTagListParser extends DefaultHandler
{
	public static VSXmlTagListResult data;
	String elementValue = null;	
	StringBuffer sb = new StringBuffer();
	
	public static VSXmlTagListResult getXMLData()
	{
		// fillEmptyString has an empty body, so the result comes back exactly as parsed, or null
		// if no root was seen.
		VSXmlTagListParser.fillEmptyString();
		return data;
	}
	
	// Stores the buffer in the shared photo station list handler, not in this parser
	public static void setXMLData(XMLGettersSettersListV2 tagbuffer)
	{
		XMLHandlerListV2.data = tagbuffer;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		sb.delete(0, sb.length());
		
		if (localName.equals("QDocRoot"))
		{
			data=new VSXmlTagListResult();
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if(data !=null)
		{
			elementValue = sb.toString();
			if (localName.equalsIgnoreCase("status")) 
			{
				data.setStatus(elementValue);
			}
			else if(localName.equalsIgnoreCase("keyword")) 
			{
				data.setKeyword(elementValue);
			}
			elementValue = "";
		}
		
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		sb.append(ch, start, length); 	
	}
	
	private static void fillEmptyString()
	{
	}
}
