package com.lanmetro.common.library.parser;

import com.lanmetro.debugtools.DebugLog;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Runs a SAX handler over an XML answer. The handler collects what it needs while the parse runs;
 * getParseData() hands it back.
 */
public class QCL_SaxXMLParser {

    private DefaultHandler mHandler;

    /** Parses xml with handler at once; a parse error is logged and leaves what was collected. */
    public QCL_SaxXMLParser(String xml, DefaultHandler handler) {
        mHandler = handler;
        if (xml == null || handler == null) {
            return;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), handler);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /** @return the handler given to the constructor, filled by the parse. */
    public Object getParseData() {
        return mHandler;
    }
}
