/*
 * Builds a TV show list result from a video station XML reply by acting as a SAX content handler.
 * As elements close, the parser fills the static data field, so every instance shares one result,
 * and each new document root replaces it. Each per-item field is kept as a list. After every
 * FileItem the lists are padded with empty strings, so index i means item i in all of them.
 * Callers parse first, then read the result through getXMLData.
 */
package com.zendavel.qdk.qtshttp.videostationpro;

import com.zendavel.qdk.qtshttpapi.photostation.XMLGettersSettersListV2;
import com.zendavel.qdk.qtshttpapi.photostation.XMLHandlerListV2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VSXmlTVshowListParser extends DefaultHandler
{
	/**
	 * Static, so the most recent parse by any instance decides what getXMLData returns; it stays
	 * null until a QDocRoot start tag is seen.
	 */
	public static VSXmlTVshowListResult data;
	String elementValue = null;	
	/**
	 * Character data can arrive in several chunks, so text is appended here and only read at the
	 * end tag.
	 */
	StringBuffer sb = new StringBuffer();
	
	/**
	 * Call only after parsing a document that has a QDocRoot element, because fillEmptyString
	 * reads data without a null check. It pads the lists once more before returning the result.
	 */
	public static VSXmlTVshowListResult getXMLData()
	{
		VSXmlTVshowListParser.fillEmptyString();
		return data;
	}
	
	// Stores the buffer in the shared photo station list handler, not in this parser
	public static void setXMLData(XMLGettersSettersListV2 tagbuffer)
	{
		XMLHandlerListV2.data = tagbuffer;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Clearing at every start tag means a leaf element's end tag sees only its own text. A
		// parent end tag such as FileItem sees the last child's text plus any trailing whitespace,
		// and the FileItem branch does not use it.
		sb.delete(0, sb.length());
		
		// The root match is case-sensitive, while the field tags below ignore case; a second
		// QDocRoot discards everything parsed before it.
		if (localName.equals("QDocRoot"))
		{
			data=new VSXmlTVshowListResult();
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// End tags seen before any QDocRoot are ignored.
		if(data !=null)
		{
			elementValue = sb.toString();
			if (localName.equalsIgnoreCase("status")) 
			{
				data.setStatus(elementValue);
			}
			else if(localName.equalsIgnoreCase("showCount")) 
			{
				data.setTVshowCount(elementValue);
			}
			else if (localName.equalsIgnoreCase("FileItem"))
			{
				// The item is counted first and the lists padded after, so any field this FileItem
				// lacked gets an empty entry at the new index. For example, with three items and
				// tv_name seen only twice, tv_name gains "" as its third entry.
				data.increaseItemCount();
				VSXmlTVshowListParser.fillEmptyString();
			}
			else if(localName.equalsIgnoreCase("MediaType")) 
			{
				data.setMediaType(elementValue);
			}
			else if(localName.equalsIgnoreCase("tv_name")) 
			{
				data.setTVname(elementValue);
			}
			else if(localName.equalsIgnoreCase("season_list")) 
			{
				data.setSeasonList(elementValue);
			}
			else if(localName.equalsIgnoreCase("tv_id")) 
			{
				data.setId(elementValue);
			}
			else if(localName.equalsIgnoreCase("extIDBId")) 
			{
				data.setImdbId(elementValue);
			}
			else if(localName.equalsIgnoreCase("extOutline")) 
			{
				data.setOutline(elementValue);
			}
			else if(localName.equalsIgnoreCase("extActors")) 
			{
				data.setActors(elementValue);
			}
			else if(localName.equalsIgnoreCase("extGenre")) 
			{
				data.setGenre(elementValue);
			}
			else if(localName.equalsIgnoreCase("extCreators")) 
			{
				data.setCreators(elementValue);
			}
			else if(localName.equalsIgnoreCase("extRating")) 
			{
				data.setRating(elementValue);
			}
			else if(localName.equalsIgnoreCase("maxSeason")) 
			{
				data.setMaxSeason(elementValue);
			}
			else if(localName.equalsIgnoreCase("first_video")) 
			{
				data.setFirstVideoMediaId(elementValue);
			}
			else if(localName.equalsIgnoreCase("recently_play_id")) 
			{
				data.setRecentlyPlayMediaId(elementValue);
			}
			else if(localName.equalsIgnoreCase("recently_play_season")) 
			{
				data.setRecentlyPlaySeason(elementValue);
			}
			else if(localName.equalsIgnoreCase("recently_play_season_order"))
			{
				data.setRecentlyPlaySeasonOrder(elementValue);
			}
			else if(localName.equalsIgnoreCase("recently_play_progress")) 
			{
				data.setRecentlyPlayProgress(elementValue);
			}
			else if(localName.equalsIgnoreCase("recently_play_lastUpdate")) 
			{
				data.setRecentlyPlayLastUpdate(elementValue);
			}
			else if(localName.equalsIgnoreCase("videoCount")) 
			{
				data.setVideoCount(elementValue);
			}
			else if(localName.equalsIgnoreCase("PosterPath")) 
			{
				data.setPosterPath(elementValue);
			}
			else if(localName.equalsIgnoreCase("AirDate")) 
			{
				data.setAirDate(elementValue);
			}			
			elementValue = "";
		}
		
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		sb.append(ch, start, length); 	
	}
	
	// Pads every field list with "" so that each list has one entry per item
	private static void fillEmptyString()
	{
		// Each check appends at most one entry, so the lists stay aligned only while this runs
		// after every FileItem and each setter adds one entry per call.
		int xmlDataSize = data.getItemCount();
		
		if(data.getMediaType().size()<xmlDataSize)
		{
			data.setMediaType("");
		}
		
		if(data.getTVname().size()<xmlDataSize)
		{
			data.setTVname("");
		}
		
		if(data.getId().size()<xmlDataSize)
		{
			data.setId("");
		}
		
		if(data.getSeasonList().size()<xmlDataSize)
		{
			data.setSeasonList("");
		}
		
		if(data.getImdbId().size()<xmlDataSize)
		{
			data.setImdbId("");
		}
		
		if(data.getOutline().size()<xmlDataSize)
		{
			data.setOutline("");
		}		
		
		if(data.getActors().size()<xmlDataSize)
		{
			data.setActors("");
		}
		
		if(data.getGenre().size()<xmlDataSize)
		{
			data.setGenre("");
		}
		
		if(data.getCreators().size()<xmlDataSize)
		{
			data.setCreators("");
		}
		
		if(data.getRating().size()<xmlDataSize)
		{
			data.setRating("");
		}
		
		if(data.getMaxSeason().size()<xmlDataSize)
		{
			data.setMaxSeason("");
		}
		
		if(data.getFirstVideoMediaId().size()<xmlDataSize)
		{
			data.setFirstVideoMediaId("");
		}
		
		if(data.getRecentlyPlayMediaId().size()<xmlDataSize)
		{
			data.setRecentlyPlayMediaId("");
		}
		
		if(data.getRecentlyPlaySeason().size()<xmlDataSize)
		{
			data.setRecentlyPlaySeason("");
		}
		
		if(data.getRecentlyPlaySeasonOrder().size()<xmlDataSize)
		{
			data.setRecentlyPlaySeasonOrder("");
		}
		
		if(data.getRecentlyPlayProgress().size()<xmlDataSize)
		{
			data.setRecentlyPlayProgress("");
		}
		
		if(data.getRecentlyPlayLastUpdate().size()<xmlDataSize)
		{
			data.setRecentlyPlayLastUpdate("");
		}
		
		if(data.getVideoCount().size()<xmlDataSize)
		{
			data.setVideoCount("");
		}
		
		if(data.getPosterPath().size()<xmlDataSize)
		{
			data.setPosterPath("");
		}
		
		if(data.getAirDate().size()<xmlDataSize)
		{
			data.setAirDate("");
		}
	}
}
