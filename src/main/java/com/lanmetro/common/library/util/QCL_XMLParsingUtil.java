package com.lanmetro.common.library.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QCL_XMLParsingUtil {

    /**
     * @return the text of the first element named name among nodes, "" when there is none.
     */
    public static String getNodeValuebyName(NodeList nodes, String name) {
        if (nodes == null || name == null) {
            return "";
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                String value = node.getTextContent();
                return value != null ? value : "";
            }
        }
        return "";
    }
}
