/*
 * Checks how ARServiceConfig reports a function's parameter names and that reparsing is safe to
 * run from many threads while others read.
 */
package cn.com.syverio.hssweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ARServiceConfigTest {

    @Test
    public void paramNamesComeInReverseDocumentOrder() {
        // Function 200 lists fund_account then password in its definition, and they come back
        // reversed. An unknown function gives null.
        assertArrayEquals(new String[] {"password", "fund_account"}, ARServiceConfig.getParamNameList("200"));
        assertArrayEquals(new String[] {"entrust_price", "entrust_amount", "stock_code"},
                ARServiceConfig.getParamNameList("302"));
        assertNull(ARServiceConfig.getParamNameList("999"));
    }

    @Test
    public void concurrentParsesEachInstallTheWholeTable() throws Exception {
        // Forty tasks on eight threads each reparse and then read at once. Every read must still
        // see the full two-name list, never a table that another parse has only partly filled.
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<String[]>> lists = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            lists.add(threads.submit(() -> {
                ARServiceConfig.openParser();
                return ARServiceConfig.getParamNameList("200");
            }));
        }
        for (Future<String[]> list : lists) {
            assertArrayEquals(new String[] {"password", "fund_account"}, list.get());
        }
        threads.shutdown();
    }
}
