package com.lanmetro.common.library.parser;

import com.lanmetro.common.library.util.QCL_CommonFunctions;

/**
 * A DOM parse of an XML answer; its tag lookups are those of QCL_CommonFunctions.
 */
public class QCL_DocXMLParser extends QCL_CommonFunctions {

    public QCL_DocXMLParser(String xml) {
        super(xml);
    }
}
