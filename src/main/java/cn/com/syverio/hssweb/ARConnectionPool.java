/*
 * Keeps one shared pool of native AR connections, built from the "AR" configuration table, and
 * hands them out to callers. mngInit loads the native library, reads the settings, cuts any
 * earlier connections and fills the static conn array row by row. Every other method then works on
 * the first iCreateConnect slots of that array. getConnection returns the first connection whose
 * selected() call succeeds; failing that, it frees every connection held past lMaxUseTime and
 * tries one of them again. The mng methods report counts and details as ARDataSet tables, and cut,
 * free or reconnect single connections by their 1-based number.
 */
package cn.com.syverio.hssweb;

import cn.com.syverio.hssweb.administrator.configfilemng.HsswebConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AR连接池
 *该类提供了ARConnectionPool的一个实例，通过getHandle()提供获得。
 *
 * 同时提供管理方法，读取参数，初始化，断开，释放，重连等。
 */
public final class ARConnectionPool {

    //公共 pool 成员 
    public void mngInit() {
        /*装入监听库并建立连接*/
        initARConnectionPool();
        // getHandle runs after the rebuild has reset iClientCount to 0, so the client count is 1
        // once mngInit returns.
        getHandle();
    }

    /**
     * Refreshes the connection table, the connection cap and the maximum use time in milliseconds
     * from HsswebConfig. If a read throws, the error is printed and the fields after it keep their
     * earlier values, which start as 1 connection and 60000 ms.
     */
    private void mngInitSARConfig() {

        try {
            // Each row holds the IP in column 1, the port in column 2 and the wanted connection
            // count in column 3; this class does not read column 0.
            sARConfig = (String[][]) HsswebConfig.getObject("AR");
            iMaxConnect = HsswebConfig.getIMaxConnCount();
            lMaxUseTime = HsswebConfig.getLMaxUseTime();

        } catch (Throwable t) {
            System.out.println(t);
        }

    }

    /**
     * Returns the live table rather than a copy, so callers see the count column as rewritten by
     * initARConnectionPool.
     */
    public String[][] mngGetSARConfig() {
        return sARConfig;
    }

    /**
     * Counts connections to one address and port by status: index 0 disconnected, 1 connected, 2
     * occupied. Other status values are not counted, and both strings must match exactly.
     */
    public synchronized int[] mngGetARConnCount(String sIP, String sPort) {
        int[] iResults = new int[3];

        // Only the first iCreateConnect slots are scanned; after a complete build, these are also
        // the whole array.
        for (int i = 0; i < iCreateConnect; i++) {
            if (conn[i].mngGetSAddress().equals(sIP) && conn[i].mngGetSPort().equals(sPort)) {
                if (conn[i].mngGetiStatus() == DisconnectStatus) {
                    iResults[0] = iResults[0] + 1;

                } else if (conn[i].mngGetiStatus() == ConnectedStatus) {
                    iResults[1] = iResults[1] + 1;

                } else if (conn[i].mngGetiStatus() == OccupiedStatus) {
                    iResults[2] = iResults[2] + 1;

                }
            }
        }
        return iResults;
    }

    /**
     * Same count as the overload above, but over every connection regardless of address.
     */
    public synchronized int[] mngGetARConnCount() {
        int[] iResults = new int[3];

        for (int i = 0; i < iCreateConnect; i++) {
            if (conn[i].mngGetiStatus() == DisconnectStatus) {
                iResults[0] = iResults[0] + 1;

            } else if (conn[i].mngGetiStatus() == ConnectedStatus) {
                iResults[1] = iResults[1] + 1;

            } else if (conn[i].mngGetiStatus() == OccupiedStatus) {
                iResults[2] = iResults[2] + 1;

            }

        }
        return iResults;
    }

