/*
 * Checks how SQLServerEscapeProcessor rewrites JDBC escape clauses for a server of major version 9
 * and of major version 10. Each processor comes from a fresh TdsTestSupport connection whose codec
 * reports that version, so no server is needed. One table drives both versions side by side. A
 * second test reads the warnings list that the processor fills while translating.
 */
package com.dalretec.jdbc.sqlserver;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * JDBC escapes rewritten for a server before SQL Server 2008 (version 9) and for SQL Server 2008
 * and later (version 10), through the translator the connection hands out.
 */
public class SQLServerEscapeProcessorTest
{
    /**
     * Builds a new processor on every call, so warnings from one translation never carry into
     * another. Only the major version comes from the argument; the second value is chosen from it.
     */
    static SQLServerEscapeProcessor processor(int majorVersion)
    {
        TdsTestSupport s = new TdsTestSupport();
        s.codec.setServerVersion(majorVersion, majorVersion >= 10 ? 4 : 2);
        s.connection.timeEscapeMode = 1;                     // {t} gets the date 1970-01-01
        return (SQLServerEscapeProcessor) s.impl.getEscapeTranslator();
    }

    @Test
    public void escapesForAnOlderAndANewerServer() throws Exception
    {
        // Each row holds the escape, then the expected output for 9, then for 10. For example, {ts
        // '...05.1234567'} is cut to three fraction digits inside the escape on 9, but keeps all
        // seven digits as a plain quoted string on 10.
        String[][] cases = {
            // escape, version 9, version 10
            {"{call p(?, ?)}", "EXEC p ?, ?", "EXEC p ?, ?"},
            {"{? = call p}", "EXEC ? = p ", "EXEC ? = p "},
            {"{d '2020-01-02'}", "{d '2020-01-02'}", "{d '2020-01-02'}"},
            {"{d '1700-01-02'}", "{d '1700-01-02'}", "'1700-01-02'"},
            {"{t '03:04:05'}", "{ts '1970-01-01 03:04:05'}", "{ts '1970-01-01 03:04:05'}"},
            {"{ts '2020-01-02 03:04:05.123'}", "{ts '2020-01-02 03:04:05.123'}", "{ts '2020-01-02 03:04:05.123'}"},
            {"{ts '2020-01-02 03:04:05.1234567'}", "{ts '2020-01-02 03:04:05.123'}", "'2020-01-02T03:04:05.1234567'"},
            {"{ts '1700-01-02 03:04:05'}", "{ts '1700-01-02 03:04:05'}", "'1700-01-02T03:04:05'"},
            {"{fn CONVERT(x, SQL_INTEGER)}", "{fn CONVERT(x, SQL_INTEGER)}", "{fn CONVERT(x, SQL_INTEGER)}"},
            {"{fn CONVERT(d, DATE)}", "{fn CONVERT(d, SQL_TYPE_DATE)}", "{fn CONVERT(d, SQL_TYPE_DATE)}"},
        };
        for (String[] c : cases) {
            // Wrapping the escape in SELECT ... FROM t checks that the text around it passes
            // through unchanged.
            assertEquals(c[0] + " (9)", "SELECT " + c[1] + " FROM t", processor(9).translate("SELECT " + c[0] + " FROM t"));
            assertEquals(c[0] + " (10)", "SELECT " + c[2] + " FROM t", processor(10).translate("SELECT " + c[0] + " FROM t"));
        }
    }

    @Test
    public void cutFractionIsReportedAsWarning7008() throws Exception
    {
        SQLServerEscapeProcessor older = processor(9);
        older.translate("{ts '2020-01-02 03:04:05.1234567'}");
        // Cutting the seven-digit fraction down to three adds warning code 7008 exactly once.
        assertEquals(Collections.singletonList(7008), older.warnings);

        SQLServerEscapeProcessor newer = processor(10);
        newer.translate("{ts '2020-01-02 03:04:05.1234567'}");
        assertEquals(Arrays.asList(), newer.warnings);
    }
}
