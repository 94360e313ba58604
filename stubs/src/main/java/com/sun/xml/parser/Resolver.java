package com.sun.xml.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.InputSource;

/**
 * Stand-in for the old Sun XML parser's resolver (com.sun.xml.parser.Resolver, not served by any
 * package registry): makes SAX input sources from a file or a stream. Parsing hands on to the
 * JDK's XML parser.
 */
public class Resolver {

    public static InputSource createInputSource(File file) throws IOException {
        InputSource source = new InputSource(file.toURI().toString());
        source.setByteStream(new java.io.FileInputStream(file));
        return source;
    }

    /**
     * A source reading the stream; the content type and checkType are not needed by the JDK's
     * parser, a non-null encoding is passed to it.
     */
    public static InputSource createInputSource(String contentType, InputStream stream, boolean checkType, String encoding) {
        InputSource source = new InputSource(stream);
        if (encoding != null) {
            source.setEncoding(encoding);
        }
        return source;
    }
}
