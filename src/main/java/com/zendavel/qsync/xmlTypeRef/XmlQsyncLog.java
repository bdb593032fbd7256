package com.zendavel.qsync.xmlTypeRef;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Root of the XML Qsync log reply (qboxRequest.cgi genQboxLog). ListController.parseXmlQsyncLog
 * only checks that the reply parses; no caller reads its entries, so none are mapped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class XmlQsyncLog {
}
