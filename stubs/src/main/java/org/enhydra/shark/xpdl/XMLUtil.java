/*
 * Stand-in for Enhydra Shark's XPDL support (org.enhydra.shark.xpdl; the engine is not served): reading an XPDL
 * document with the JDK's DOM. Elements are matched by local name, so XPDL with or without its namespace reads.
 */
package org.enhydra.shark.xpdl;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtil {

    public static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** The child elements of the given local name. */
    public static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<Element>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && name.equals(node.getLocalName())) {
                    children.add((Element) node);
                }
            }
        }
        return children;
    }

    /** The first child element of the given local name, or null. */
    public static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /** The elements under the wrapper child (e.g. Activities/Activity), or none. */
    public static List<Element> children(Element parent, String wrapper, String name) {
        return children(child(parent, wrapper), name);
    }
}
