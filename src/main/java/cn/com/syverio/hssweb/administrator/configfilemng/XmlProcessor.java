/*
 * Base SAX handler whose callbacks do nothing. It only stores the Locator the parser supplies, so
 * subclasses override just the events they need and can read the parse position through locator.
 */
package cn.com.syverio.hssweb.administrator.configfilemng;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlProcessor extends DefaultHandler {
	protected Locator locator;

	public void startDocument() throws SAXException {
	}

	public void setDocumentLocator(Locator loc) {
		locator = loc;
	}

	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
	}

	public void characters(char[] chars, int start, int len)
			throws SAXException {
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public Object getObject() {
		return "";
	}

}