    /**
     * Builds one row per created connection with 1-based row and column numbers. connNo is the
     * slot index plus 1, status is the raw status number, and the two times are formatted as
     * HH:mm:ss:SSS in the default time zone.
     */
    public synchronized ARDataSet mngGetARConnDetail() {
        int i, j;

        SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss:SSS");

        /* Get Data */
        int iRows = iCreateConnect;
        int iCols = 7;
        String[] sFieldName = new String[iCols];
        sFieldName[0] = "connNo";
        sFieldName[1] = "IP";
        sFieldName[2] = "Port";
        sFieldName[3] = "status";
        sFieldName[4] = "CreateTime";
        sFieldName[5] = "UsedBeginTime";
        sFieldName[6] = "CutTime";

        String[] sValue = null;
        ARDataSet ds = new ARDataSet(iRows, iCols);

        for (i = 0; i < iCols; i++) {
            ds.setFieldName(i + 1, sFieldName[i]);
        }
        for (i = 0; i < iRows; i++) {
            sValue = new String[iCols];
            sValue[0] = String.valueOf(i + 1);
            sValue[1] = conn[i].mngGetSAddress();
            sValue[2] = conn[i].mngGetSPort();
            sValue[3] = String.valueOf(conn[i].mngGetiStatus());
            // CreateTime is taken as the connection's own string, without formatting.
            sValue[4] = conn[i].mngGetSConnectionBeginTime();

            sValue[5] = sf.format(new Date((conn[i].mngGetLConnectionUseBeginTime())));
            // A stored time of 0 is shown as an empty cell rather than as the formatted epoch.
            if (conn[i].mngGetLConnectionUseBeginTime() == 0) {
                sValue[5] = "";
            }
            sValue[6] = sf.format(new Date(conn[i].mngGetLConnectionFreeTime()));
            if (conn[i].mngGetLConnectionFreeTime() == 0) {
                sValue[6] = "";
            }
            for (j = 1; j <= iCols; j++) {
                ds.setValue(i + 1, j, sValue[j - 1]);
            }

        }

        return ds;
    }

    /**
     * Filters the full detail table down to one address and port. The result is sized by the
     * per-address status counts, so it has one row for each matching connection in status 0, 1 or
     * 2.
     */
    public ARDataSet mngGetARConnDetail(String sIP, String sPort) {

        /* Get Data */
        ARDataSet all = mngGetARConnDetail();
        int[] iCount = mngGetARConnCount(sIP, sPort);
        ARDataSet ds = new ARDataSet(iCount[0] + iCount[1] + iCount[2], all.getCols());
        int iRow = 0;
        for (int j = 1; j <= all.getCols(); j++) {
            ds.setFieldName(j, all.getFieldName(j));
        }
        // Keeps the rows whose IP and Port match exactly, as mngGetARConnCount(sIP, sPort) counts.
        for (all.open(); !all.eof(); all.next()) {
            if (all.valueStrByName("IP").equals(sIP) && all.valueStrByName("Port").equals(sPort)) {
                iRow++;
                for (int j = 1; j <= all.getCols(); j++) {
                    ds.setValue(iRow, j, all.valueStr(j));
                }
            }
        }
        return ds;
    }

    /**
     * Disconnects connection iConnNo (1 to iCreateConnect) unless its status is already
     * disconnected. Returns 0, or -1 for an out-of-range number or when the disconnect throws.
     */
    public int mngCutARConnByConnNo(int iConnNo) {
        byte iRet = 0;

        if (iConnNo > 0 && iConnNo <= iCreateConnect) {
            try {
                if (conn[iConnNo - 1].GetiStatus() != DisconnectStatus) {
                    conn[iConnNo - 1].ARDisConnect();
                }
            } catch (Throwable t) {
                iRet = -1;
            }

        } else {
            iRet = -1;
        }

        return iRet;
    }

    /**
     * Calls free() on connection iConnNo. Returns -1 for a number outside 1 to iCreateConnect or
     * when free() throws, else 0.
     */
    public int mngFreeARConnByConnNo(int iConnNo) {
        byte iRet = 0;

        if (iConnNo > 0 && iConnNo <= iCreateConnect) {
            try {
                conn[iConnNo - 1].free();
            } catch (Throwable t) {
                iRet = -1;
            }

        } else {
            iRet = -1;
        }

        return iRet;
    }

