/*
 * Turns a SAX event stream into a VSXmlBookmarkListResult: a QDocRoot start tag creates a fresh
 * result, character chunks collect in sb, and each end tag stores that text by element name. The
 * bid, Position and MarkName values land in parallel lists, and after each bookmark end
 * fillEmptyString pads whichever list fell behind, so index i in all three lists names one
 * bookmark. The result lives in a static field shared by every instance, replaced by each parse
 * and read through getXMLData.
 */
package com.zendavel.qdk.qtshttp.videostationpro;

import com.zendavel.qdk.qtshttpapi.photostation.XMLGettersSettersListV2;
import com.zendavel.qdk.qtshttpapi.photostation.XMLHandlerListV2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VSXmlBookmarkListParser extends DefaultHandler {
    public static VSXmlBookmarkListResult data;
    String elementValue = null;
    StringBuffer sb = new StringBuffer();

    public static VSXmlBookmarkListResult getXMLData() {
        fillEmptyString();
        return data;
    }

    public static void setXMLData(XMLGettersSettersListV2 user) {
        XMLHandlerListV2.data = user;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        sb.delete(0, sb.length());
        if (localName.equals("QDocRoot")) {
            data = new VSXmlBookmarkListResult();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (data != null) {
            elementValue = sb.toString();
            if (localName.equalsIgnoreCase("status")) {
                data.setStatus(elementValue);
            } else if (localName.equalsIgnoreCase("bookmark")) {
                data.increaseItemCount();
                // Runs after the count rises: with two bookmarks stored, a third lacking MarkName
                // sees count 3 against size 2, so "" goes in at index 2.
                fillEmptyString();
            } else if (localName.equalsIgnoreCase("bid")) {
                data.setBid(elementValue);
            } else if (localName.equalsIgnoreCase("Position")) {
                // Text that is not a float, an empty Position included, makes Float.parseFloat
                // throw NumberFormatException, which ends the parse.
                data.setPosition(Float.parseFloat(elementValue));
            } else if (localName.equalsIgnoreCase("MarkName")) {
                data.setMarkName(elementValue);
            }

            elementValue = "";
        }
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    private static void fillEmptyString() {
        int itemCount = data.getItemCount();
        if (data.getBid().size() < itemCount) {
            data.setBid("");
        }

        if (data.getPosition().size() < itemCount) {
            data.setPosition(0F);
        }

        if (data.getMarkName().size() < itemCount) {
            data.setMarkName("");
        }
    }
}
