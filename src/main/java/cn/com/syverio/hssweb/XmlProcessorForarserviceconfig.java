/*
 * Builds, from SAX events, a table that maps each paramnamelist's trimmed functionid to an array
 * of its paramname texts. The paramnamelists element must come first, because it sizes the arrays.
 * Lists and names are then stored from the last index down.
 */
package cn.com.syverio.hssweb;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlProcessorForarserviceconfig extends DefaultHandler 
{
  private Locator locator;
  private String[] ifunctionid;
  private int ifunctionCount=0;
  private int iparamnamecount=0;
  private StringBuffer content = new StringBuffer();

  private String[][] sParamNameList;

  private Hashtable hParamNameList=new Hashtable();
	
  public XmlProcessorForarserviceconfig(){}

  public void startDocument() throws SAXException {
	  
  }

  public void setDocumentLocator( Locator loc )
  {
	  this.locator = loc;
  }
  
  /**
   * For functionCount 2, the first list lands at index 1 and the second at index 0; a third list
   * would use index -1 and throw out of the parse.
   */
  public void startElement( String uri, String localName, String name,
                            Attributes atts )
  throws SAXException {
    if ( name.equals( "paramnamelists" ) ){
      String sfunctionCount = atts.getValue("functionCount");
      ifunctionCount = Integer.parseInt(sfunctionCount.trim(),10);
      sParamNameList = new String[ifunctionCount][];
      ifunctionid = new String[ifunctionCount];
      ifunctionCount--;
    }

    if ( name.equals( "paramnamelist" ) ){
      String sfunctionid = atts.getValue("functionid");
      ifunctionid[ifunctionCount] = sfunctionid;
      String sparamnamecount = atts.getValue("paramnamecount");
      // With paramnamecount 3, names a, b, c are stored as [c, b, a]. Further names are dropped,
      // and missing ones leave nulls at the front.
      iparamnamecount = Integer.parseInt(sparamnamecount.trim(),10);
      sParamNameList[ifunctionCount] = new String[iparamnamecount];
      iparamnamecount--;
    }
    // content is cleared at each start and end tag, so at the end of paramname it holds only that
    // element's text, untrimmed.
    content.setLength( 0 );
  }
  public void characters( char[] chars, int start, int len )
  throws SAXException
  {
  content.append( chars, start, len );
  }
  public void endElement(String uri, String localName, String name)
  throws SAXException
  {
  if ( name.equals( "paramname" ) ) {
    if(iparamnamecount >= 0){
    try {
      if ( content != null ) {
        String paramname = content.toString();
        sParamNameList[ifunctionCount][iparamnamecount]=paramname;
        iparamnamecount--;
      }
    } catch ( Exception err ) {
    if ( locator != null )
      System.err.println( "Error in" +
                          locator.getSystemId() +
                          " at line " +
                          locator.getLineNumber() +
                          " column " +
                          locator.getColumnNumber());
    throw new SAXException( "Price is not numeric", err );
    }
   }
  }
  if ( name.equals( "paramnamelist" ) ){
    // A repeated functionid replaces the earlier entry.
    hParamNameList.put(ifunctionid[ifunctionCount].trim(),sParamNameList[ifunctionCount]);
    ifunctionCount--;
  }

  content.setLength( 0 );
  }
  public void endDocument() throws SAXException {
  }

  public  Hashtable getParamHashtable()
  {
    return hParamNameList;
  }

}
