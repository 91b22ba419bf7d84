package com.lorrero.otc.utils;

import com.lorrero.otc.common.tool.log.OLog;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reading XML texts (SIP engine information, QR codes, system updates) with the DOM.
 */
public class XMLfunctions {

	private static final String TAG = "XMLfunctions";

	/**
	 * The document of the text, null when it is not XML.
	 */
	public static Document XMLfromString(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			OLog.getLogger().error(TAG, "XMLfromString() cannot parse: " + e.toString());
			return null;
		}
	}

	/**
	 * The attribute of the element, "" when it has none.
	 */
	public static String getAttribute(Element element, String name) {
		return element.getAttribute(name);
	}

	/**
	 * The first element with that tag under parent, null when there is none.
	 */
	public static Element getElement(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	/**
	 * The text of the first element with that tag under parent, "" when there is none.
	 */
	public static String getValue(Element parent, String tag) {
		Element element = getElement(parent, tag);
		return element != null ? element.getTextContent() : "";
	}
}
