/*
 * Tests resolving tnsnames entries into connect descriptors. write() puts a sample file into a
 * temporary file: one multi-line, load-balanced entry and one single-line entry. resolve() loads
 * an entry from that file and fills a list with one TnsDescription per address. format() then
 * renders each one with a connect id for user scott.
 */
package com.dalretec.jdbc.oracle.tns;

import com.dalretec.jdbc.oraclebase.Binder;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.sql.SQLException;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TnsNamesTest {

    /**
     * SALES spans several lines, has a comment before it and has two addresses, while HR is on one
     * line with a lower-case protocol and a SID.
     */
    private static final String FILE =
            "# test entries\n"
          + "SALES =\n"
          + "  (DESCRIPTION =\n"
          + "    (LOAD_BALANCE = on)\n"
          + "    (ADDRESS = (PROTOCOL = TCP)(HOST = hosta)(PORT = 1521))\n"
          + "    (ADDRESS = (PROTOCOL = TCP)(HOST = hostb)(PORT = 1522))\n"
          + "    (CONNECT_DATA = (SERVICE_NAME = sales.example)(SERVER = DEDICATED))\n"
          + "  )\n"
          + "HR=(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=hrhost)(PORT=1600))(CONNECT_DATA=(SID=HR)))\n";

    private String write() throws Exception {
        File f = File.createTempFile("tnsnames", ".ora");
        // The file is removed when the JVM exits, and every call writes a new one.
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(FILE);
        w.close();
        return f.getPath();
    }

    private ArrayList resolve(String name, String file, int attempts) throws SQLException {
        ArrayList out = new ArrayList();
        TnsNamesReader.load(name, file, new Binder()).resolve(attempts, out, name, new Binder());
        return out;
    }

    /**
     * The CID block is expected at the end of CONNECT_DATA, and its last three parens close CID,
     * CONNECT_DATA and DESCRIPTION.
     */
    private static final String CID = "(CID=(PROGRAM=)(HOST=__jdbc__)(USER=scott))))";

    @Test
    public void entriesResolveToConnectDescriptors() throws Exception {
        String file = write();
        // The lower-case name still finds SALES, and attempts 0 keeps the addresses in file order.
        ArrayList sales = resolve("sales", file, 0);
        assertEquals(2, sales.size());
        // The address is rewritten with the protocol in lower case and its parts in PROTOCOL,
        // PORT, HOST order, and LOAD_BALANCE does not appear.
        assertEquals("(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=1521)(HOST=hosta))"
                + "(CONNECT_DATA=(SERVICE_NAME=sales.example)(SERVER=DEDICATED)" + CID,
                ((TnsDescription) sales.get(0)).format(new ConnectId("scott")));
        assertEquals("(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=1522)(HOST=hostb))"
                + "(CONNECT_DATA=(SERVICE_NAME=sales.example)(SERVER=DEDICATED)" + CID,
                ((TnsDescription) sales.get(1)).format(new ConnectId("scott")));

        ArrayList hr = resolve("HR", file, 0);
        assertEquals(1, hr.size());
        assertEquals("(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=1600)(HOST=hrhost))(CONNECT_DATA=(SID=HR)" + CID,
                ((TnsDescription) hr.get(0)).format(new ConnectId("scott")));
    }

    @Test
    public void loadBalancingRotatesTheFirstAddress() throws Exception {
        // With attempts 1 the address list is rotated by one, so hostb comes first.
        ArrayList second = resolve("SALES", write(), 1);
        assertEquals("hostb", host((TnsDescription) second.get(0)));
        assertEquals("hosta", host((TnsDescription) second.get(1)));
    }

    private static String host(TnsDescription d) {
        String s = d.getAddress().toString();
        // Takes the text after (HOST= and drops the last two characters, so it relies on the
        // address string ending with the host's closing paren and one more.
        return s.substring(s.indexOf("(HOST=") + 6, s.length() - 2);
    }

    @Test
    public void missingEntryAndMissingFileGiveErrors() throws Exception {
        try {
            resolve("NOSUCH", write(), 0);
            fail();
        } catch (SQLException e) {
            assertEquals(7023, e.getErrorCode());
            assertEquals("08001", e.getSQLState());
            assertTrue(e.getMessage().contains("NOSUCH"));
        }
        try {
            // Appending .missing to the path names no file, which must give a different code from
            // a missing entry.
            resolve("SALES", new File(write() + ".missing").getPath(), 0);
            fail();
        } catch (SQLException e) {
            assertEquals(7022, e.getErrorCode());
        }
    }

    @Test
    public void settingsGiveADescriptorWithDefaults() throws Exception {
        // With every setting null, the descriptor falls back to tcp, port 1521, localhost and SID
        // ORCL.
        TnsDescription d = new TnsDescription(null, null, null, null, null, null, 0, false, new Binder());
        assertEquals("(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(PORT=1521)(HOST=localhost))(CONNECT_DATA=(SID=ORCL)" + CID,
                d.format(new ConnectId("scott")));
        try {
            // A fifth argument of POOLED is rejected at construction with error 7020.
            new TnsDescription("h", "1", "s", null, "POOLED", null, 0, false, new Binder());
            fail();
        } catch (SQLException e) {
            assertEquals(7020, e.getErrorCode());
        }
    }
}
