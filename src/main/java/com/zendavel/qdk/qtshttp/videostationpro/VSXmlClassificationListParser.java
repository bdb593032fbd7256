/*
 * Fills a VSXmlClassificationListResult from SAX events for a list of subtypes. Start tags clear
 * the text buffer, and QDocRoot also creates a fresh result. End tags file the buffered text by
 * element name, and a subtype end raises the item count and pads lagging field lists with "" so
 * the five lists stay index-aligned. Element names are matched without regard to case, except
 * QDocRoot, and the result sits in a static field that getXMLData pads once more and returns.
 */
package com.zendavel.qdk.qtshttp.videostationpro;

import com.zendavel.qdk.qtshttpapi.photostation.XMLGettersSettersListV2;
import com.zendavel.qdk.qtshttpapi.photostation.XMLHandlerListV2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VSXmlClassificationListParser extends DefaultHandler {
    public static VSXmlClassificationListResult data;
    String elementValue = null;
    StringBuffer sb = new StringBuffer();

    public static VSXmlClassificationListResult getXMLData() {
        fillEmptyString();
        return data;
    }

    public static void setXMLData(XMLGettersSettersListV2 user) {
        XMLHandlerListV2.data = user;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Clearing at every start tag means that at a leaf's end sb holds only that leaf's text;
        // characters can arrive in several chunks, which is why they are appended.
        sb.delete(0, sb.length());
        if (localName.equals("QDocRoot")) {
            data = new VSXmlClassificationListResult();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // End tags before any QDocRoot start tag are ignored, since no result exists yet to fill.
        if (data != null) {
            elementValue = sb.toString();
            if (localName.equalsIgnoreCase("status")) {
                data.setStatus(elementValue);
            } else if (localName.equalsIgnoreCase("subtype")) {
                data.increaseItemCount();
                fillEmptyString();
            } else if (localName.equalsIgnoreCase("id")) {
                data.setId(elementValue);
            } else if (localName.equalsIgnoreCase("name")) {
                data.setName(elementValue);
            } else if (localName.equalsIgnoreCase("dbSource")) {
                data.setDbSource(elementValue);
            } else if (localName.equalsIgnoreCase("dbLang")) {
                data.setDbLang(elementValue);
            } else if (localName.equalsIgnoreCase("InternalSubType")) {
                data.setInternalSubType(elementValue);
            }

            elementValue = "";
        }
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    /**
     * Pads each field list with an empty value up to the current item count.
     */
    private static void fillEmptyString() {
        int itemCount = data.getItemCount();
        // Each list gains at most one "" per call: at a subtype end with count 4 and three names
        // stored, the Name list grows to four.
        if (data.getId().size() < itemCount) {
            data.setId("");
        }

        if (data.getName().size() < itemCount) {
            data.setName("");
        }

        if (data.getDbSource().size() < itemCount) {
            data.setDbSource("");
        }

        if (data.getDbLang().size() < itemCount) {
            data.setDbLang("");
        }

        if (data.getInternalSubType().size() < itemCount) {
            data.setInternalSubType("");
        }
    }
}
