/*
 * Runs ARConnection calls against the ARService process, which echoes each request's fields and
 * values back. Each test therefore reads back exactly what the connection sent. Each test borrows
 * one pool connection for 3 s and frees it and the pool afterwards. The tests cover assembling
 * function 200's parameters from an Operator, beans and request parameters, the server's
 * empty-value error, and the lower-level pack building and reading calls.
 */
package cn.com.syverio.hssweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ARConnectionTest {

    /** A form or business bean with the parameters of function 200. */
    public static class Account {
        private final String fund_account;
        private final String password;

        public Account(String fund_account, String password) {
            this.fund_account = fund_account;
            this.password = password;
        }

        public String getFund_account() {
            return fund_account;
        }

        public String getPassword() {
            return password;
        }
    }

    private ARConnectionPool pool;
    private ARConnection conn;

    /**
     * Also used by ARConnectionPoolTest; the values are chosen so each echoed column can be
     * matched to one property.
     */
    static Operator operator() {
        Operator op = new Operator();
        op.setBranch_no(8);
        op.setOp_branch_no("8");
        op.setOperator_no("8001");
        op.setOp_password("op-pass");
        op.setOp_station("web");
        op.setOp_entrust_way("7");
        return op;
    }

    @BeforeClass
    public static void startSystem() throws Exception {
        ARServiceProcess.start();
        ARServiceProcess.startWebapp();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ARServiceProcess.stop();
    }

    @Before
    public void takeConnection() {
        pool = ARConnectionPool.getHandle();
        conn = pool.getConnection(3000);
    }

    @After
    public void freeConnection() {
        conn.free();
        pool.free();
    }

    @Test
    public void arsInitSendsOperatorAndBeanValues() {
        // The first bean's fund_account (1001) beats the second's (2002). Its null password is
        // filled from the second bean ("pw"). The answer has seven columns: the five operator
        // properties plus function 200's two parameters.
        conn.arsInit(200, operator(), new Account("1001", null), new Account("2002", "pw"));
        ARDataSet ds = conn.arsProcess(5000);

        assertEquals(0, ds.getErrorType());
        assertEquals(1, ds.getRows());
        assertEquals(7, ds.getCols());
        ds.open();
        assertEquals("8", ds.valueStrByName("op_branch_no"));
        assertEquals("8001", ds.valueStrByName("operator_no"));
        assertEquals("op-pass", ds.valueStrByName("op_password"));
        assertEquals("web", ds.valueStrByName("op_station"));
        assertEquals("7", ds.valueStrByName("op_entrust_way"));
        assertEquals("1001", ds.valueStrByName("fund_account"));
        assertEquals("pw", ds.valueStrByName("password"));
    }

    @Test
    public void arsInitForRequestPrefersRequestParameters() {
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute("Operator")).thenReturn(operator());
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getSession()).thenReturn(session);
        when(request.getParameterValues("fund_account")).thenReturn(new String[] {"12", "34"});
        when(request.getParameterValues("operator_no")).thenReturn(new String[] {"9999"});

        conn.arsInitForRequest(200, request, new Account("1001", null), new Account("2002", "pw"));
        conn.arsSetParamByName("op_station", "kiosk");
        ARDataSet ds = conn.arsProcess(5000);

        ds.open();
        assertEquals("1234", ds.valueStrByName("fund_account"));
        assertEquals("pw", ds.valueStrByName("password"));
        assertEquals("8001", ds.valueStrByName("operator_no"));
        assertEquals("kiosk", ds.valueStrByName("op_station"));
    }

    @Test
    public void emptyValueGivesTheServersError() {
        conn.arsInit(200, operator(), new Account("1001", "pw"), null);
        conn.arsSetParamByName("password", "   ");
        ARDataSet ds = conn.arsProcess(5000);

        assertEquals(1, ds.getErrorType());
        assertEquals("101", ds.valueStrByName("error_no"));
        assertTrue(ds.valueStrByName("error_info").contains("password"));
    }

    @Test
    public void arsProcessBeforeInitIsAnError() {
        // A connection made directly and never initialised gives error type 1, not the
        // communication error -1.
        assertEquals(1, new ARConnection().arsProcess(100).getErrorType());
    }

    @Test
    public void packExchangeReadsBackByNameAndColumn() throws Exception {
        conn.PackReset();
        conn.SetHead(8, 900);
        conn.PackSetRange(4, 2);
        conn.PackAddField("name");
        conn.PackAddField("qty");
        conn.PackAddField("price");
        conn.PackAddField("flag");
        conn.PackAddValueStr(" a ");
        conn.PackAddValueInt(5);
        conn.PackAddValueFloat(1.256, 2);
        conn.PackAddValueChar('Y');
        conn.PackAddValueStrTrim(" b ");
        conn.PackAddValueInt(-7);
        conn.PackAddValueFloat(3, 1);
        conn.PackAddValueStrEncode("secret");
        conn.SendPack(8, 900);

        ARDataSet ds = conn.ReceivePack(5000);
        assertEquals(0, ds.getErrorType());
        assertEquals(2, ds.getRows());
        assertEquals("price", ds.getFieldName(3));

        // Pack field indexes start at 0 but record numbers start at 1. PackEof becomes 1 only
        // after PackNext moves past the last record, and PackSetRecNo(3) on two records gives -1.
        conn.PackFirst();
        assertEquals(1, conn.PackBof());
        assertEquals(" a ", conn.PackValueStrByName("name"));
        assertEquals(5, conn.PackValueIntByName("qty"));
        assertEquals(1.26, conn.PackValueFloatByName("price"), 0.0);
        assertEquals('Y', conn.PackValueCharByName("flag"));
        conn.PackNext();
        assertEquals(2, conn.PackGetRecNo());
        assertEquals("b", conn.PackValueStr(0));
        assertEquals(-7, conn.PackValueInt(1));
        assertEquals("3.0", conn.PackValueStr(2));
        String encoded = conn.PackValueStr(3);
        assertEquals(conn.Encode("secret", 0), encoded);
        assertNotEquals("secret", encoded);
        assertNotEquals(encoded, conn.Encode("secret", 1));
        assertEquals(0, conn.PackEof());
        conn.PackNext();
        assertEquals(1, conn.PackEof());
        assertEquals(0, conn.PackSetRecNo(1));
        assertEquals(-1, conn.PackSetRecNo(3));
        conn.PackLast();
        conn.PackPrior();
        assertEquals(1, conn.PackGetRecNo());
        assertEquals(1.26, conn.PackValueFloat(2), 0.0);
    }

    @Test
    public void receivePackSkipsTheAnswerToAnEarlierSend() throws Exception {
        conn.PackReset();
        conn.SendPack(8, 900);
        conn.SendPack(8, 900);

        assertEquals(0, conn.ReceivePack(5000).getErrorType());
    }
}