    /**
     * Reconnects a disconnected connection to the address and port it already had. A connection in
     * any other status is left alone and the call still returns 0. Only an out-of-range iConnNo
     * gives -1, and an exception from ARConnect is not caught here.
     */
    public int mngReConnByConnNoConfigNo(int iConnNo, int iConfigNo) {
        byte iRet = 0;

        if (iConnNo > 0 && iConnNo <= iCreateConnect) {
            String sIP = conn[iConnNo - 1].mngGetSAddress();
            String sPort = conn[iConnNo - 1].mngGetSPort();
            if (conn[iConnNo - 1].GetiStatus() == DisconnectStatus) {
                conn[iConnNo - 1].ARConnect(sIP, sPort, "");
            }
        } else {
            iRet = -1;
        }

        return iRet;
    }

    public int mngGetIMaxConnect() {
        return iMaxConnect;
    }

    public int mngGetICreateConnect() {
        return iCreateConnect;
    }

    /**
     * Returns -1 when HsswebConfig.reLoadObject throws. Errors while reading the settings are
     * caught and printed inside mngInitSARConfig, so they still give 0. The conn array itself is
     * rebuilt only by initARConnectionPool, through mngInit.
     */
    public int mngReLoadARConnConfig() {
        byte iRet = 0;

        try {
            HsswebConfig.reLoadObject();
            mngInitSARConfig();

        } catch (Throwable t) {
            iRet = -1;
            System.out.println(t);
        }
        return iRet;
    }

    //private 成员 
    //建立实例
    private void initARConnectionPool() {
        String sIP = null;
        String sPort = null;
        int iConnCount = 0;
        int iMaxCreateC = 0;

        // The client count restarts at zero on every build.
        iClientCount = 0;

        System.out.println("正在加载");
        //装入监听库 
        loadARlib();
        // Settings are read after the library load and before the array is touched, so the loop
        // below uses the new table and cap.
        mngInitSARConfig();

        try {
            // Connections of an earlier build are cut before the array is replaced.
            for (int t = 1; conn != null && t <= iCreateConnect; t++) {
                mngCutARConnByConnNo(t);
            }
            conn = new ARConnection[iMaxConnect];
            // ARInit runs once per build. A negative result still creates the connection objects
            // but leaves them unconnected, so every slot below iCreateConnect holds an object.
            int iRetInit = ARConnection.ARInit();

            for (int iARCount = 0; iARCount < sARConfig.length; iARCount++) {
                sIP = sARConfig[iARCount][1];
                sPort = sARConfig[iARCount][2];
                iConnCount = Integer.parseInt(sARConfig[iARCount][3], 10);
                int i = 0;
                // Each row fills the next consecutive slots, starting where the previous row
                // stopped and ending at iMaxConnect. Example: with iMaxConnect 5 and rows asking
                // for 3 and 4, the first row gets slots 0 to 2 and the second only slots 3 and 4.
                for (i = iMaxCreateC; i < iConnCount + iMaxCreateC && i < iMaxConnect; i++) {
                    conn[i] = new ARConnection();
                    if (iRetInit >= 0) {
                        conn[i].ARConnect(sIP, sPort, "");
                    }

                }
                // The row's count is rewritten to the number of slots it actually got. In the
                // example above the second row's count becomes "2", and any row reached after the
                // cap becomes "0".
                sARConfig[iARCount][3] = String.valueOf(i - iMaxCreateC);
                iMaxCreateC = i;
            }

            // iCreateConnect is the number of filled slots, and every scan in this class uses it
            // as its bound.
            iCreateConnect = iMaxCreateC;

            // When fewer slots than the cap were filled, the array is shortened to exactly that
            // many. With a cap of 10 and rows of 2 and 3, conn ends with length 5.
            if (iMaxCreateC < iMaxConnect) {
                ARConnection temp[] = new ARConnection[iMaxCreateC];
                int t = 0;
                for (; t < iMaxCreateC; t++) {
                    temp[t] = conn[t];
                }
                conn = temp;
            }

        } catch (Throwable t) {
            // Any failure here, including a null table or a non-numeric count, is only printed;
            // the pool keeps whatever state it had reached.
            System.out.println("error:ARInit()." + t);
        }

    }

