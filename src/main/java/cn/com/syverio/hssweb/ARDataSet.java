/*
 * Holds a table of string cells with named columns and a row cursor, used to return results and
 * error sets. Row and column numbers are 1-based at the interface and 0-based inside. The cursor
 * moves with open, next, prior and go, and the value getters read the row it points at. The usual
 * walk is open(), then a loop on !eof() that calls next().
 */
package cn.com.syverio.hssweb;

/**
 * 记录集类
 *
 *    ARDataSet由字段名称与记录值组成。
 *    提供接口类，使得具有对此数据集合进行遍历的性能。
 *
 *    getFieldName的具有对字段名称的获得；valueXXXByName的具有对字段指定数据的获得
 */
public class ARDataSet {

    /**
     * Gives a one-row error set: error_no is "-1", error_info holds a communication-error message,
     * and the error type is -1.
     */
    public ARDataSet() {
        iRows = 1;
        iCols = 2;
        records = new String[iRows][iCols];
        fields = new String[iCols];

        iErrorType = -1; //通信错误结果
        fields[0] = "error_no";
        fields[1] = "error_info";
        records[0][0] = "-1";
        records[0][1] = "通信错误";

    }

    /**
     * Cells start as null and the error type as 0.
     */
    public ARDataSet(int rows, int cols) {
        iRows = rows;
        iCols = cols;
        iErrorType = 0;
        records = new String[iRows][iCols];
        fields = new String[iCols];
    }

    public void setErrorType(int iErrorType) {
        this.iErrorType = iErrorType;
    }

    public int getErrorType() {
        return iErrorType;
    }

    /**
     * Returns the same field as getErrorType.
     */
    public int getARErrorNo() {
        return iErrorType;
    }

    /**
     * Writes row 1, columns 1 and 2, whatever the field names are. A set with no rows or fewer
     * than two columns throws ArrayIndexOutOfBoundsException.
     */
    public void setErrorSet(int iErrorNo, String sErrorMsg) {
        records[0][0] = String.valueOf(iErrorNo);
        records[0][1] = sErrorMsg;
    }

    /**
     * Moves the cursor without changing the eof or bof flags.
     */
    public int go(int iRecordNo)
    //first is 1 ...
    {
        //Error 发生在下面的事件, 正常返回 0
        if (iRecordNo <= 0 || iRecordNo > iRows) {
            return -1;
        }
        iCurRowNo = iRecordNo - 1;
        return 0;
    }

    public int getRecordNo()
    //Current Record No.
    //first is 1 ...
    {
        return iCurRowNo + 1;
    }

    public int getCols() {
        return iCols;
    }

    public int getRows() {
        return iRows;
    }

    public int setFieldName(int col_no, String sFieldName)
    //col_no 1 to X
    {
        //Error 发生在下面的事件, 正常返回 0
        if (col_no < 1 || col_no > iCols) {

            return -1;
        }
        fields[col_no - 1] = sFieldName;
        return 0;
    }

    public String getFieldName(int col_no)
    //col_no 1 to X
    {
        //Error 发生在下面的事件, 返回 null
        if (col_no < 1 || col_no > iCols) {
            return null;
        }
        return fields[col_no - 1];
    }

    public int setValue(int row_no, int col_no, String sFieldValue)
    //col_no 1 to X
    //row_no 1 to X
    {
        //Error 发生在下面的事件, 正常返回 0
        if (col_no < 1 || col_no > iCols) {
            return -1;
        }
        if (row_no < 1 || row_no > iRows) {
            return -1;
        }
        records[row_no - 1][col_no - 1] = sFieldValue;
        return 0;
    }

    public int open()
    //可以直接使用,指向第一条
    {
        // An empty set is at eof right after open, so the walk loop runs zero times.
        if (iRows == 0) {
            bEof = true;
        } else {
            bEof = false;
        }

        iCurRowNo = 0; //指向第一条记录
        bBof = true;
        return iCurRowNo;
    }

    public boolean eof()
    //记录指针下移时，指到最后，此为true
    {
        return bEof;
    }

    public boolean bof()
    //记录指针不能上移时，指到最前，此为true
    {
        return bBof;
    }

    public int next()
    //下一条记录
    {
        // Moving past the last row sets eof and leaves the cursor at iRows, where value reads
        // throw. For 3 rows, the third next() call does this.
        iCurRowNo++;

        if (iCurRowNo >= iRows) {
            bEof = true;
        } else {
            bEof = false;
        }
        return iCurRowNo;
    }

    public int prior()
    //上一条记录
    {
        iCurRowNo--;
        // The cursor stops at row 1. bof is set only here and in open; next and go leave it as it
        // was.
        if (iCurRowNo < 0) {
            iCurRowNo = 0;
        }

        if (iCurRowNo == 0) {
            bBof = true;
        } else {
            bBof = false;
        }
        return iCurRowNo;
    }

    /**
     * Returns the 0-based index of the first column with exactly this name, or -1. A null name
     * throws NullPointerException.
     */
    public int getIndexByName(String sFieldName)
    //根据字段名称获取字段顺序号
    {
        int index = -1;
        for (int i = 0; i < iCols; i++) {
            if (sFieldName.equals(fields[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    public String valueStrByName(String sFieldName)
    //根据字段名称获取字段值
    {
        int index = getIndexByName(sFieldName);
        if (index != -1) {
            return records[iCurRowNo][index];
        } else {
            return null;
        }
    }

    /**
     * A missing field gives 0, the same as a stored "0"; a non-numeric or null cell throws
     * NumberFormatException.
     */
    public int valueIntByName(String sFieldName)
    //根据字段名称获取字段值
    {
        int index = getIndexByName(sFieldName);
        if (index != -1) {
            return Integer.parseInt(records[iCurRowNo][index]);
        } else {
            return 0;
        }
    }

    /**
     * A missing field gives 0.0; a null cell throws NullPointerException and non-numeric text
     * throws NumberFormatException.
     */
    public double valueFloatByName(String sFieldName)
    //根据字段名称获取字段值
    {
        int index = getIndexByName(sFieldName);
        if (index != -1) {
            return Double.parseDouble(records[iCurRowNo][index]);
        } else {
            return 0;
        }
    }

    /**
     * Takes a 1-based column number with no range check, so 0 or a number above the column count
     * throws. The parameter hides the iCols field.
     */
    public String valueStr(int iCols)
    //根据字段数字序号，获取字段
    {
        return records[iCurRowNo][iCols - 1];
    }

    int iRows = 1; //行数据
    int iCols = 2; //列数据
    String[][] records; //记录
    String[] fields; //字段名称
    boolean bEof = true;
    boolean bBof = true;
    int iCurRowNo = 0; //从 0起始,可修改

    /**
     * -1 for the default error set and 0 for sized sets, until setErrorType changes it.
     */
    int iErrorType;
    int iCommError;
}
