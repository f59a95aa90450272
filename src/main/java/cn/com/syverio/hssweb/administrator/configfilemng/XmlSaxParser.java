/*
 * Parses one classpath XML resource with SAX and sends every event to the handler given to
 * setFileProcessor, so setXmlPath and setFileProcessor must be called before CreateObject. The
 * factory is not namespace-aware, so handlers should match element names through the
 * qualified-name argument.
 */
package cn.com.syverio.hssweb.administrator.configfilemng;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxParser {
	protected SAXParser parser = null;

	private String xmlFilePath = null;

	private DefaultHandler fileprocessor = null;

	public XmlSaxParser() {
	}

	public void setXmlPath(String xmlPath) {
		xmlFilePath = xmlPath;
	}

	public void setFileProcessor(DefaultHandler handler) {
		if (handler != null) {
			fileprocessor = handler;
		} else {
			fileprocessor = new DefaultHandler();
		}
	}

	public void CreateObject() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		parser = factory.newSAXParser();

		// A path starting with '/' is resolved from the classpath root. A missing resource gives
		// null, which parse rejects with IllegalArgumentException.
		InputStream is = getClass().getResourceAsStream(xmlFilePath);
		try {
			parser.parse(is, fileprocessor);
		} finally {
			if (is != null) is.close();
		}
	}
}
