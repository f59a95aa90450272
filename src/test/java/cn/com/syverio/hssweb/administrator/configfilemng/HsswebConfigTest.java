/*
 * Checks the values HsswebConfig reads from the shipped configuration file. getObject returns
 * String arrays keyed by element name, and a reload rereads the file. Parsing a dictionary source
 * must not change the width of the AR rows.
 */
package cn.com.syverio.hssweb.administrator.configfilemng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class HsswebConfigTest {

    @Test
    public void readsTheShippedConfiguration() throws Exception {
        // Each AR row holds protocol, IP, port and connection count as strings.
        String[][] ar = (String[][]) HsswebConfig.getObject("AR");
        assertArrayEquals(new String[][] {{"tcp", "127.0.0.1", "17001", "2"}}, ar);
        String[][] source = (String[][]) HsswebConfig.getObject("DictionarySource");
        assertEquals(1, source.length);
        // A dictionary source row always has ten strings, with absent attributes as empty strings.
        assertArrayEquals(new String[] {"branch", "1", "200", "branch_no", "branch_name", "", "", "", "", ""},
                source[0]);
        assertArrayEquals(new String[][] {{"admin", "admin"}}, (String[][]) HsswebConfig.getObject("HsswebServerUser"));
        assertArrayEquals(new String[] {"true", "100", "true", "1800"},
                (String[]) HsswebConfig.getObject("operationsession"));
        assertArrayEquals(new String[] {"target/native/", "true"}, (String[]) HsswebConfig.getObject("userdir"));
        assertNull(HsswebConfig.getObject("unknown"));
        // The maximum of 3 is one more than the AR row's count of 2, matching the pool's
        // mngGetIMaxConnect.
        assertEquals(3, HsswebConfig.getIMaxConnCount());
        assertEquals(60000L, HsswebConfig.getLMaxUseTime());
    }

    @Test
    public void reLoadObjectRereadsTheFile() throws Exception {
        ((String[][]) HsswebConfig.getObject("AR"))[0][1] = "changed";
        // The row changed in place before the reload holds the file's IP again afterwards.
        HsswebConfig.reLoadObject();
        assertEquals("127.0.0.1", ((String[][]) HsswebConfig.getObject("AR"))[0][1]);
    }

    @Test
    public void dictionarySourceLeavesTheARRowWidth() throws Exception {
        // ARCount says 2 but only one AR element is present, and only that one row comes back. The
        // ten-attribute dictionarysource element must leave it at four columns.
        String xml = "<c><ARConnection ARCount=\"2\"><AR protocol=\"tcp\" ip=\"h\" port=\"1\" count=\"2\"/>"
                + "</ARConnection><Dictionary SourceCount=\"1\"><dictionarysource LogisticName=\"a\" branch_no=\"1\""
                + " FunctionId=\"2\" col1=\"\" col2=\"\" col3=\"\" col4=\"\" sql_string=\"\" confighref=\"\""
                + " DictionarySourceclass=\"\"/></Dictionary></c>";
        XmlProcessorForhsswebconfig processor = new XmlProcessorForhsswebconfig();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), processor);
        assertArrayEquals(new String[][] {{"tcp", "h", "1", "2"}}, (String[][]) processor.getObject("AR"));
    }
}
