package com.sun.xml.parser;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the old Sun XML parser (com.sun.xml.parser.Parser, not served by any package
 * registry): parses with the JDK's XML parser into the document of the XmlDocumentBuilder it is
 * given to.
 */
public class Parser {

    private com.sun.xml.tree.XmlDocumentBuilder builder;

    /**
     * Called by XmlDocumentBuilder.setParser.
     */
    public void setDocumentBuilder(com.sun.xml.tree.XmlDocumentBuilder builder) {
        this.builder = builder;
    }

    public void parse(InputSource source) throws SAXException, IOException {
        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            org.w3c.dom.Document document = factory.newDocumentBuilder().parse(source);
            if (builder != null) {
                builder.setDocument(document);
            }
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
