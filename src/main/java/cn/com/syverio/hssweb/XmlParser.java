/*
 * Runs a SAX parse of the classpath resource /arservice-config.xml and sends its events to one
 * shared static handler.
 */
package cn.com.syverio.hssweb;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XmlParser {
  protected static SAXParser parser=null;
  private static String xmlFilePath="/arservice-config.xml";

  private static XmlProcessorForarserviceconfig fileprocessor=null;

  /**
   * A null argument installs a new handler instead.
   */
  public static void setFileProcessor(XmlProcessorForarserviceconfig f) {

  if(f!=null)
      fileprocessor=f;
  else
  {
      fileprocessor=new XmlProcessorForarserviceconfig();
  }

}

  /**
   * The parser is non-validating, not namespace-aware and skips external entities. A missing
   * resource gives a null stream, which parse rejects with IllegalArgumentException. The stream is
   * closed in every case.
   */
  public void createObject() throws Exception {

    SAXParserFactory factory=SAXParserFactory.newInstance();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    // 不解析外部实体
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser=factory.newSAXParser();
    InputStream is=this.getClass().getResourceAsStream(xmlFilePath);

    try {
      parser.parse(is,fileprocessor);
    } finally {
      if (is != null) is.close();
    }
  }

  /**
   * Returns the file's URL as a string, or its absolute path if the URL cannot be formed.
   */
  public String CreateURL(File file) {
    String path=file.getAbsolutePath();

    try {
      return file.toURI().toURL().toString();
    } catch (MalformedURLException ex) {
      return path;
    }
  }

}
