package cn.com.syverio.hssweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ARServiceConfigTest {

    @Test
    public void paramNamesComeInReverseDocumentOrder() {
        assertArrayEquals(new String[] {"password", "fund_account"}, ARServiceConfig.getParamNameList("200"));
        assertArrayEquals(new String[] {"entrust_price", "entrust_amount", "stock_code"},
                ARServiceConfig.getParamNameList("302"));
        assertNull(ARServiceConfig.getParamNameList("999"));
    }
}
