/*
 * Presents the rows of a RowSet through JDBC, one row at a time. value() is the single gate for
 * reads: it checks that the set is open, that a row is current and that the index is in range, and
 * it records wasNull; the typed getters then convert through text(), getLong or getDouble. Getters
 * by label resolve the label through a ColumnMapping built from the row set's columns in setRows.
 * next keeps its own row count so it can enforce maxRows, while the scroll moves take the row
 * number from the row source, and pending updates collect in an array until insertRow, updateRow
 * or deleteRow passes them to that source.
 */
package com.dalretec.jdbc.mysqlbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * The JDBC result set over a RowSet: forward only and read only. Each getter converts the value
 * that the row holds (text, a number, bytes, or a date/time text) to the type asked for. Built with
 * SQL text, it runs the text on the connection and shows that query's rows.
 */
public class ResultSetBase extends WrapperSupport implements ResultSet
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * connection, rows and options are set together in setRows; connection is taken from the rows
     * and supplies the exception factory for the blobs and clobs built here.
     */
    public BaseConnection connection;
    public RowSet rows;
    public ResultOptions options;
    /** The statement whose result this is. */
    public Statement statement;
    /**
     * When true, value() admits column 1 only, however many columns the row holds.
     */
    public boolean singleColumn;
    public String[] types;
    protected ObjectHolder metaData;
    protected ColumnMapping mapping;
    /**
     * wasNull is set by every read through value() and forced to true by temporalText for zero
     * dates; once closed is true, checkOpen makes reads throw HY010.
     */
    protected boolean wasNull, closed;
    /**
     * The 1-based position of the current row: 0 before the first row and after the end, and
     * value() refuses to read while it is 0.
     */
    protected int rowNumber;

    public ResultSetBase()
    {
    }

    /**
     * Runs sql at once through init; see there.
     */
    public ResultSetBase(BaseConnection connection, String sql, int type, int concurrency,
        boolean singleColumn, ResultOptions resultOpts, String[] types) throws SQLException
    {
        init(connection, sql, type, concurrency, singleColumn, resultOpts, types);
    }

    /**
     * Runs the SQL on a new DriverStatement with the given type and concurrency and adopts the
     * rows of the result it produced; a statement that yields no result set throws HY000.
     */
    public void init(BaseConnection connection, String sql, int type, int concurrency,
        boolean singleColumn, ResultOptions resultOpts, String[] types) throws SQLException
    {
        DriverStatement query = new DriverStatement(connection, type, concurrency);
        if (!query.execute(sql))
            throw new SQLException("The statement gave no result set.", "HY000");
        // The cast assumes the statement's result set is a ResultSetBase, whose rows are shared
        // here rather than copied.
        setRows(((ResultSetBase) query.getResultSet()).rows, resultOpts);
        // The inner statement is kept so that getStatement returns the one that actually ran the
        // SQL.
        statement = query;
        this.singleColumn = singleColumn;
        this.types = types;
    }

    /**
     * A null options becomes a new ResultOptions, whose zero limits mean no row cap and no
     * truncation. The options object is kept, not copied, so setFetchSize writes into the one the
     * caller passed. Metadata and the label mapping both come from the same row set, so they
     * describe the same columns.
     */
    protected void setRows(RowSet rows, ResultOptions options)
    {
        this.rows = rows;
        this.connection = rows.connection;
        this.options = options != null ? options : new ResultOptions();
        metaData = rows.metaData;
        mapping = new ColumnMapping(rows.columns);
    }

    private void checkOpen() throws SQLException
    {
        if (closed)
            throw new SQLException("The result set is closed.", "HY010");
    }

    public boolean next() throws SQLException
    {
        checkOpen();
        // Once rowNumber reaches maxRows, the set reports its end without asking the row set: with
        // maxRows 2, the third call returns false even if more rows exist.
        if (options.maxRows > 0 && rowNumber >= options.maxRows)
        {
            rowNumber = 0;
            return false;
        }
        if (rows.next())
        {
            rowNumber++;
            return true;
        }
        // Both ends reset rowNumber to 0, so getters called afterwards throw 24000.
        rowNumber = 0;
        return false;
    }

    /** The value of a column of the current row; null for SQL NULL. */
    protected Object value(int column) throws SQLException
    {
        // All getters read through here, so the open, row and index checks and the wasNull update
        // happen once per read; with singleColumn set, column 2 throws even when the row has more
        // columns.
        checkOpen();
        if (rowNumber == 0)
            throw new SQLException("The result set is not on a row.", "24000");
        if (column < 1 || column > rows.columns.length || (singleColumn && column > 1))
            throw new SQLException("Column index " + column + " is out of range.", "07009");
        Object v = rows.get(column);
        wasNull = v == null;
        return v;
    }

    /**
     * SQLState 22018 marks a value whose form does not fit the target type; the message shows the
     * value as text.
     */
    private SQLException cannotConvert(Object v, String to)
    {
        return new SQLException("The value \"" + text(v) + "\" cannot be converted to " + to + ".", "22018");
    }

    /**
     * Bytes are decoded as UTF-8, and BigDecimal uses toPlainString so that a value held as 1E+3
     * reads as "1000" and not in exponent notation.
     */
    private static String text(Object v)
    {
        if (v instanceof byte[])
            return new String((byte[]) v, StandardCharsets.UTF_8);
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        return v.toString();
    }

    public String getString(int i) throws SQLException
    {
        Object v = value(i);
        if (v == null)
            return null;
        // A Clob is read whole through getSubString from position 1; the int cast limits this to
        // lengths that fit an int.
        String s = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : text(v);
        // maxFieldSize counts characters here: with a limit of 5, "abcdefgh" comes back as
        // "abcde".
        if (options.maxFieldSize > 0 && s.length() > options.maxFieldSize)
            s = s.substring(0, options.maxFieldSize);
        return s;
    }

    /**
     * Tries the direct forms first: a Boolean gives 1 or 0, bytes are read as an unsigned
     * big-endian number, and any Number other than BigDecimal is converted as it is; every other
     * value goes through its trimmed text.
     */
    public long getLong(int i) throws SQLException
    {
        Object v = value(i);
        if (v == null)
            return 0;
        if (v instanceof Boolean)
            return ((Boolean) v) ? 1 : 0;
        // {0x01, 0x00} gives 256; with more than 8 bytes, BigInteger.longValue keeps only the low
        // 64 bits.
        if (v instanceof byte[])
            return new BigInteger(1, (byte[]) v).longValue();
        if (v instanceof Number && !(v instanceof BigDecimal))
            return ((Number) v).longValue();
        try
        {
            String s = text(v).trim();
            try
            {
                // Plain integers parse here; texts like "12.7" or "1e3" fail and go on to
                // BigDecimal, which gives 12 and 1000 by dropping any fraction.
                return Long.parseLong(s);
            }
            catch (NumberFormatException e)
            {
                // For values outside the long range, longValue keeps only the low 64 bits; text
                // BigDecimal rejects as well lands in the outer catch and becomes 22018.
                return new BigDecimal(s).longValue();
            }
        }
        catch (NumberFormatException e)
        {
            throw cannotConvert(v, "a number");
        }
    }

    /**
     * The cast keeps the low 32 bits of the long, so 4294967297 reads as 1; getShort and getByte
     * narrow in the same way to 16 and 8 bits.
     */
    public int getInt(int i) throws SQLException
    {
        return (int) getLong(i);
    }

    public short getShort(int i) throws SQLException
    {
        return (short) getLong(i);
    }

    public byte getByte(int i) throws SQLException
    {
        return (byte) getLong(i);
    }

    /**
     * NULL reads as false. Bytes are true when any byte is nonzero, and text is matched
     * case-insensitively against true, Y and yes, or false, N and no, with empty text counting as
     * false.
     */
    public boolean getBoolean(int i) throws SQLException
    {
        Object v = value(i);
        if (v == null)
            return false;
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof byte[])
        {
            for (byte b : (byte[]) v)
                if (b != 0)
                    return true;
            return false;
        }
        String s = text(v).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("yes"))
            return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("N") || s.equalsIgnoreCase("no") || s.isEmpty())
            return false;
        // Any other text must be numeric: "2" gives true, "0.0" gives false, and "maybe" throws
        // 22018 from getDouble, which reads the column again through value().
        return getDouble(i) != 0;
    }

    public double getDouble(int i) throws SQLException
    {
        Object v = value(i);
        if (v == null)
            return 0;
        // Every Number, BigDecimal included, converts directly; Boolean and bytes go through
        // getLong so they read as they do there, and text is parsed with Double.parseDouble.
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        if (v instanceof Boolean || v instanceof byte[])
            return getLong(i);
        try
        {
            return Double.parseDouble(text(v).trim());
        }
        catch (NumberFormatException e)
        {
            throw cannotConvert(v, "a number");
        }
    }

    public float getFloat(int i) throws SQLException
    {
        // A double beyond the float range becomes infinity under this narrowing.
        return (float) getDouble(i);
    }

    public BigDecimal getBigDecimal(int i) throws SQLException
    {
        Object v = value(i);
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        // BigDecimal.valueOf uses the shortest decimal text of the double, so 0.1 stays 0.1 and
        // not its full binary expansion.
        if (v instanceof Double || v instanceof Float)
            return BigDecimal.valueOf(((Number) v).doubleValue());
        // Other Numbers, Booleans and bytes come through getLong as whole numbers.
        if (v instanceof Boolean || v instanceof byte[] || v instanceof Number)
            return BigDecimal.valueOf(getLong(i));
        try
        {
            return new BigDecimal(text(v).trim());
        }
        catch (NumberFormatException e)
        {
            throw cannotConvert(v, "a decimal");
        }
    }

    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(int i, int scale) throws SQLException
    {
        BigDecimal d = getBigDecimal(i);
        // Rounds half up to the requested scale: 2.345 at scale 2 gives 2.35, and 2.3 at scale 2
        // gives 2.30.
        return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    public byte[] getBytes(int i) throws SQLException
    {
        Object v = value(i);
        if (v == null)
            return null;
        if (v instanceof byte[])
            return (byte[]) v;
        if (v instanceof Blob)
            return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        // Anything that is neither bytes nor a Blob becomes its text encoded as UTF-8, so a number
        // 12 gives the two bytes of "12".
        return text(v).getBytes(StandardCharsets.UTF_8);
    }

    /** Zero dates (0000-00-00) read as NULL. */
    private String temporalText(int i) throws SQLException
    {
        Object v = value(i);
        if (v == null)
            return null;
        String s = text(v).trim();
        // Any text that starts with the all-zero date counts as NULL, with or without a time part;
        // wasNull is forced to true because value() had just set it to false.
        if (s.startsWith("0000-00-00"))
        {
            wasNull = true;
            return null;
        }
        return s;
    }

    public Date getDate(int i) throws SQLException
    {
        String s = temporalText(i);
        if (s == null)
            return null;
        try
        {
            // Only the first 10 characters, the date part, are parsed, so a datetime text yields
            // its date and its time is dropped.
            return Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
        }
        catch (IllegalArgumentException e)
        {
            throw cannotConvert(s, "a date");
        }
    }

    public Time getTime(int i) throws SQLException
    {
        String s = temporalText(i);
        if (s == null)
            return null;
        // A datetime text whose 11th character is a space loses its date part first, leaving
        // hh:mm:ss with any fraction.
        if (s.length() > 10 && s.charAt(10) == ' ')
            s = s.substring(11);
        try
        {
            // Time.valueOf accepts no fraction, so the fraction is cut off and its first three
            // digits, padded with zeros, are added as milliseconds: "12:30:45.5" gives 12:30:45
            // plus 500 ms, and "12:30:45.123456" adds 123. A non-digit fraction makes parseInt
            // throw NumberFormatException, a subclass of IllegalArgumentException, so it also ends
            // as 22018.
            int dot = s.indexOf('.');
            Time t = Time.valueOf(dot < 0 ? s : s.substring(0, dot));
            if (dot > 0)
                t.setTime(t.getTime() + Integer.parseInt((s.substring(dot + 1) + "000").substring(0, 3)));
            return t;
        }
        catch (IllegalArgumentException e)
        {
            throw cannotConvert(s, "a time");
        }
    }

    public Timestamp getTimestamp(int i) throws SQLException
    {
        String s = temporalText(i);
        if (s == null)
            return null;
        try
        {
            // A 10-character text is taken as a date and gets midnight; text without a '-' is
            // taken as a time of day and put on the epoch day prefixed here; anything else must
            // already be in the form Timestamp.valueOf accepts.
            if (s.length() == 10)
                s = s + " 00:00:00";
            else if (s.indexOf('-') < 0)
                s = "1970-01-01 " + s;
            return Timestamp.valueOf(s);
        }
        catch (IllegalArgumentException e)
        {
            throw cannotConvert(s, "a timestamp");
        }
    }

    public Object getObject(int i) throws SQLException
    {
        // value() runs first so that a bad index throws its SQLException before rows.columns[i -
        // 1] is read, and NULL returns at once; the typed getters below then read the column
        // again.
        Object v = value(i);
        if (v == null)
            return null;
        switch (rows.columns[i - 1].sqlType)
        {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return getInt(i);
            case Types.BIGINT: return getLong(i);
            case Types.DECIMAL: case Types.NUMERIC: return getBigDecimal(i);
            case Types.REAL: return getFloat(i);
            case Types.FLOAT: case Types.DOUBLE: return getDouble(i);
            case Types.BIT: case Types.BOOLEAN: return getBoolean(i);
            case Types.DATE: return getDate(i);
            case Types.TIME: return getTime(i);
            case Types.TIMESTAMP: return getTimestamp(i);
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return getBytes(i);
            // BLOB and CLOB keep the driver's own LOB object when the row holds one, STRUCT and
            // ARRAY come back as held, and every type not listed reads as text.
            case Types.BLOB: return v instanceof Blob ? v : getBytes(i);
            case Types.CLOB: return v instanceof Clob ? v : getString(i);
            case Types.STRUCT: case Types.ARRAY: return v;
            default: return getString(i);
        }
    }

    public <T> T getObject(int i, Class<T> type) throws SQLException
    {
        // Dispatches on the requested class to the matching getter, building the java.time values
        // from the java.sql ones; a class not listed falls back to getObject(i).
        Object v;
        if (type == String.class) v = getString(i);
        else if (type == Integer.class) v = getInt(i);
        else if (type == Long.class) v = getLong(i);
        else if (type == Short.class) v = getShort(i);
        else if (type == Byte.class) v = getByte(i);
        else if (type == Double.class) v = getDouble(i);
        else if (type == Float.class) v = getFloat(i);
        else if (type == Boolean.class) v = getBoolean(i);
        else if (type == BigDecimal.class) v = getBigDecimal(i);
        else if (type == byte[].class) v = getBytes(i);
        else if (type == Date.class) v = getDate(i);
        else if (type == Time.class) v = getTime(i);
        else if (type == Timestamp.class) v = getTimestamp(i);
        else if (type == java.time.LocalDate.class) { Date d = getDate(i); v = d == null ? null : d.toLocalDate(); }
        else if (type == java.time.LocalTime.class) { Time t = getTime(i); v = t == null ? null : t.toLocalTime(); }
        else if (type == java.time.LocalDateTime.class) { Timestamp t = getTimestamp(i); v = t == null ? null : t.toLocalDateTime(); }
        else v = getObject(i);
        // Primitive getters turn NULL into 0 or false, so wasNull is checked after the call to
        // give null instead; type.cast then throws ClassCastException when the value is of another
        // class.
        if (wasNull)
            return null;
        return type.cast(v);
    }

    public InputStream getBinaryStream(int i) throws SQLException
    {
        // The stream wraps the whole value already held in memory.
        byte[] b = getBytes(i);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public InputStream getAsciiStream(int i) throws SQLException
    {
        String s = getString(i);
        // Characters outside ASCII are replaced with the charset's replacement byte during
        // encoding.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }

    public Reader getCharacterStream(int i) throws SQLException
    {
        String s = getString(i);
        return s == null ? null : new StringReader(s);
    }

    /**
     * Reports the last read through value(), or a zero date found by temporalText.
     */
    public boolean wasNull() throws SQLException
    {
        return wasNull;
    }

    /**
     * The lookup, including what happens for an unknown label, belongs to the ColumnMapping built
     * in setRows.
     */
    public int findColumn(String label) throws SQLException
    {
        checkOpen();
        return mapping.findColumn(label);
    }

    public String getString(String l) throws SQLException { return getString(findColumn(l)); }
    public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }
    public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }
    public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }
    public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
    public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
    public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }
    public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(String l, int scale) throws SQLException { return getBigDecimal(findColumn(l), scale); }
    public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }
    public byte[] getBytes(String l) throws SQLException { return getBytes(findColumn(l)); }
    public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }
    public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }
    public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }
    public InputStream getAsciiStream(String l) throws SQLException { return getAsciiStream(findColumn(l)); }
    @SuppressWarnings("deprecation")
    public InputStream getUnicodeStream(String l) throws SQLException { return getUnicodeStream(findColumn(l)); }
    public InputStream getBinaryStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }
    public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }
    public <T> T getObject(String l, Class<T> type) throws SQLException { return getObject(findColumn(l), type); }
    public Reader getCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }
    /**
     * The Calendar variants ignore the calendar and parse exactly as the plain getters do.
     */
    public Date getDate(int i, Calendar cal) throws SQLException { return getDate(i); }
    public Date getDate(String l, Calendar cal) throws SQLException { return getDate(findColumn(l)); }
    public Time getTime(int i, Calendar cal) throws SQLException { return getTime(i); }
    public Time getTime(String l, Calendar cal) throws SQLException { return getTime(findColumn(l)); }
    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException { return getTimestamp(i); }
    public Timestamp getTimestamp(String l, Calendar cal) throws SQLException { return getTimestamp(findColumn(l)); }
    /**
     * The N variants read the same text as their plain counterparts.
     */
    public String getNString(int i) throws SQLException { return getString(i); }
    public String getNString(String l) throws SQLException { return getString(findColumn(l)); }
    public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
    public Reader getNCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }

    @SuppressWarnings("deprecation")
    public InputStream getUnicodeStream(int i) throws SQLException
    {
        String s = getString(i);
        // Two bytes per character, big-endian, with no byte-order mark.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        // The ObjectHolder is the one the row set holds, so every result set over the same rows
        // hands out the same metadata.
        return metaData;
    }

    public void close() throws SQLException
    {
        // A second close returns at once, so rows.close runs only once; after that, checkOpen
        // makes every read throw HY010.
        if (closed)
            return;
        closed = true;
        rows.close();
    }

    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    public Statement getStatement() throws SQLException
    {
        return statement;
    }

    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException("getCursorName", "0A000"); }
    /**
     * Before first means no row is current yet and the row set is not done; isAfterLast relies
     * only on rows.isDone.
     */
    public boolean isBeforeFirst() throws SQLException { checkOpen(); return rowNumber == 0 && !rows.isDone(); }
    public boolean isAfterLast() throws SQLException { checkOpen(); return rows.isDone(); }
    public boolean isFirst() throws SQLException { checkOpen(); return rowNumber == 1; }
    public int getRow() throws SQLException { checkOpen(); return rowNumber; }
    /**
     * Type and concurrency come from the row set, not from the statement.
     */
    public int getType() throws SQLException { return rows.resultSetType; }
    public int getConcurrency() throws SQLException { return rows.concurrency; }
    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
    public int getFetchSize() throws SQLException { return options.fetchSize; }
    public int getHoldability() throws SQLException { return HOLD_CURSORS_OVER_COMMIT; }

    public void setFetchDirection(int direction) throws SQLException
    {
        // FETCH_FORWARD is accepted and changes nothing; every other direction throws 0A000.
        if (direction != FETCH_FORWARD)
            throw new SQLFeatureNotSupportedException("Only FETCH_FORWARD is supported.", "0A000");
    }

    public void setFetchSize(int rows) throws SQLException
    {
        // Stored in the options object shared with the caller; in this class only getFetchSize
        // reads it back.
        options.fetchSize = rows;
    }

    /** The driver's own blob when the rows hold one (a LOB on the server), else one over a copy. */
    public java.sql.Blob getBlob(int i) throws SQLException
    {
        // value(i) is read twice, each time with its checks; when the row holds no Blob, the bytes
        // are copied into a BlobStream that DriverUtil.classCreator turns into a Blob.
        if (value(i) instanceof Blob)
            return (Blob) value(i);
        byte[] b = getBytes(i);
        return b == null ? null : DriverUtil.classCreator.createBlob(new BlobStream(connection.exceptions, new ByteArrayInputStream(b)));
    }

    public java.sql.Clob getClob(int i) throws SQLException
    {
        // As with getBlob, a Clob held by the row is returned as is; otherwise a ClobImpl is built
        // over the text, with the connection's exception factory.
        if (value(i) instanceof Clob)
            return (Clob) value(i);
        String s = getString(i);
        return s == null ? null : new ClobImpl(new ClobStream(connection.exceptions, s), connection, connection.exceptions);
    }

    public java.sql.Blob getBlob(String l) throws SQLException { return getBlob(findColumn(l)); }

    public java.sql.NClob getNClob(int i) throws SQLException
    {
        // Always a new NClobImpl over the text, even when the row holds a Clob, since getString
        // reads such a Clob whole.
        String s = getString(i);
        return s == null ? null : new NClobImpl(new ClobStream(connection.exceptions, s), connection, connection.exceptions);
    }

    public java.sql.NClob getNClob(String l) throws SQLException { return getNClob(findColumn(l)); }
    public java.sql.Clob getClob(String l) throws SQLException { return getClob(findColumn(l)); }

    /** Scrolling, updating and the other SQL types are not there yet. */
    private static SQLException notSupported(String what)
    {
        // Callers throw the returned exception; SQLFeatureNotSupportedException with 0A000 signals
        // an unsupported feature.
        return new SQLFeatureNotSupportedException("ResultSet." + what + " is not supported yet.", "0A000");
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw notSupported("updateBytes"); }
    /** A move of a scrollable result (RowSet.scroll); the row number is then the driver's. */
    private boolean scroll(int move, int n) throws SQLException
    {
        // The move codes come from the callers: 1 first, 2 last, 3 absolute n, 4 relative n, 5
        // previous, 6 beforeFirst, 7 afterLast.
        checkOpen();
        boolean on = rows.scroll(move, n);
        // On a row, the position is the source's getRow, so next's maxRows count continues from
        // that number; otherwise it is 0 and getters refuse to read.
        rowNumber = on ? rows.source.getRow() : 0;
        return on;
    }

    /** New values of the current or the insert row, by column, until they are sent. */
    private Object[] updates;

    private void update(int i, Object value) throws SQLException
    {
        checkOpen();
        // Updates need a CONCUR_UPDATABLE row set; the array is created on the first update with
        // one slot per column, a later update of the same column replaces the earlier value, and
        // columns never updated stay null.
        if (rows.concurrency != CONCUR_UPDATABLE)
            throw new SQLException("The result set is read only.", "HY000");
        if (i < 1 || i > rows.columns.length)
            throw new SQLException("Column index " + i + " is out of range.", "07009");
        if (updates == null)
            updates = new Object[rows.columns.length];
        updates[i - 1] = value;
    }

    private void modify(int operation) throws SQLException
    {
        checkOpen();
        if (rows.concurrency != CONCUR_UPDATABLE)
            throw new SQLException("The result set is read only.", "HY000");
        // The pending values are taken and cleared before the source is called, so if the source
        // throws they must be set again; with no updates at all the source receives null.
        Object[] values = updates;
        updates = null;
        rows.source.modify(operation, values);
    }

    /**
     * first and last are scroll moves 1 and 2, for which the count is unused and passed as 0.
     */
    public boolean last() throws SQLException { return scroll(2, 0); }
    public boolean first() throws SQLException { return scroll(1, 0); }
    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public java.sql.Ref getRef(String columnLabel) throws SQLException { throw notSupported("getRef"); }
    public java.sql.Ref getRef(int columnIndex) throws SQLException { throw notSupported("getRef"); }
    public boolean previous() throws SQLException { return scroll(5, 0); }
    public java.sql.Array getArray(int columnIndex) throws SQLException
    {
        // Only NULL or a value that is already a java.sql.Array is returned, read through value()
        // up to three times; anything else throws 0A000.
        if (value(columnIndex) == null || value(columnIndex) instanceof java.sql.Array)
            return (java.sql.Array) value(columnIndex);
        throw notSupported("getArray");
    }
    public java.sql.Array getArray(String columnLabel) throws SQLException { throw notSupported("getArray"); }
    public boolean absolute(int row) throws SQLException { return scroll(3, row); }
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException { throw notSupported("updateTime"); }
    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException { throw notSupported("updateTime"); }
    public java.net.URL getURL(int columnIndex) throws SQLException { throw notSupported("getURL"); }
    public java.net.URL getURL(String columnLabel) throws SQLException { throw notSupported("getURL"); }
    public boolean relative(int rows) throws SQLException { return scroll(4, rows); }
    public boolean isLast() throws SQLException { throw notSupported("isLast"); }
    /**
     * beforeFirst and afterLast discard the result of the move, since neither leaves a row
     * current.
     */
    public void beforeFirst() throws SQLException { scroll(6, 0); }
    public void afterLast() throws SQLException { scroll(7, 0); }
    public boolean rowUpdated() throws SQLException { throw notSupported("rowUpdated"); }
    public boolean rowInserted() throws SQLException { throw notSupported("rowInserted"); }
    public boolean rowDeleted() throws SQLException { throw notSupported("rowDeleted"); }
    public void updateNull(int columnIndex) throws SQLException { throw notSupported("updateNull"); }
    public void updateNull(String columnLabel) throws SQLException { throw notSupported("updateNull"); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw notSupported("updateBoolean"); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw notSupported("updateBoolean"); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw notSupported("updateByte"); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw notSupported("updateByte"); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw notSupported("updateShort"); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw notSupported("updateShort"); }
    /**
     * Of the update methods, updateInt, updateString and updateObject without a scale (by index or
     * label), plus updateLong, updateDouble and updateBigDecimal by index, queue a value; the
     * other update methods throw 0A000.
     */
    public void updateInt(int columnIndex, int x) throws SQLException { update(columnIndex, x); }
    public void updateInt(String columnLabel, int x) throws SQLException { update(findColumn(columnLabel), x); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw notSupported("updateLong"); }
    public void updateLong(int columnIndex, long x) throws SQLException { update(columnIndex, x); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw notSupported("updateFloat"); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw notSupported("updateFloat"); }
    public void updateDouble(int columnIndex, double x) throws SQLException { update(columnIndex, x); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw notSupported("updateDouble"); }
    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException { throw notSupported("updateBigDecimal"); }
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException { update(columnIndex, x); }
    public void updateString(String columnLabel, String x) throws SQLException { update(findColumn(columnLabel), x); }
    public void updateString(int columnIndex, String x) throws SQLException { update(columnIndex, x); }
    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException { throw notSupported("updateDate"); }
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException { throw notSupported("updateDate"); }
    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException { throw notSupported("updateTimestamp"); }
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException { throw notSupported("updateTimestamp"); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { throw notSupported("updateAsciiStream"); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(String columnLabel, java.io.Reader x) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(String columnLabel, java.io.Reader x, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException { throw notSupported("updateCharacterStream"); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
    public void updateObject(int columnIndex, Object x) throws SQLException { update(columnIndex, x); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw notSupported("updateObject"); }
    public void updateObject(String columnLabel, Object x) throws SQLException { update(findColumn(columnLabel), x); }
    /**
     * insertRow, updateRow and deleteRow pass operation codes 4, 1 and 2 to modify, each sending
     * the values queued so far.
     */
    public void insertRow() throws SQLException { modify(4); }
    public void updateRow() throws SQLException { modify(1); }
    public void deleteRow() throws SQLException { modify(2); }
    public void refreshRow() throws SQLException { throw notSupported("refreshRow"); }
    /**
     * Drops the pending values without a checkOpen; moving to the insert row or back only drops
     * them too, so a single array serves both rows.
     */
    public void cancelRowUpdates() throws SQLException { updates = null; }
    public void moveToInsertRow() throws SQLException { checkOpen(); updates = null; }
    public void moveToCurrentRow() throws SQLException { checkOpen(); updates = null; }
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException { throw notSupported("updateRef"); }
    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException { throw notSupported("updateRef"); }
    public void updateBlob(String columnLabel, java.io.InputStream x, long length) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String columnLabel, java.io.InputStream x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(int columnIndex, java.io.InputStream x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException { throw notSupported("updateBlob"); }
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(int columnIndex, java.io.Reader x, long length) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(int columnIndex, java.io.Reader x) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String columnLabel, java.io.Reader x) throws SQLException { throw notSupported("updateClob"); }
    public void updateClob(String columnLabel, java.io.Reader x, long length) throws SQLException { throw notSupported("updateClob"); }
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException { throw notSupported("updateArray"); }
    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException { throw notSupported("updateArray"); }
    /**
     * Row ids and SQLXML values can be neither read nor written; these methods throw 0A000 through
     * notSupported.
     */
    public java.sql.RowId getRowId(String columnLabel) throws SQLException { throw notSupported("getRowId"); }
    public java.sql.RowId getRowId(int columnIndex) throws SQLException { throw notSupported("getRowId"); }
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException { throw notSupported("updateRowId"); }
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException { throw notSupported("updateRowId"); }
    public void updateNString(String columnLabel, String x) throws SQLException { throw notSupported("updateNString"); }
    public void updateNString(int columnIndex, String x) throws SQLException { throw notSupported("updateNString"); }
    public void updateNClob(String columnLabel, java.io.Reader x) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(int columnIndex, java.io.Reader x) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String columnLabel, java.io.Reader x, long length) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException { throw notSupported("updateNClob"); }
    public void updateNClob(int columnIndex, java.io.Reader x, long length) throws SQLException { throw notSupported("updateNClob"); }
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException { throw notSupported("getSQLXML"); }
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException { throw notSupported("getSQLXML"); }
    public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException { throw notSupported("updateSQLXML"); }
    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException { throw notSupported("updateSQLXML"); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader x) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { throw notSupported("updateNCharacterStream"); }
}
