package com.zendavel.qsync.common.nassystem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX handler for the NAS network settings reply (sysRequest.cgi?subfunc=net_setting), read by
 * AuthController.getMAC0 through QCL_SaxXMLParser.
 * Every element named MAC followed by a number (MAC0, MAC1, ...) is one interface address, kept in
 * document order in getAllMacAddressList. An element named MAC, mac or AMac alone is the single
 * address that getMacAddress returns; the caller falls back to it when the list gives nothing.
 */
public class XMLGettersSettersGetAllMacAddress extends DefaultHandler {

    private ArrayList<String> mAllMacAddressList = new ArrayList<String>();
    private String mMacAddress = "";
    private StringBuilder mValue = new StringBuilder();

    public ArrayList<String> getAllMacAddressList() {
        return mAllMacAddressList;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        mValue.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The parser is not namespace aware, so the name comes in qName.
        String name = (localName != null && localName.length() > 0) ? localName : qName;
        String value = mValue.toString().trim();
        mValue.setLength(0);
        if (name == null || value.isEmpty()) {
            return;
        }
        if (name.matches("(?i)MAC\\d+")) {
            mAllMacAddressList.add(value);
        } else if (name.equalsIgnoreCase("MAC") || name.equalsIgnoreCase("AMac")) {
            mMacAddress = value;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        mValue.append(ch, start, length);
    }
}
