/*
 * Collects the server configuration from element attributes during a SAX parse. Container elements
 * hsswebserver-user, ARConnection and Dictionary carry a count that sizes a row array. Each child
 * element (serveruser, AR, dictionarysource) fills the next row until that count is reached, and
 * any later children are dropped, so a container must precede its children. endDocument shrinks
 * each array to the rows actually filled, and HsswebConfig.openParser then reads the results
 * through getObject and the two getters.
 */
package cn.com.syverio.hssweb.administrator.configfilemng;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlProcessorForhsswebconfig extends XmlProcessor {
    private String[][] ARArray = null;
    /**
     * AR rows hold protocol, ip, port and count, in that order.
     */
    private int iARCols = 4;
    /**
     * With a default of 1, an absent ARConnection or Dictionary element still lets endDocument
     * trim to a zero-row array instead of leaving null.
     */
    private int iARCount = 1; 
    private int MaxConnectionCount = 1;
    /**
     * Used only when the file has no ARConnection element, because that element's own fallback is
     * 10000 ms.
     */
    private long ConnectMaxUseTime = 60 * 1000; 
    private int iARCurrentPosition = 0;
    private String[][] DictionarySourceArray = null;
    private int iDictionarySourceCols = 10;
    private int iDictionarySourceCount = 1;
    private int iDictionarySourcePosition = 0;    
    private String[][] HsswebServerUser = null;
    private int iUserCols = 2;
    /**
     * Starts at 0, so without hsswebserver-user every serveruser is skipped and HsswebServerUser
     * stays null after endDocument.
     */
    private int iUserCount = 0;
    private int iUserPosition = 0;
    /**
     * Raw values of countcheck, maxcount, outtimecheck and maxtime, where an absent attribute
     * stays null.
     */
    private String[] operationsession = new String[4];   
    private String[] userdir = new String[2];  
    public void startDocument() throws SAXException {
    } 
    public void startElement(String uri, String localName, String name,
        Attributes atts) throws SAXException {    
        if (name.equals("userdir") ){ //$NON-NLS-1$
            // Both path and copy are required, because trim on a missing attribute throws
            // NullPointerException and aborts the parse.
            this.userdir[0] = atts.getValue("path").trim();  //$NON-NLS-1$
            this.userdir[1] = atts.getValue("copy").trim();   //$NON-NLS-1$
        } 
        if (name.equals("operationsession") ){ //$NON-NLS-1$
            this.operationsession[0] = atts.getValue("countcheck");    //$NON-NLS-1$
            this.operationsession[1] = atts.getValue("maxcount");   //$NON-NLS-1$
            this.operationsession[2] = atts.getValue("outtimecheck");   //$NON-NLS-1$
            this.operationsession[3] = atts.getValue("maxtime");   //$NON-NLS-1$
        } 
        if (name.equals("hsswebserver-user")) { //$NON-NLS-1$
            String sUserCount = atts.getValue("usercount"); //$NON-NLS-1$
            // usercount is required and must be a decimal integer; otherwise an exception stops
            // the whole parse.
            iUserCount = Integer.parseInt(sUserCount.trim(), 10);
            HsswebServerUser = new String[iUserCount][iUserCols];
        }
        if (name.equals("serveruser")) { //$NON-NLS-1$
            // Any failure here, such as a missing attribute, is printed and only this user is
            // skipped.
            try{
                // The attribute text is turned back into bytes as ISO-8859-1 and decoded again as
                // GBK, so each parsed character is taken as one byte of GBK-encoded text.
                String username = new String(atts.getValue("username").getBytes("ISO8859_1"),"GBK");  //$NON-NLS-1$  //$NON-NLS-2$
                String password = new String(atts.getValue("password").getBytes("ISO8859_1"),"GBK");  //$NON-NLS-1$  //$NON-NLS-2$ 
                if(iUserPosition < iUserCount){
                    HsswebServerUser[iUserPosition][0] = username;
                    HsswebServerUser[iUserPosition][1] = password;
                    iUserPosition++;
                }
            }catch(Throwable e){
                System.out.println("I am XmlProcessorForhsswebconfig,format is error!" + e); //$NON-NLS-1$
            }
        }  
        if (name.equals("ARConnection")) {//$NON-NLS-1$
            // Each of the three attributes falls back when absent or blank: ARCount and
            // maxConnectionCount fall back to 1, and ConnectMaxUseTime falls back to 10000 ms.
            String sARCount = atts.getValue("ARCount"); //$NON-NLS-1$
            if (sARCount == null || "".equals(sARCount.trim())) { //$NON-NLS-1$
                sARCount = "1"; //$NON-NLS-1$
            }
            String sMaxConnectionCount = atts.getValue("maxConnectionCount"); //$NON-NLS-1$
            if (sMaxConnectionCount == null || "".equals(sMaxConnectionCount.trim())) {//$NON-NLS-1$
                sMaxConnectionCount = "1"; //$NON-NLS-1$
            }
            String sMaxTime = atts.getValue("ConnectMaxUseTime");//$NON-NLS-1$ 
            if(sMaxTime == null || "".equals(sMaxTime.trim())){sMaxTime = "10000";} //$NON-NLS-1$  //$NON-NLS-2$
            this.ConnectMaxUseTime = Long.parseLong(sMaxTime.trim()); 
            iARCount = Integer.parseInt(sARCount.trim(), 10);
            // For example, ARCount="2" allocates two rows of four columns, and a third AR element
            // is ignored.
            ARArray = new String[iARCount][iARCols];
            this.MaxConnectionCount = Integer.parseInt(sMaxConnectionCount.trim(),10);
        }
        if (name.equals("AR")) { //$NON-NLS-1$
            String sProtocol = atts.getValue("protocol");  //$NON-NLS-1$
            String sIP = atts.getValue("ip"); //$NON-NLS-1$
            String sPort = atts.getValue("port"); //$NON-NLS-1$
            String sCount = atts.getValue("count"); //$NON-NLS-1$
            // An AR element seen before any ARConnection passes this check with ARArray still
            // null, so ARConnection must come first.
            if (iARCurrentPosition < iARCount) { 
                ARArray[iARCurrentPosition][0] = sProtocol;
                ARArray[iARCurrentPosition][1] = sIP;
                ARArray[iARCurrentPosition][2] = sPort;
                ARArray[iARCurrentPosition][3] = sCount;  
                iARCurrentPosition++;
            }
        }
        if (name.equals("Dictionary")) { //$NON-NLS-1$ 
            // SourceCount is required, because a missing value fails on trim.
            String sDictionarySourceCount = atts.getValue("SourceCount").trim();  //$NON-NLS-1$
            iDictionarySourceCount = Integer.parseInt(sDictionarySourceCount.trim(), 10);
            DictionarySourceArray = new String[iDictionarySourceCount][iDictionarySourceCols];
        }
        if (name.equals("dictionarysource")) { //$NON-NLS-1$
            String LogisticName = atts.getValue("LogisticName"); //$NON-NLS-1$ 
            String branch_no = atts.getValue("branch_no"); //$NON-NLS-1$
            String FunctionId = atts.getValue("FunctionId");  //$NON-NLS-1$
            String col1 = atts.getValue("col1"); //$NON-NLS-1$
            String col2 = atts.getValue("col2");  //$NON-NLS-1$
            String col3 = atts.getValue("col3");  //$NON-NLS-1$
            String col4 = atts.getValue("col4");  //$NON-NLS-1$
            String sql_string = atts.getValue("sql_string"); //$NON-NLS-1$
            String confighref = atts.getValue("confighref"); //$NON-NLS-1$
            String DictionarySourceclass = atts.getValue("DictionarySourceclass"); //$NON-NLS-1$
            // Ten columns in the order stored below, and attributes that are not present are kept
            // as null.
            if (iDictionarySourcePosition < iDictionarySourceCount) {
                DictionarySourceArray[iDictionarySourcePosition][0] = LogisticName;
                DictionarySourceArray[iDictionarySourcePosition][1] = branch_no;
                DictionarySourceArray[iDictionarySourcePosition][2] = FunctionId;
                DictionarySourceArray[iDictionarySourcePosition][3] = col1;
                DictionarySourceArray[iDictionarySourcePosition][4] = col2;
                DictionarySourceArray[iDictionarySourcePosition][5] = col3;
                DictionarySourceArray[iDictionarySourcePosition][6] = col4;
                DictionarySourceArray[iDictionarySourcePosition][7] = sql_string;
                DictionarySourceArray[iDictionarySourcePosition][8] = confighref;
                DictionarySourceArray[iDictionarySourcePosition][9] = DictionarySourceclass;
                iDictionarySourcePosition++;
            }
        }
    }

    public void endDocument() throws SAXException {
        // Copies the filled rows into an array of exact size when fewer children arrived than
        // announced. For example, usercount="3" with two serveruser elements gives a two-row
        // array, while equal counts keep the original array.
        if (iUserCount > iUserPosition) {
            String[][] temp = new String[iUserPosition][iUserCols];
            for (int i = 0; i < iUserPosition; i++) {
                for (int j = 0; j < iUserCols; j++) {
                    temp[i][j] = HsswebServerUser[i][j];
                }
            }
            HsswebServerUser = temp;
        }
        // When the container element was absent, the default count of 1 exceeds position 0, so the
        // loop copies nothing and the result is a zero-row array.
        if (iARCount > iARCurrentPosition) {
            String[][] temp = new String[iARCurrentPosition][iARCols];
            for (int i = 0; i < iARCurrentPosition; i++) {
                for (int j = 0; j < iARCols; j++) {
                    temp[i][j] = ARArray[i][j];
                }
            }
            ARArray = temp;
        }
        if(iDictionarySourceCount > iDictionarySourcePosition){
            String[][] temp = new String[iDictionarySourcePosition][iDictionarySourceCols];
            for(int i = 0;i<iDictionarySourcePosition;i++){
                for(int j = 0;j<iDictionarySourceCols;j++){
                    temp[i][j] = DictionarySourceArray[i][j];
                }
            }
            DictionarySourceArray = temp;
        }

    }

    /**
     * Returns null for an unknown key. The local key strings shadow the fields operationsession
     * and HsswebServerUser, which is why those branches read through this.
     */
    public Object getObject(String key) {
        String AR = "AR"; //$NON-NLS-1$
        String DictionarySource = "DictionarySource"; //$NON-NLS-1$
        String operationsession = "operationsession"; //$NON-NLS-1$
        String HsswebServerUser = "HsswebServerUser"; //$NON-NLS-1$
        String UserDir = "userdir"; //$NON-NLS-1$
        if (AR.equals(key)) {
            return ARArray; 
        }
        if (DictionarySource.equals(key)) {
            return DictionarySourceArray; 
        }
        if (operationsession.equals(key)) {
            return this.operationsession; 
        }
        if (HsswebServerUser.equals(key)){
            return this.HsswebServerUser;  
        }
        if (UserDir.equals(key)){
            return this.userdir;  
        }
        return null;
    }

    /**
     * Returns 1 unless ARConnection supplied maxConnectionCount.
     */
    public int getIMaxConnCount() {
        return MaxConnectionCount;
    }

    public long getConnectMaxUseTime() {
        return ConnectMaxUseTime;
    }
}
