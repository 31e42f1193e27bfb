package com.altero.pugpig.util;

import com.altero.pugpigbolt.App;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * XPath queries over a parsed XML document. If the data doesn't parse, every query answers null.
 */
public class XMLDOMParser {
    /**
     * Stays null when the data did not parse.
     */
    private Document document;

    public XMLDOMParser initWithData(byte[] data) {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // The failure is only logged. The parser is still returned and answers null to every
            // query.
            App.getLog().w("XML parse error: %s", e.getLocalizedMessage());
        }
        // Returns this so creation and parsing chain in one expression.
        return this;
    }

    /**
     * The matching nodes in document order (possibly none); null without a document or for a bad
     * query.
     */
    public Node[] nodesFromQuery(String query) {
        if (document == null) {
            return null;
        }
        NodeList list;
        try {
            // A query whose result is not a node set, such as count(...), throws here and gives
            // null.
            list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(query, document, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            App.getLog().w("XPath error: %s (%s)", e.getLocalizedMessage(), query);
            return null;
        }
        Node[] nodes = new Node[list.getLength()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = list.item(i);
        }
        return nodes;
    }

    /**
     * Text of the first matching node (an attribute's value); null when nothing matches, so an
     * empty element gives "" and a missing one null.
     */
    public String stringFromQuery(String query) {
        Node[] nodes = nodesFromQuery(query);
        // getTextContent joins all the descendant text, so an element with child elements gives
        // their text run together.
        return nodes != null && nodes.length > 0 ? nodes[0].getTextContent() : null;
    }

    /**
     * Collects <category scheme=".." term=".."/> elements as scheme -> ArrayList of terms, in
     * document order.
     */
    public Dictionary categoriesFromQuery(String query) {
        Dictionary categories = new Dictionary();
        Node[] nodes = nodesFromQuery(query);
        if (nodes != null) {
            for (Node node : nodes) {
                // The query must select elements. Any other node type throws ClassCastException
                // here.
                Element category = (Element) node;
                // A missing scheme or term attribute reads as an empty string.
                String scheme = category.getAttribute("scheme");
                @SuppressWarnings("unchecked")
                ArrayList<String> terms = (ArrayList<String>) categories.objectForKey(scheme);
                if (terms == null) {
                    terms = new ArrayList<>();
                    // The list is stored before the term is added. It is held by reference, so
                    // later terms with the same scheme land in the same entry.
                    categories.setObject(terms, scheme);
                }
                terms.add(category.getAttribute("term"));
            }
        }
        return categories;
    }
}
