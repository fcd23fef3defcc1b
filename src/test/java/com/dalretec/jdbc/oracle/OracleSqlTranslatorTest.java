/*
 * Checks how OracleSqlTranslator rewrites JDBC escape syntax into Oracle SQL. translator() builds
 * a bare connection with only serverVersion set, and that value selects between the older and
 * newer outputs. Each assertion pins the exact output string, spacing included.
 */
package com.dalretec.jdbc.oracle;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OracleSqlTranslatorTest {

    private static OracleSqlTranslator translator(long serverVersion) {
        OracleImplConnection c = new OracleImplConnection();
        c.serverVersion = serverVersion;
        return new OracleSqlTranslator(c);
    }

    @Test
    public void escapesBecomeOracleSql() {
        OracleSqlTranslator t = translator(1102000000L);
        // A call becomes an anonymous PL/SQL block, and a return value becomes an assignment
        // target ahead of the function.
        assertEquals("BEGIN p (?) ; END;", t.translate("{call p(?)}"));
        assertEquals("BEGIN  ? := f (?, ?) ; END;", t.translate("{? = call f(?, ?)}"));
        assertEquals("select to_date('2024-03-15','YYYY-MM-DD') from dual",
                t.translate("select {d '2024-03-15'} from dual"));
        // A timestamp with a fraction needs to_timestamp and an FF mask, while one without a
        // fraction, in the next assertion, stays to_date.
        assertEquals("to_timestamp('2024-03-15 13:45:30.25','YYYY-MM-DD HH24:MI:SS.FF')",
                t.translate("{ts '2024-03-15 13:45:30.25'}"));
        assertEquals("to_date('2024-03-15 13:45:30','YYYY-MM-DD HH24:MI:SS')",
                t.translate("{ts '2024-03-15 13:45:30'}"));
        // Nested escapes are translated as well: ucase wraps the already translated left, which
        // becomes substr from position 1.
        assertEquals("select upper(substr(name,1,3)), nvl(a,0), ceil(x) from t",
                t.translate("select {fn ucase({fn left(name,3)})}, {fn ifnull(a,0)}, {fn ceiling(x)} from t"));
        // Text inside single quotes is left alone even when it looks like an escape.
        assertEquals("select '{d x}' from t", t.translate("select '{d x}' from t"));
    }

    @Test
    public void outerJoinUsesMarkersOnOracle8AndAnsiJoinsLater() {
        // On the older server the join becomes a comma join: the outer side gets the (+) marker,
        // the ON condition moves into WHERE, and an existing WHERE is parenthesised and ANDed
        // after it.
        assertEquals("select * from a, b WHERE (a.id = b.id (+)) AND ( a.x = 1) ",
                translator(817000000L).translate("select * from {oj a LEFT OUTER JOIN b ON a.id = b.id} WHERE a.x = 1"));
        // For a RIGHT join the marker moves to the left table's column, and the new WHERE goes
        // before order by.
        assertEquals("select * from a, b WHERE a.id  (+) = b.id order by 1",
                translator(817000000L).translate("select * from {oj a RIGHT OUTER JOIN b ON a.id = b.id} order by 1"));
        assertEquals("select * from a LEFT OUTER JOIN b ON a.id = b.id",
                translator(1102000000L).translate("select * from {oj a LEFT OUTER JOIN b ON a.id = b.id}"));
    }

    @Test
    public void outerJoinConditionsKeepTheWhereClauseWhole() {
        assertEquals("select * from a, b WHERE (a.id = b.id (+)) AND ( a.x = 1 OR a.y = 2) ",
                translator(817000000L).translate("select * from {oj a LEFT OUTER JOIN b ON a.id = b.id} WHERE a.x = 1 OR a.y = 2"));
        // Without a WHERE, one is added after the rest of the FROM list, so c stays in that list.
        assertEquals("select * from a, b, c WHERE a.id = b.id (+)",
                translator(817000000L).translate("select * from {oj a LEFT OUTER JOIN b ON a.id = b.id}, c"));
    }

    @Test
    public void fractionIsDroppedWithAWarningOnOldServers() {
        OracleSqlTranslator t = translator(817000000L);
        assertEquals("to_date('2024-03-15 13:45:30','YYYY-MM-DD HH24:MI:SS')", t.translate("{ts '2024-03-15 13:45:30.25'}"));
        // On the older server the fraction is cut off and warning 7005 is recorded instead of
        // failing.
        assertTrue(t.getWarnings().contains(7005));
    }
}
