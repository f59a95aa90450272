/*
 * Exercises the pool's administration calls and its getConnection against a running ARService
 * process and a freshly initialised webapp, which connects two connections from the single
 * configured AR row. A connection's status is 0 when cut, 1 when idle and 2 when in use.
 * mngGetARConnCount returns those counts indexed by status, so {0, 1, 1} means none cut, one idle
 * and one in use. Later tests rely on that layout and on connection numbers running from 1 to 2.
 */
package cn.com.syverio.hssweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class ARConnectionPoolTest {

    private static final String IP = "127.0.0.1";
    private static final String PORT = "17001";

    private ARConnectionPool pool;

    /**
     * Runs before every test. start() returns at once while the process is alive but relaunches it
     * after serverGoneGivesACommunicationError stopped it. Init then rebuilds the pool, so each
     * test begins at {0, 2, 0}.
     */
    @Before
    public void startSystem() throws Exception {
        ARServiceProcess.start();
        ARServiceProcess.startWebapp();
        pool = ARConnectionPool.getHandle();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ARServiceProcess.stop();
    }

    @Test
    public void monitoringReportsTheCreatedConnections() {
        // The maximum of 3 comes from the configuration, and the 2 created connections match the
        // count column "2" of the AR row.
        assertEquals(3, pool.mngGetIMaxConnect());
        assertEquals(2, pool.mngGetICreateConnect());
        assertArrayEquals(new String[] {"tcp", IP, PORT, "2"}, pool.mngGetSARConfig()[0]);
        assertNotNull(pool.getConnection(1000));

        // Taking one of the two connections moves it from idle to in use. The counts go from {0,
        // 2, 0} to {0, 1, 1}.
        assertArrayEquals(new int[] {0, 1, 1}, pool.mngGetARConnCount());
        assertArrayEquals(new int[] {0, 1, 1}, pool.mngGetARConnCount(IP, PORT));
        // A port with no configured connections gives all zeros rather than an error.
        assertArrayEquals(new int[] {0, 0, 0}, pool.mngGetARConnCount(IP, "1"));

        // One row per connection, in connection number order; connection 1 is the one handed out
        // above. An idle connection has an empty UsedBeginTime.
        ARDataSet ds = pool.mngGetARConnDetail();
        assertEquals(2, ds.getRows());
        ds.open();
        assertEquals("1", ds.valueStrByName("connNo"));
        assertEquals("2", ds.valueStrByName("status"));
        assertFalse(ds.valueStrByName("CreateTime").isEmpty());
        assertFalse(ds.valueStrByName("UsedBeginTime").isEmpty());
        ds.next();
        assertEquals("2", ds.valueStrByName("connNo"));
        assertEquals(PORT, ds.valueStrByName("Port"));
        assertEquals("1", ds.valueStrByName("status"));
        assertEquals("", ds.valueStrByName("UsedBeginTime"));

        ARDataSet mine = pool.mngGetARConnDetail(IP, PORT);
        assertEquals(2, mine.getRows());
        assertEquals(7, mine.getCols());
        // Record numbers start at 1, so go(2) selects the second connection.
        mine.go(2);
        assertEquals("2", mine.valueStrByName("connNo"));
        assertEquals(IP, mine.valueStrByName("IP"));
        assertEquals(0, pool.mngGetARConnDetail(IP, "1").getRows());
    }

    @Test
    public void administrationCutsReconnectsAndFrees() {
        // Cutting connection 1 moves it to the cut count, {1, 1, 0}. Reconnecting it with
        // configuration row 1 (also counted from 1) restores {0, 2, 0}.
        assertEquals(0, pool.mngCutARConnByConnNo(1));
        assertArrayEquals(new int[] {1, 1, 0}, pool.mngGetARConnCount());
        assertEquals(0, pool.mngReConnByConnNoConfigNo(1, 1));
        assertArrayEquals(new int[] {0, 2, 0}, pool.mngGetARConnCount());

        pool.getConnection(1000);
        // The connection taken here is connection 1, so freeing it by number returns the counts to
        // all idle.
        assertEquals(0, pool.mngFreeARConnByConnNo(1));
        assertArrayEquals(new int[] {0, 2, 0}, pool.mngGetARConnCount());

        // Only connection numbers 1 and 2 exist; 0 and 3 are rejected with -1 by cut, free and
        // reconnect alike.
        assertEquals(-1, pool.mngCutARConnByConnNo(0));
        assertEquals(-1, pool.mngCutARConnByConnNo(3));
        assertEquals(-1, pool.mngFreeARConnByConnNo(3));
        assertEquals(-1, pool.mngReConnByConnNoConfigNo(3, 1));

        // Writing a changed port into the returned array and then reloading gives the port from
        // the file again.
        pool.mngGetSARConfig()[0][2] = "changed";
        assertEquals(0, pool.mngReLoadARConnConfig());
        assertEquals(PORT, pool.mngGetSARConfig()[0][2]);
    }

    @Test
    public void getConnectionReconnectsACutConnection() {
        // With both connections cut ({2, 0, 0}), each getConnection without a timeout reconnects
        // one before returning it, leaving no cut connections.
        pool.mngCutARConnByConnNo(1);
        pool.mngCutARConnByConnNo(2);
        assertNotNull(pool.getConnection());
        assertNotNull(pool.getConnection());
        assertEquals(0, pool.mngGetARConnCount()[0]);
    }

    @Test
    public void getConnectionWaitsForAFreedConnection() {
        ARConnection first = pool.getConnection(1000);
        assertNotNull(pool.getConnection(1000));
        // Both connections are out, so a 300 ms wait ends with null; once the first is freed, the
        // same wait succeeds.
        assertNull(pool.getConnection(300));
        first.free();
        assertNotNull(pool.getConnection(300));
    }

    @Test
    public void serverGoneGivesACommunicationError() throws Exception {
        ARConnection conn = pool.getConnection(1000);
        // The server is stopped after the connection was handed out. Sending then fails with error
        // type -1, the communication error, and the connection's status drops to 0 (cut).
        ARServiceProcess.stop();
        conn.arsInit(200, ARConnectionTest.operator(), new ARConnectionTest.Account("1001", "pw"), null);

        assertEquals(-1, conn.arsProcess(5000).getErrorType());
        assertEquals(0, conn.GetiStatus());
    }

    @Test
    public void reinitCutsTheEarlierConnections() {
        ARConnection held = pool.getConnection(1000);
        // Re-initialising the pool cuts the connection a caller still holds and leaves two new
        // idle ones.
        pool.mngInit();

        assertEquals(0, held.GetiStatus());
        assertArrayEquals(new int[] {0, 2, 0}, pool.mngGetARConnCount());
    }
}
