package com.zendavel.qdk.qtshttpapi.photostation;

/**
 * Holds the buffer shared by the list parsers (their setXMLData).
 */
public class XMLHandlerListV2 {
    public static XMLGettersSettersListV2 data;
}
