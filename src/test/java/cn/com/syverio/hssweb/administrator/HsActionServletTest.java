/*
 * Checks HsActionServlet.init against a running ARService: how it handles copies of the native
 * library in the configured user directory target/native, and that it connects the pool. Init
 * counts as successful when it never sets INIT_ERROR_KEY on the context. The last test also forces
 * an empty userdir entry and restores the file's values afterwards.
 */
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.syverio.hssweb.ARConnectionPool;
import cn.com.syverio.hssweb.ARServiceProcess;
import cn.com.syverio.hssweb.administrator.configfilemng.HsswebConfig;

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
        // Any file starting with libarlib in the user directory is treated as a copy, so this
        // empty file must be removed by init.
        File stale = new File("target/native/libarlibstale.so");
        stale.createNewFile();

        ServletContext context = ARServiceProcess.startWebapp();

        assertFalse(stale.exists());
        String[] copies = new File("target/native").list((dir, name) -> name.startsWith("libarlib"));
        assertEquals(1, copies.length);
        // Exactly one copy remains, and its name appears in this JVM's memory map under
        // /proc/self/maps, showing it is the library actually loaded.
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains(copies[0]));
        verify(context, never()).setAttribute(eq("INIT_ERROR_KEY"), any());
        assertArrayEquals(new int[] {0, 2, 0}, ARConnectionPool.getHandle().mngGetARConnCount());
    }

    @Test
    public void initCopiesTheWholeLibraryWhenUserdirHasNoCopyYet() throws Exception {
        // The built library is moved out of the user directory, and the finally block moves it
        // back for later tests.
        File built = new File("target/native/libarsharelib.so");
        File aside = new File("target/libarsharelib.so");
        assertTrue(built.renameTo(aside));
        try {
            ARServiceProcess.startWebapp();
        } finally {
            aside.renameTo(built);
        }

        String[] copies = new File("target/native").list((dir, name) -> name.startsWith("libarlib"));
        // The fresh copy has the built library's full length even though the user directory lacked
        // the library.
        assertEquals(built.length(), new File("target/native", copies[0]).length());
    }

    @Test
    public void initAndPoolStartWithoutAUserdirEntry() throws Exception {
        // The private static userdir field is replaced by reflection with an entry holding two
        // nulls.
        Field userdir = HsswebConfig.class.getDeclaredField("userdir");
        userdir.setAccessible(true);
        try {
            userdir.set(null, new String[2]);
            ServletContext context = ARServiceProcess.startWebapp();
            verify(context, never()).setAttribute(eq("INIT_ERROR_KEY"), any());

            // Set again before mngInit so the pool sees the empty entry whatever init left in the
            // field.
            userdir.set(null, new String[2]);
            ARConnectionPool.getHandle().mngInit();
            assertArrayEquals(new int[] {0, 2, 0}, ARConnectionPool.getHandle().mngGetARConnCount());
        } finally {
            // Rereading the file restores the userdir entry for the other tests.
            HsswebConfig.reLoadObject();
        }
    }
}