    //取得连接池句柄
    public synchronized static ARConnectionPool getHandle() {
        // getHandle and free only raise and lower iClientCount; every caller gets the same pool
        // instance.
        iClientCount++;
        return pool;
    }

    //释放连接池句柄
    public synchronized void free() {
        iClientCount--;
    }

    //在给定的时间(毫秒)内取得一个可用连接的句柄
    public synchronized ARConnection getConnection(long lTimeout) {
        // Polls getConnection until it returns a connection or lTimeout ms have passed. wait(100)
        // gives up the pool's monitor between tries, so other synchronized calls can run. Time is
        // checked only after a wait, so a timeout of 250 gives tries near 0, 100 and 200 ms and
        // returns null at about 300 ms.
        long lStartTime = (new Date()).getTime();
        ARConnection con;

        while ((con = getConnection()) == null) {
            try {
                wait(100);
            } catch (InterruptedException ioe) {
            }
            // An interrupt is swallowed, and the loop goes on to this timeout check.
            if (((new Date()).getTime() - lStartTime) >= lTimeout) {
                break;
            }
        }
        return con;
    }

    /**
     * Returns the first connection in slot order whose selected() returns true, or null if there
     * is none.
     */
    public synchronized ARConnection getSelected() {
        for (int i = 0; i < iCreateConnect; i++) {
            try {
                if (conn[i].selected()) {
                    return conn[i];
                }
            } catch (Throwable t) {
                // On Windows, an exception from selected() rebuilds the whole pool through mngInit
                // and the scan goes on over the new array. On other systems the exception is
                // ignored and the next slot is tried.
                if (isWindows()) {
                    this.mngInit();
                }
            }
        }
        return null;
    }

    //返回第一个可用连接的句柄
    public synchronized ARConnection getConnection() {
        // A connection that can be selected right away is preferred over reclaiming one.
        ARConnection arconn = getSelected();
        if (arconn != null) {
            return arconn;
        }

        // Every connection whose use began at least lMaxUseTime ms ago is freed, and the lowest
        // such slot is tried again. A use-begin time of 0 always counts as overdue. With the
        // default 60000 ms, a connection that began use 61 s ago is freed too.
        int minOutTimeConn = -1;
        for (int i = 0; i < iCreateConnect; i++) {
            if ((new Date()).getTime() - conn[i].mngGetLConnectionUseBeginTime() >= lMaxUseTime) {
                if (minOutTimeConn == -1) {
                    minOutTimeConn = i;
                }
                conn[i].free();
            }
        }
        // Returns null when no connection was overdue, or when the freed one still cannot be
        // selected.
        if (minOutTimeConn != -1 && conn[minOutTimeConn].selected()) {
            return conn[minOutTimeConn];
        }
        return null;
    }

