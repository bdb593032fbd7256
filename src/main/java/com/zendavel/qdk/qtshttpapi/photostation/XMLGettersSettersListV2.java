package com.zendavel.qdk.qtshttpapi.photostation;

/**
 * The buffer a list parser fills; the parsers hand it over through XMLHandlerListV2.data.
 */
public class XMLGettersSettersListV2 {
}
