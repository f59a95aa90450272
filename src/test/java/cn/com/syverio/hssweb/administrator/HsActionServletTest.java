package cn.com.syverio.hssweb.administrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.syverio.hssweb.ARConnectionPool;
import cn.com.syverio.hssweb.ARServiceProcess;

public class HsActionServletTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ARServiceProcess.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ARServiceProcess.stop();
    }

    @Test
    public void initReplacesStaleLibraryCopiesAndConnectsThePool() throws Exception {
        File stale = new File("target/native/libarlibstale.so");
        stale.createNewFile();

        ServletContext context = ARServiceProcess.startWebapp();

        assertFalse(stale.exists());
        String[] copies = new File("target/native").list((dir, name) -> name.startsWith("libarlib"));
        assertEquals(1, copies.length);
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains(copies[0]));
        verify(context, never()).setAttribute(eq("INIT_ERROR_KEY"), any());
        assertArrayEquals(new int[] {0, 2, 0}, ARConnectionPool.getHandle().mngGetARConnCount());
    }
}
