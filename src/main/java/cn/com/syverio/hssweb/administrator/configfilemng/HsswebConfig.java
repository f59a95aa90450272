/*
 * Holds the parsed server configuration in static fields and serves it by key. openParser reads
 * the classpath resource /hsswebserver-config.xml through XmlSaxParser with an
 * XmlProcessorForhsswebconfig handler. It then copies the collected values into the statics, even
 * after a parse error, so a partial parse leaves partial settings. arArray serves as the loaded
 * flag: each getter reparses while it is null, and reLoadObject clears it to force a fresh read.
 */
package cn.com.syverio.hssweb.administrator.configfilemng;

public class HsswebConfig extends HsConfig {
    private static HsswebConfig hc = new HsswebConfig(); 
    private static String[][] arArray = null;
    private static int iMaxConnCount = 0;
    /**
     * Replaced by openParser with the handler's value. That value is 60000 ms when the file has no
     * ARConnection element, and 10000 ms when the element lacks ConnectMaxUseTime.
     */
    private static long lMaxUseTime = 60 * 1000; 
    private static int count = 0;
    private static String[][] DictionarySourceArray = null; 
    private static String[][] HsswebServerUser = null;
    private static String[] operationsession = null;
    private static String[] userdir=null;

    public static void openParser() { 
        XmlProcessorForhsswebconfig xmlProcessor = new XmlProcessorForhsswebconfig();
        XmlSaxParser xmlp = new XmlSaxParser();
        xmlp.setXmlPath("/hsswebserver-config.xml");
        xmlp.setFileProcessor(xmlProcessor);
        // A Throwable from the parse is printed and dropped, and the assignments below still take
        // whatever the handler gathered before the failure.
        try{
            xmlp.CreateObject();
        }catch(Throwable e){
            System.out.println(" I am HsswebConfig!  " + e); //$NON-NLS-1$
        }
        xmlp = null;
        arArray = (String[][])xmlProcessor.getObject("AR"); //$NON-NLS-1$
        DictionarySourceArray = (String[][])xmlProcessor.getObject("DictionarySource"); //$NON-NLS-1$ 
        HsswebServerUser = (String[][])xmlProcessor.getObject("HsswebServerUser"); //$NON-NLS-1$   
        operationsession =(String[])xmlProcessor.getObject("operationsession");   //$NON-NLS-1$
        userdir = (String[])xmlProcessor.getObject("userdir");  //$NON-NLS-1$
        iMaxConnCount = xmlProcessor.getIMaxConnCount();
        lMaxUseTime = xmlProcessor.getConnectMaxUseTime(); 
        xmlProcessor=null; 
    }

    /**
     * Returns null for an unknown key. A parse that reaches endDocument leaves arArray non-null,
     * possibly as a zero-row array, so the reparse here repeats only after a parse that stopped
     * early.
     */
    public static Object getObject(String key) throws Exception { 
        try{
            if (arArray == null) { 
                openParser();
            }
        }catch(Exception e){
            System.out.println("openParser" + e); //$NON-NLS-1$
        }
        String AR = "AR"; //$NON-NLS-1$
        String DictionarySource = "DictionarySource"; //$NON-NLS-1$
        String soperationsession = "operationsession"; //$NON-NLS-1$
        String sHsswebServerUser = "HsswebServerUser"; //$NON-NLS-1$
        String UserDir = "userdir"; //$NON-NLS-1$
        if(AR.equals(key)){
            return arArray;
        }
        if(DictionarySource.equals(key)){
            return DictionarySourceArray;
        } 
        if(soperationsession.equals(key)){
            return operationsession;
        } 
        if (sHsswebServerUser.equals(key)){
            return HsswebServerUser;
        }
        if (UserDir.equals(key)){
            return userdir;
        }
        return null;
    }
    
    public static int getIMaxConnCount() throws Exception {
        try{ 
            if (arArray == null) { 
                openParser();
            }
        }catch(Exception e){
            System.out.println("openParser" + e); //$NON-NLS-1$
        }
        // openParser has run by now and set iMaxConnCount from the handler. A null arArray
        // therefore still yields 1, unless an ARConnection element was read before the failure.
        if (arArray == null) {
            System.out.println("paramList is null"); //$NON-NLS-1$
        }
        return iMaxConnCount;
    }

    public static long getLMaxUseTime() { 
        try { 
            if (arArray == null) {
               openParser();
            }
        } catch (Exception e) {
            System.out.println("openParser" + e); //$NON-NLS-1$
        }
        if (arArray == null) {
            System.out.println("paramList is null"); //$NON-NLS-1$
        }
        return lMaxUseTime;
    }

    public static void reLoadObject() throws Exception {
        arArray = null;
        openParser();
    }
 
 
	 
}
