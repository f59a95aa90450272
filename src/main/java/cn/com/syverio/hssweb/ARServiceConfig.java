/*
 * Loads a map from function id to parameter-name list out of the XML service configuration on
 * demand, and answers lookups from it.
 */
package cn.com.syverio.hssweb;

import java.util.Hashtable;

public class ARServiceConfig {
  private static XmlProcessorForarserviceconfig xmlProcessor=null;
  private static XmlParser xmlp=null;
  private static Hashtable hParamNameList=null;
  
  /**
   * Parses through XmlParser with a fresh handler and keeps only the handler's table.
   */
  public static synchronized void openParser() throws Exception {
    xmlProcessor=new XmlProcessorForarserviceconfig();
    xmlp=new XmlParser();
    XmlParser.setFileProcessor(xmlProcessor);
    xmlp.createObject();
    xmlp = null;
    hParamNameList = xmlProcessor.getParamHashtable();
    xmlProcessor = null;
  }

  private void ARServiceConfig()
  {
      mngInit();
  }

  public static String[] getParamNameList(String sFunctionId) {
    String[] paramList=null;

    try{
      if (hParamNameList==null)
        {
         // The table is built on the first lookup; a parse failure is rethrown as
         // IllegalStateException.
         openParser();
        }
    }catch(Exception e)
    {
      System.out.println("openParser" + e);
      throw new IllegalStateException("openParser", e);
    }

    // An unknown id gives null.
    paramList=(String[])hParamNameList.get(sFunctionId);
    if(paramList==null){
      System.out.println("paramList is null");
    }

    return paramList;
  }
  
  /**
   * Parses again and replaces the table; errors are printed, not thrown.
   */
  public static void mngInit()
  {
	  try
      {
    	  openParser();
      }catch(Throwable t)
      {
    	  System.out.println(t);
      }
  }

}
