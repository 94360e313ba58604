package com.sun.xml.tree;

import com.sun.xml.parser.Parser;

import org.w3c.dom.Document;

/**
 * Stand-in for the old Sun XML parser's document builder (com.sun.xml.tree.XmlDocumentBuilder, not
 * served by any package registry): holds the DOM document its parser builds with the JDK's XML
 * parser.
 */
public class XmlDocumentBuilder {

    private Document document;

    public void setParser(Parser parser) {
        parser.setDocumentBuilder(this);
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
