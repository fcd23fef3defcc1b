/*
 * Checks ResultValue conversions: a value set as text or as an object is read back as other Java
 * types, and getters that can fail take a MessageHolder for the MySQL bundle. A null value stays
 * null and its numeric getters give 0. Text that is not a number, or a number too large for the
 * target type, fails with message 6005, filled in with the value and the SQL type name.
 */
package com.dalretec.jdbc.mysqlbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.junit.Test;

public class ResultValueTest {

    private static final MessageHolder ERRORS = new MessageHolder("MySQL");

    @Test
    public void convertsBetweenItsValueTypes() throws SQLException {
        ResultValue value = new ResultValue(null);
        // Under type code 10 the padded text ' 42 ' still reads as 42 through both getInt and
        // getLong.
        value.setObjectOfType(10, " 42 ");
        assertEquals(42, value.getInt(ERRORS));
        assertEquals(42L, value.getLong(ERRORS));

        value.setObject(new BigDecimal("12.50"));
        // A BigDecimal is recorded as value type 8; getString keeps its scale as 12.50, while
        // getInt gives 12.
        assertEquals(8, value.getValueType());
        assertEquals("12.50", value.getString());
        assertEquals(12, value.getInt(ERRORS));
        // BigDecimal.equals checks scale, so getBigDecimalAt(1, ...) has to return 12.5 with scale
        // 1, not the stored 12.50.
        assertEquals(new BigDecimal("12.5"), value.getBigDecimalAt(1, ERRORS));

        value.setObjectOfType(4, "7");
        // Under type code 4 the text '7' comes back from getObject as an Integer.
        assertEquals(Integer.valueOf(7), value.getObject());
        value.setBoolean(true);
        assertEquals("true", value.getString());
        assertEquals(1, value.getInt(ERRORS));
    }

    @Test
    public void nullStaysNull() throws SQLException {
        ResultValue value = new ResultValue(null);
        assertTrue(value.isNull());
        value.setObjectOfType(10, "x");
        value.setObjectOfType(10, null);
        assertTrue(value.isNull());
        assertNull(value.getString());
        assertNull(value.getBigDecimal(ERRORS));
        // getInt on a null value gives 0 rather than failing.
        assertEquals(0, value.getInt(ERRORS));
    }

    @Test
    public void badNumberFailsWithTheBundleText() throws SQLException {
        ResultValue value = new ResultValue(null);
        value.setObjectOfType(10, "12abc");
        // The expected text is read from the bundle the driver uses, so the test follows its
        // wording.
        String text = ResourceBundle.getBundle("com.dalretec.jdbc.mysql.MySQLLocalMessages").getString("6005");
        try {
            value.getInt(ERRORS);
            fail("no exception");
        } catch (SQLException e) {
            assertEquals(MessageFormat.format(text, "12abc", "INTEGER"), e.getMessage());
            assertEquals(6005, e.getErrorCode());
            assertEquals("HY000", e.getSQLState());
        }
        // 100000 is above Short.MAX_VALUE (32767), so getShort fails with the same message naming
        // SMALLINT.
        value.setInt(100000);
        try {
            value.getShort(ERRORS);
            fail("no exception");
        } catch (SQLException e) {
            assertEquals(MessageFormat.format(text, "100000", "SMALLINT"), e.getMessage());
        }
    }
}
