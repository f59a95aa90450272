/*
 * Builds small ARDataSet instances in memory and checks cursor movement, typed reads, range checks
 * and the default error set. Rows and columns are counted from 1 for setValue, setFieldName,
 * getFieldName, go and valueStr, but getIndexByName returns a 0-based index.
 */
package cn.com.syverio.hssweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ARDataSetTest {

    /**
     * Three rows of codes 10, 20, 30 and prices 1.5, 2.5, 3.5.
     */
    private static ARDataSet threeRows() {
        ARDataSet ds = new ARDataSet(3, 2);
        ds.setFieldName(1, "code");
        ds.setFieldName(2, "price");
        for (int i = 1; i <= 3; i++) {
            ds.setValue(i, 1, String.valueOf(i * 10));
            ds.setValue(i, 2, i + ".5");
        }
        return ds;
    }

    @Test
    public void navigatesAndReadsValues() {
        ARDataSet ds = threeRows();
        int sum = 0;
        // Sums 10 + 20 + 30 = 60. After the loop the cursor is past the last row, so one prior
        // lands on record 3.
        for (ds.open(); !ds.eof(); ds.next()) {
            sum += ds.valueIntByName("code");
        }
        assertEquals(60, sum);
        ds.prior();
        assertEquals(3, ds.getRecordNo());
        assertFalse(ds.bof());
        assertEquals("30", ds.valueStr(1));
        assertEquals(3.5, ds.valueFloatByName("price"), 0.0);
        // From record 3, two priors reach record 1; the third stays at 1 and only sets bof.
        ds.prior();
        ds.prior();
        ds.prior();
        assertTrue(ds.bof());
        assertEquals(1, ds.getRecordNo());
        assertEquals(0, ds.go(2));
        assertEquals("2.5", ds.valueStrByName("price"));
        assertEquals(1, ds.getIndexByName("price"));
    }

    @Test
    public void rejectsOutOfRangePositionsAndNames() {
        ARDataSet ds = threeRows();
        // Row 0 and row 4 are out of range for three rows, and column 3 for two columns, all
        // giving -1. Unknown names read as null or 0 instead of failing.
        assertEquals(-1, ds.go(0));
        assertEquals(-1, ds.go(4));
        assertEquals(-1, ds.setValue(4, 1, "x"));
        assertEquals(-1, ds.setFieldName(3, "x"));
        assertNull(ds.getFieldName(0));
        assertNull(ds.valueStrByName("missing"));
        assertEquals(0, ds.valueIntByName("missing"));
        ds.open();
        assertFalse(ds.eof());
        // With zero rows, eof is already true after open.
        ARDataSet empty = new ARDataSet(0, 1);
        empty.open();
        assertTrue(empty.eof());
    }

    @Test
    public void defaultSetIsACommunicationError() {
        // A set made with no arguments is a one-row communication error: type -1, error_no "-1"
        // and the message in column 2. setErrorSet overwrites columns 1 and 2.
        ARDataSet ds = new ARDataSet();
        assertEquals(-1, ds.getErrorType());
        assertEquals("-1", ds.valueStrByName("error_no"));
        assertEquals("通信错误", ds.valueStrByName("error_info"));
        ds.setErrorType(1);
        ds.setErrorSet(42, "failed");
        assertEquals(1, ds.getErrorType());
        assertEquals("42", ds.valueStr(1));
        assertEquals("failed", ds.valueStr(2));
    }
}
