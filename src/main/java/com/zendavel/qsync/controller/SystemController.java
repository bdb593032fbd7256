/*
 * Queries a NAS for its system settings over HTTP and reads values out of the XML reply with the
 * W3C DOM API. getIsForceSsl builds the request from the session, checks the authPassed tag, and
 * only then hands the parsed document to parseForceSsl. parseFirmwareVersion walks a document the
 * same way to find the firmware version. Failures are logged and turned into a default, false or
 * "", rather than thrown.
 */
package com.zendavel.qsync.controller;

import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SystemController {
	
	public static boolean getIsForceSsl(QCL_Session session) {
		boolean forceSsl = false;
		try {
			// The URL is a plain concatenation of the session's SSL prefix, host and port, so
			// those getters must supply any scheme text and port separator themselves.
			String httpURLWithoutSid = session.getSSL()
					+ session.getServerHost()
					+ session.getPort()
					+ "/cgi-bin/sys/sysRequest.cgi?subfunc=sys_setting&sid=";
			String httpURL = httpURLWithoutSid + session.getSid();

			// the session id is left out of the log
			DebugLog.log("httpURL: " + httpURLWithoutSid);

			String response = HttpRequestHelper.get(httpURL, session);
			// A null or empty reply, a missing authPassed, or an authPassed other than 1 all give
			// false. A non-numeric authPassed throws NumberFormatException, which the catch also
			// turns into false.
			if (response != null && response.length() > 0) {
				DebugLog.log("response: " + response);

				CommonFunctions function = new CommonFunctions(
						response.toString());
				String strAuthPassed = function
						.getTagValue("authPassed");
				if (strAuthPassed != null) {
					int intAuthPassed = Integer.parseInt(strAuthPassed);
					if (intAuthPassed == 1) {
						Document doc = function.getDoc();
						forceSsl = SystemController.parseForceSsl(doc);
					}

				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		 return forceSsl;

	}

	/**
	 * Reads the text of the first version element inside the first firmware element and trims it.
	 * Returns "" when the document is null or any step is missing. getElementsByTagName matches
	 * descendants at any depth, so version need not be a direct child of firmware.
	 */
	public static String parseFirmwareVersion(Document doc) {

		String firmwareVersion = "";
		if (doc != null) {
			// normalize merges adjacent text nodes, so item(0) below holds the element's whole
			// text rather than a fragment.
			doc.getDocumentElement().normalize();
			DebugLog.log("Xml document root: "
					+ doc.getDocumentElement().getNodeName());

			NodeList firmwareNodeList = doc
					.getElementsByTagName("firmware");
			if (firmwareNodeList != null) {
				Element firmwareElement = (Element) firmwareNodeList.item(0);
				if (firmwareElement != null) {
					if (firmwareElement.hasChildNodes() == true) {

						NodeList versionNodeList = firmwareElement
								.getElementsByTagName("version");
						if (versionNodeList != null) {
							Element versionNode = (Element) versionNodeList
									.item(0);
							if (versionNode != null) {
								NodeList nodeList = versionNode
										.getChildNodes();
								if (nodeList != null && nodeList.item(0) != null) {
									// Content of Tag.
									Node node = nodeList.item(0);
									firmwareVersion = node.getNodeValue();
									DebugLog.log("Firmware Version: "
											+ firmwareVersion);
									if (firmwareVersion != null) {
										firmwareVersion = firmwareVersion
												.trim();
									} else {
										firmwareVersion = "";
									}
									return firmwareVersion;

								} else {
									DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
								}
							} else {
								DebugLog.log("versionNode is null! wth!?");
							}
						} else {
							DebugLog.log("versionNodeList is null! wth!?");
						}
					}
				}
			}
		} else {
			DebugLog.log("doc is null! wth!?");
		}
		return firmwareVersion;

	}

	/**
	 * Follows the first func, ownContent, system and SSLForce elements in turn and returns true
	 * only when the SSLForce text is exactly "1". The text is not trimmed, so " 1" or "true" gives
	 * false, as does any missing element or a null document.
	 */
	public static boolean parseForceSsl(Document doc) {
		boolean sslForce = false;
		if (doc != null) {
			doc.getDocumentElement().normalize();
			DebugLog.log("Xml document root: "
					+ doc.getDocumentElement().getNodeName());

			NodeList funcNodeList = doc
					.getElementsByTagName("func");
			if (funcNodeList != null) {
				Element funcElement = (Element) funcNodeList.item(0);
				if (funcElement != null) {
					if (funcElement.hasChildNodes() == true) {

						NodeList ownContentNodeList = funcElement
								.getElementsByTagName("ownContent");
						if (ownContentNodeList != null) {
							Element ownContentElement = (Element) ownContentNodeList
									.item(0);
							if (ownContentElement != null && ownContentElement.hasChildNodes() == true) {

								NodeList systemNodeList = ownContentElement
										.getElementsByTagName("system");
								if (systemNodeList != null) {
									Element systemElement = (Element) systemNodeList
											.item(0);
									if (systemElement != null) {
										if (systemElement
												.hasChildNodes() == true) {

											NodeList sslForceNodeList = systemElement
													.getElementsByTagName("SSLForce");
											if (sslForceNodeList != null) {
												Element sslForceElement = (Element) sslForceNodeList
														.item(0);
												if (sslForceElement != null) {

													NodeList nodeList = sslForceElement
															.getChildNodes();
													if (nodeList != null) {

														if (nodeList
																.item(0) != null) {
															// Content of
															// Tag.
															Node node = nodeList
																	.item(0);
															String sslForceString = node
																	.getNodeValue();
															if (sslForceString != null) {
																DebugLog.log("sslForce: "
																		+ sslForceString);
																sslForce = sslForceString
																		.equals("1");

															}

														}
													}
												}
											}
										}
									}
								} else {
									DebugLog.log("systemNodeList or versionNodeList.item(0) is null! wth!?");
								}

							} else {
								DebugLog.log("ownContentElement is null! wth!?");
							}
						} else {
							DebugLog.log("ownContentNodeList is null! wth!?");
						}
					}
				}
			}
		} else {
			DebugLog.log("doc is null! wth!?");
		}
		return sslForce;
	}
}
