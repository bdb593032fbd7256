/*
 * Parses a SAX stream describing video collections into a VSXmlCollectionResult. A QDocRoot start
 * tag creates the result, every start tag clears the text buffer, and each end tag stores the
 * buffered text in the per-field list named after its element, matched without regard to case.
 * When a FileItem closes, the data count rises and fillEmptyString appends "" to each field list
 * shorter than that count, keeping index i of every list on the same item. getXMLData pads once
 * more and returns the shared static result.
 */
package com.zendavel.qdk.qtshttp.videostationpro;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VSXmlCollectionParser extends DefaultHandler {
    /**
     * Static, so every parser instance and caller sees one result; each QDocRoot start tag swaps
     * in a new one, dropping the previous parse's data.
     */
    public static VSXmlCollectionResult data;
    String elementValue = null;
    StringBuffer sb = new StringBuffer();

    public static VSXmlCollectionResult getXMLData() {
        fillEmptyString();
        return data;
    }

    /**
     * Replaces the shared result directly; the next QDocRoot start tag in any parse overwrites it
     * again.
     */
    public static void setXMLData(VSXmlCollectionResult user) {
        VSXmlCollectionParser.data = user;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // Only text after the most recent start tag stays, so a leaf's end sees its own text,
        // while a FileItem end sees only trailing text, which it does not use.
        sb.delete(0, sb.length());
        if (localName.equals("QDocRoot")) {
            data = new VSXmlCollectionResult();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // End tags before a QDocRoot start tag are skipped, since there is no result to fill.
        if (data != null) {
            elementValue = sb.toString();
            if (localName.equalsIgnoreCase("status")) {
                data.setStatus(elementValue);
            } else if (localName.equalsIgnoreCase("FileItem")) {
                // Raising the count before padding is what makes the check work: with five items
                // stored and this one lacking owner, count 6 against an Owner size of 5 appends ""
                // at index 5.
                data.increaseDataCount();
                fillEmptyString();
            } else if (localName.equalsIgnoreCase("iVideoAlbumId")) {
                data.setiVideoAlbumId(elementValue);
            } else if (localName.equalsIgnoreCase("cAlbumTitle")) {
                data.setcAlbumTitle(elementValue);
            } else if (localName.equalsIgnoreCase("DateCreated")) {
                data.setDateCreated(elementValue);
            } else if (localName.equalsIgnoreCase("DateModified")) {
                data.setDateModified(elementValue);
            } else if (localName.equalsIgnoreCase("albumType")) {
                data.setAlbumType(elementValue);
            } else if (localName.equalsIgnoreCase("iAlbumCover")) {
                data.setiAlbumCover(elementValue);
            } else if (localName.equalsIgnoreCase("Config")) {
                data.setConfig(elementValue);
            } else if (localName.equalsIgnoreCase("InvalidFlag")) {
                data.setInvalidFlag(elementValue);
            } else if (localName.equalsIgnoreCase("ProtectionStatus")) {
                data.setProtectionStatus(elementValue);
            } else if (localName.equalsIgnoreCase("owner")) {
                data.setOwner(elementValue);
            } else if (localName.equalsIgnoreCase("expiration")) {
                data.setExpiration(elementValue);
            } else if (localName.equalsIgnoreCase("VideoCount")) {
                data.setVideoCount(elementValue);
            } else if (localName.equalsIgnoreCase("coverWidth")) {
                data.setCoverWidth(elementValue);
            } else if (localName.equalsIgnoreCase("coverHeight")) {
                data.setCoverHeight(elementValue);
            } else if (localName.equalsIgnoreCase("coverCode")) {
                data.setCoverCode(elementValue);
            } else if (localName.equalsIgnoreCase("qts")) {
                data.setQts(elementValue);
            } else if (localName.equalsIgnoreCase("public")) {
                // The public element is kept as Opened, so callers read it back with getOpened.
                data.setOpened(elementValue);
            } else if (localName.equalsIgnoreCase("shared")) {
                data.setShared(elementValue);
            } else if (localName.equalsIgnoreCase("editbyo")) {
                data.setEditbyo(elementValue);
            }

            elementValue = "";
        }
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

    private static void fillEmptyString() {
        // Compares each list size with the count and adds at most one "" per list per call, so a
        // list catches up by a single missing field per item.
        int dataCount = data.getDataCount();
        if (data.getiVideoAlbumId().size() < dataCount) {
            data.setiVideoAlbumId("");
        }

        if (data.getcAlbumTitle().size() < dataCount) {
            data.setcAlbumTitle("");
        }

        if (data.getDateCreated().size() < dataCount) {
            data.setDateCreated("");
        }

        if (data.getDateModified().size() < dataCount) {
            data.setDateModified("");
        }

        if (data.getAlbumType().size() < dataCount) {
            data.setAlbumType("");
        }

        if (data.getiAlbumCover().size() < dataCount) {
            data.setiAlbumCover("");
        }

        if (data.getConfig().size() < dataCount) {
            data.setConfig("");
        }

        if (data.getInvalidFlag().size() < dataCount) {
            data.setInvalidFlag("");
        }

        if (data.getProtectionStatus().size() < dataCount) {
            data.setProtectionStatus("");
        }

        if (data.getOwner().size() < dataCount) {
            data.setOwner("");
        }

        if (data.getExpiration().size() < dataCount) {
            data.setExpiration("");
        }

        if (data.getVideoCount().size() < dataCount) {
            data.setVideoCount("");
        }

        if (data.getCoverWidth().size() < dataCount) {
            data.setCoverWidth("");
        }

        if (data.getCoverHeight().size() < dataCount) {
            data.setCoverHeight("");
        }

        if (data.getCoverCode().size() < dataCount) {
            data.setCoverCode("");
        }

        if (data.getQts().size() < dataCount) {
            data.setQts("");
        }

        if (data.getOpened().size() < dataCount) {
            data.setOpened("");
        }

        if (data.getShared().size() < dataCount) {
            data.setShared("");
        }

        if (data.getEditbyo().size() < dataCount) {
            data.setEditbyo("");
        }

    }
}