    /*装入监听库*/
    protected void loadARlib() {
        // This name stays in use when copying is off, or when an IOException comes before the temp
        // file's name is taken.
        String sTemp = "arsharelib";
        String sOS = getOperatorSystem();
        String userdir = getUserDir();
        String[] userdirConfig = null;

        try {
            userdirConfig = (String[]) HsswebConfig.getObject("userdir");
        } catch (Throwable t) {
            System.out.println(t);
        }

        // Column 1 of the userdir row turns copying on only for the exact string "true".
        String copy = userdirConfig[1];
        if ("true".equals(copy)) {
            try {
                File file;
                if ("Windows".equals(sOS)) {
                    file = new File(userdir + "arsharelib.dll");
                } else {
                    file = new File(userdir + "libarsharelib.so");
                }
                int chars_read = 0;
                // The check of the fixed library file only prints a message; the copy below goes
                // ahead either way.
                if (file.exists() == false) {
                    System.out.println("no" + file.getAbsolutePath());
                }
                // The library bytes are read whole from the classpath resource into memory before
                // the file is written.
                InputStream in = getClass().getResourceAsStream("/arsharelib.bin");
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                while ((chars_read = in.read(data)) > 0) {
                    buf.write(data, 0, chars_read);
                }
                data = buf.toByteArray();

                // 复制到临时库文件后按其名称加载
                File tempFile;
                if ("Windows".equals(sOS)) {
                    tempFile = File.createTempFile("arlib", ".dll", new File(userdir));
                } else {
                    tempFile = File.createTempFile("libarlib", ".so", new File(userdir));
                }
                tempFile.deleteOnExit();
                // createTempFile has already made an empty file with a unique name in userdir. It
                // is deleted here and written anew by the stream below, and deleteOnExit removes
                // it when the JVM exits normally.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                sTemp = tempFile.getName();
                // The name is cut at its first dot and, off Windows, loses its "lib" prefix,
                // because System.loadLibrary adds the platform prefix and suffix itself. Example:
                // libarlib123.so becomes arlib123, which loadLibrary maps back to libarlib123.so.
                sTemp = sTemp.substring(0, sTemp.indexOf("."));
                if (!"Windows".equals(sOS)) {
                    sTemp = sTemp.substring(3, sTemp.length());
                }

                FileOutputStream out = new FileOutputStream(tempFile);
                out.write(data);
                out.close();
                in.close();

            } catch (IOException e) {
                System.out.println("error,create temp file." + sTemp);
            }
        }
        try {
            // System.loadLibrary looks the name up on java.library.path, so the copied file is
            // found only when userdir is on that path.
            System.loadLibrary(sTemp);
            Runtime rt = Runtime.getRuntime();
            rt.gc();
            rt.runFinalization();
        } catch (UnsatisfiedLinkError e) {
            try {
                System.out.println(e);
                System.out.println("Load ARConnection Share Library 20.");
                // On a link error a fixed fallback name is tried; a second failure is only
                // printed.
                System.loadLibrary("arsharelib1");
            } catch (UnsatisfiedLinkError ee) {
                System.out.println("error:Load ARConnection Share Library error.");
            }

        }

    }

    /**
     * A "/" file separator is taken as Unix and anything else as Windows; isWindows applies the
     * same test.
     */
    private String getOperatorSystem() {
        String sOS = "Windows";
        char sepChar = System.getProperty("file.separator").charAt(0);
        if (sepChar == '/') {
            sOS = "Unix";
        } else {
            sOS = "Windows";
        }
        return sOS;
    }

    private boolean isWindows() {
        char sepChar = System.getProperty("file.separator").charAt(0);
        boolean isW;
        if (sepChar == '/') {
            isW = false;
        } else {
            isW = true;
        }
        return isW;
    }

    /**
     * Returns column 0 of the userdir row, trimmed, or null when the row or the value is missing.
     * loadARlib joins it straight to a file name for its existence check, so that check looks
     * inside the directory only when the value ends with a separator.
     */
    private String getUserDir() {
        String[] userdirConfig = null;
        try {
            userdirConfig = (String[]) HsswebConfig.getObject("userdir");
        } catch (Throwable t) {
        }
        if (userdirConfig == null || userdirConfig[0] == null) {
            return null;
        }
        return userdirConfig[0].trim();
    }
    //私有成员变量 

    private static ARConnectionPool pool = new ARConnectionPool();
    /**
     * Shared by all handles. Only slots 0 to iCreateConnect-1 are used, and a build trims the
     * array to that length.
     */
    private static ARConnection[] conn;
    /**
     * Cap on slots across all configuration rows, read from HsswebConfig.
     */
    private static int iMaxConnect = 1;
    private static int iCreateConnect = 1;
    /**
     * Milliseconds a connection may stay in use before getConnection frees it.
     */
    private static long lMaxUseTime = 60000;
    /**
     * Status codes compared against the connections' status getters; they also give the index
     * order of the count arrays.
     */
    private static final byte DisconnectStatus = 0;
    private static final byte ConnectedStatus = 1;
    private static final byte OccupiedStatus = 2;
    /**
     * Raised by getHandle, lowered by free, and reset to 0 by each build.
     */
    private static int iClientCount = 0;
    /**
     * Configuration rows; column 3 is overwritten with the number of connections actually created.
     */
    private static String[][] sARConfig;
}
