/*
 * Starts the ARService process and the webapp for tests that need both. start() reads the
 * protocol, IP and port from the first AR configuration row, launches the single-file source with
 * the port as its argument and logs to target/arservice.log. It then waits until the port accepts
 * a connection. stop() destroys the process and waits for it to end. startWebapp() runs the
 * servlet's init with mocked config and context, which loads the native library and connects the
 * pool.
 */
package cn.com.syverio.hssweb;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import cn.com.syverio.hssweb.administrator.HsActionServlet;
import cn.com.syverio.hssweb.administrator.configfilemng.HsswebConfig;

/**
 * Test helper: runs the ARService server stand-in (stubs/arservice) on the configured address and
 * port, and starts the webapp's servlet the way the container does.
 */
public final class ARServiceProcess {
    private static Process process;

    public static void start() throws Exception {
        // Repeated calls from several test classes reuse the running process; a destroyed one is
        // relaunched.
        if (process != null && process.isAlive()) {
            return;
        }
        String[] ar = ((String[][]) HsswebConfig.getObject("AR"))[0];
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/arservice/ARService.java", ar[2])
                .redirectErrorStream(true).redirectOutput(new File("target/arservice.log")).start();
        // Polls every 100 ms for up to 30 s; after the deadline the last connection failure is
        // thrown.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket probe = new Socket(ar[1], Integer.parseInt(ar[2]))) {
                return;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    public static void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waiting ensures the port is released before a later start() relaunches on it.
            process.waitFor();
        }
    }

    /** Runs HsActionServlet.init() as the container does; returns the servlet context it used. */
    public static ServletContext startWebapp() throws Exception {
        // Tests verify on the returned context whether init recorded an error attribute.
        ServletContext context = mock(ServletContext.class);
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        new HsActionServlet().init(config);
        return context;
    }
}
