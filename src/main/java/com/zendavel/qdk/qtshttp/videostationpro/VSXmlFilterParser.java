/*
 * Parses a SAX stream of filter options into a VSXmlFilterResult with id and name lists for genre,
 * year, actor and director. Each id or name end tag appends to a pair of temporary lists, and a
 * FileItem end pads the shorter of the two so they stay paired. When a genre, year, actor or
 * director element closes, both temporary lists are copied in order into that category's lists and
 * reset. Element names match without regard to case, except QDocRoot, which starts a fresh static
 * result read through getXMLData.
 */
package com.zendavel.qdk.qtshttp.videostationpro;

import com.zendavel.qdk.qtshttpapi.photostation.XMLGettersSettersListV2;
import com.zendavel.qdk.qtshttpapi.photostation.XMLHandlerListV2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VSXmlFilterParser extends DefaultHandler {
    public static VSXmlFilterResult data;
    String elementValue = null;
    StringBuffer sb = new StringBuffer();

    public static VSXmlFilterResult getXMLData() {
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
            data = new VSXmlFilterResult();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (data != null) {
            elementValue = sb.toString();
            // ids and names are collected in temporary lists and moved to the category list when it closes
            if (localName.equalsIgnoreCase("status")) {
                data.setStatus(elementValue);
            } else if (localName.equalsIgnoreCase("genre")) {
                // Example: two FileItems under genre giving ids 3 and "" and names Drama and
                // Comedy copy across in that order, so genre id i matches genre name i.
                for (int i = 0; i < data.getTmpIdList().size(); i++) {
                    data.setGenreIdList(data.getTmpIdList().get(i));
                }

                for (int i = 0; i < data.getTmpNameList().size(); i++) {
                    data.setGenreNameList(data.getTmpNameList().get(i));
                }

                data.resetTmpList();
            } else if (localName.equalsIgnoreCase("year")) {
                for (int i = 0; i < data.getTmpIdList().size(); i++) {
                    data.setYearIdList(data.getTmpIdList().get(i));
                }

                for (int i = 0; i < data.getTmpNameList().size(); i++) {
                    data.setYearNameList(data.getTmpNameList().get(i));
                }

                data.resetTmpList();
            } else if (localName.equalsIgnoreCase("actor")) {
                for (int i = 0; i < data.getTmpIdList().size(); i++) {
                    data.setActorIdList(data.getTmpIdList().get(i));
                }

                for (int i = 0; i < data.getTmpNameList().size(); i++) {
                    data.setActorNameList(data.getTmpNameList().get(i));
                }

                data.resetTmpList();
            } else if (localName.equalsIgnoreCase("director")) {
                for (int i = 0; i < data.getTmpIdList().size(); i++) {
                    data.setDirectorIdList(data.getTmpIdList().get(i));
                }

                for (int i = 0; i < data.getTmpNameList().size(); i++) {
                    data.setDirectorNameList(data.getTmpNameList().get(i));
                }

                data.resetTmpList();
            } else if (localName.equalsIgnoreCase("FileItem")) {
                // A FileItem adds nothing itself; it only evens out the id and name entries it
                // left behind.
                fillEmptyString();
            } else if (localName.equalsIgnoreCase("id")) {
                data.setTmpIdList(elementValue);

            } else if (localName.equalsIgnoreCase("name")) {
                data.setTmpNameList(elementValue);
            }

            elementValue = "";
        }
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    /**
     * Pads the shorter of the temporary id and name lists with an empty value.
     */
    private static void fillEmptyString() {
        // Each check adds one entry, so the lists are evened when a FileItem misses one of the
        // two: with ids [3] and names [Drama, Comedy], ids become [3, ""].
        if (data.getTmpNameList().size() > data.getTmpIdList().size()) {
            data.setTmpIdList("");
        }

        if (data.getTmpIdList().size() > data.getTmpNameList().size()) {
            data.setTmpNameList("");
        }
    }
}
