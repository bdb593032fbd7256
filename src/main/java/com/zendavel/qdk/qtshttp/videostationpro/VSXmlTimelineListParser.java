/*
 * Turns a video station timeline reply into year-month groups, each holding per-day date and count
 * entries, by acting as a SAX handler. A YearMonth end tag opens a new group and a d end tag opens
 * a new day in it. Later tags write into the latest group and day, kept in the static data field.
 */
package com.zendavel.qdk.qtshttp.videostationpro;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VSXmlTimelineListParser extends DefaultHandler
{
	public static VSXmlTimelineListResult data;
	String elementValue = null;	
	StringBuffer sb = new StringBuffer();
	
	public static VSXmlTimelineListResult getXMLData()
	{
		if (data != null)
		{
			VSXmlTimelineListParser.fillEmptyString();
		}
		return data;
	}
	
	public static void setXMLData(VSXmlTimelineListResult tagbuffer)
	{
		data = tagbuffer;
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		sb.delete(0, sb.length());
		
		if (localName.equals("QDocRoot"))
		{
			data=new VSXmlTimelineListResult();
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Blank items are created on every end tag, but only the YearMonth and d branches store
		// them, so each stored group or day is a separate object.
		VSXmlDateItem tmpDateItem = new VSXmlDateItem();
		VSXmlTimelineItem tmpTimelineItem = new VSXmlTimelineItem();
		tmpTimelineItem.clean();
		tmpDateItem.clean();
		
		if(data !=null)
		{
			elementValue="";
			elementValue = sb.toString();
			if (localName.equalsIgnoreCase("status")) 
			{
				data.setStatus(elementValue);
			}
			else if(localName.equalsIgnoreCase("YearMonth")) 
			{
				// Resetting the date count makes day indices restart at zero for each group. After
				// two YearMonth tags the timeline count is 2, so Year, Month and Count write to
				// index 1.
				data.increaseTimelineCount();
				data.ResetDateCount();
				tmpTimelineItem.clean();
				data.addTimeline(tmpTimelineItem);
				data.setTimelineYearMonth(data.getTimelineCount()-1,elementValue);
			}
			else if(localName.equalsIgnoreCase("Year")) 
			{
				data.setTimelineYear(data.getTimelineCount()-1,elementValue);
			}
			else if(localName.equalsIgnoreCase("Month")) 
			{
				data.setTimelineMonth(data.getTimelineCount()-1,elementValue);
			}
			else if(localName.equalsIgnoreCase("Count")) 
			{
				data.setTimelineCount(data.getTimelineCount()-1,elementValue);
			}
			else if(localName.equalsIgnoreCase("d")) 
			{
				data.increaseDateCount();
				tmpDateItem.clean();
				data.setTimelineDateItem(data.getTimelineCount()-1,tmpDateItem);
				data.setTimelineDateItemDate(data.getTimelineCount()-1,data.getDateCount()-1,elementValue);
			}
			else if(localName.equalsIgnoreCase("c")) 
			{
				// Assumes a d tag came earlier in this group; otherwise the date index is -1.
				data.setTimelineDateItemCount(data.getTimelineCount()-1,data.getDateCount()-1,elementValue);
			}
		}
		
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		sb.append(ch, start, length); 	
	}
	
	private static void fillEmptyString()
	{
		// When fewer groups are stored than were counted, the entry at the last counted index is
		// cleaned.
		int xmlDataSize = data.getTimelineCount();
		if(data.getTimelinelist().size()<xmlDataSize)
		{
			data.cleanTimelineltem(xmlDataSize-1);
		}
	}
}
