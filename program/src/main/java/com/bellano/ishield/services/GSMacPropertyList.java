package com.bellano.ishield.services;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A property list read from its XML form, as GSMacPropertyListService writes it.
 */
public class GSMacPropertyList
{
	/**
	 * The top-level value of the list, usually a dict.
	 */
	private Element m_root;

	/**
	 * Reads the property list.
	 *
	 * @param propertyListFile	the property list file in XML form
	 * @throws IOException if the file cannot be read or is not a property list
	 */
	public GSMacPropertyList(File propertyListFile) throws IOException
	{
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The DOCTYPE names Apple's DTD on the web; reading the list doesn't need it.
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			Document document = builder.parse(propertyListFile);
			m_root = nextElement(document.getDocumentElement().getFirstChild());
		}
		catch (ParserConfigurationException pcex)
		{
			throw new IOException(pcex.toString());
		}
		catch (SAXException saxex)
		{
			throw new IOException("Invalid property list " + propertyListFile + ": " + saxex.getMessage());
		}
	}

	/**
	 * Returns the value at the path specified. Each part of the path names a key of a dict, e.g.
	 * "/CFBundleVersion" or "/BIM Server/registered".
	 *
	 * @param path	the path of the property
	 * @return the text of the value, "true" or "false" for a boolean, or <CODE>null</CODE> if the
	 * path names no value or a dict or array
	 */
	public String getProperty(String path)
	{
		Element value = m_root;
		StringTokenizer keys = new StringTokenizer(path, "/");
		while (value != null && keys.hasMoreTokens())
		{
			value = getDictValue(value, keys.nextToken());
		}

		if (value == null || value.getTagName().equals("dict") || value.getTagName().equals("array"))
		{
			return null;
		}
		if (value.getTagName().equals("true") || value.getTagName().equals("false"))
		{
			return value.getTagName();
		}
		return value.getTextContent();
	}

	/**
	 * Returns the value that follows the key in the dict, or null if the element is no dict or
	 * has no such key.
	 */
	private static Element getDictValue(Element dict, String key)
	{
		if (!dict.getTagName().equals("dict"))
		{
			return null;
		}
		for (Element element = nextElement(dict.getFirstChild()); element != null; element = nextElement(element.getNextSibling()))
		{
			if (element.getTagName().equals("key") && element.getTextContent().equals(key))
			{
				return nextElement(element.getNextSibling());
			}
		}
		return null;
	}

	private static Element nextElement(Node node)
	{
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
		{
			node = node.getNextSibling();
		}
		return (Element) node;
	}
}
