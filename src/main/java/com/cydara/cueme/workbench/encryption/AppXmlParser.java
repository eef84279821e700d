package com.cydara.cueme.workbench.encryption;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an application definition (the XML the server serves for an application) into JSON: the
 * root element's attributes and child elements become keys; an element with children or
 * attributes becomes an object, one with only text its text, and a repeated element a list.
 */
class AppXmlParser {

    static JSONObject parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        // The root always becomes an object, even when it holds only text.
        return (JSONObject) toJson(root, true);
    }

    private static Object toJson(Element element, boolean asObject) throws Exception {
        JSONObject object = new JSONObject();
        // Attributes go in first, so a child element with an attribute's name turns that key into
        // a list.
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            object.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = element.getChildNodes();
        boolean hasElements = false;
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                hasElements = true;
                Element child = (Element) children.item(i);
                Object value = toJson(child, false);
                String name = child.getTagName();
                Object existing = object.opt(name);
                // A second element with the same name turns the value into a list, and later ones
                // are appended to it.
                if (existing instanceof JSONArray) {
                    ((JSONArray) existing).put(value);
                } else if (existing != null) {
                    object.put(name, new JSONArray().put(existing).put(value));
                } else {
                    object.put(name, value);
                }
            }
        }
        // A leaf with no attributes gives its trimmed text, e.g. <a> x </a> gives "x". An empty
        // one gives "".
        if (!asObject && !hasElements && object.length() == 0) {
            return element.getTextContent().trim();
        }
        // Text beside child elements or attributes is dropped.
        return object;
    }
}
