/*
 * Prepares one SQL text on the driver's statement and runs it many times with different parameter
 * values. The constructor translates the text and prepares it; the count that prepare returns
 * sizes three parallel per-parameter arrays. Every setter funnels into set, which checks the index
 * and records a value, its JDBC type and a given flag. An execution first checks that every
 * parameter was given, then hands copies of the arrays to the driver's statement. addBatch stores
 * such copies per row, and runBatch takes them all, runs each row and either stops at the first
 * failure or, for bulk loads, marks failed rows and goes on.
 */
package com.dalretec.jdbc.mysqlbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The JDBC prepared statement: its SQL text (JDBC escapes translated) is prepared on the server
 * once, and each execution sends the parameter values with their JDBC types. Streams, blobs and
 * clobs are read when they are set, so a batch keeps each row's own values. After
 * prepareForBulkLoad a batch goes on past a row that fails and marks it EXECUTE_FAILED.
 */
public class DriverPreparedStatement extends DriverStatement implements PreparedStatement
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Slot k holds parameter k + 1. isSet is kept apart from values because a parameter set to SQL
     * NULL has a null value yet still counts as given.
     */
    protected Object[] values;
    protected int[] types;
    protected boolean[] isSet;
    /**
     * Filled together by addBatch, so entry i of each list describes the same row.
     */
    private List<Object[]> batchValues = new ArrayList<Object[]>();
    private List<int[]> batchTypes = new ArrayList<int[]>();
    /**
     * Read only by executeBatch; executeSingle always stops at the first failing row whatever this
     * says.
     */
    private boolean bulkLoad;

    public DriverPreparedStatement(BaseConnection connection, String sql, int resultSetType, int concurrency)
        throws SQLException
    {
        this(connection, sql, 1, resultSetType, concurrency);
    }

    /** kind: 1 prepared, 2 callable, as QueryStatement takes it. */
    protected DriverPreparedStatement(BaseConnection connection, String sql, int kind, int resultSetType,
        int concurrency) throws SQLException
    {
        super(connection, resultSetType, concurrency);
        // The query translates the JDBC escapes for the driver's statement, and prepare's return
        // value is taken as the parameter count that sizes the arrays below.
        QueryStatement query = DriverUtil.classCreator.createQuery(connection, sql, kind, resultSetType);
        int count = impl.prepare(query.translate(impl));
        values = new Object[count];
        types = new int[count];
        isSet = new boolean[count];
    }

    /** A bulk load's batches go on past a row that fails; its count is EXECUTE_FAILED. */
    public void prepareForBulkLoad()
    {
        bulkLoad = true;
    }

    /**
     * Indexes are 1-based as in JDBC: with 3 parameters, index 0 or 4 fails with SQLState 07009,
     * and index 3 lands in slot 2.
     */
    private void set(int index, Object value, int sqlType) throws SQLException
    {
        checkOpen();
        if (index < 1 || index > values.length)
            throw new SQLException("Parameter index " + index + " is out of range (1 to " + values.length + ").", "07009");
        values[index - 1] = value;
        // A null sent as Types.OTHER is stored as Types.NULL; a null with any other type keeps
        // that type, so setNull(1, Types.INTEGER) stays an INTEGER null.
        types[index - 1] = value == null && sqlType == Types.OTHER ? Types.NULL : sqlType;
        isSet[index - 1] = true;
    }

    /**
     * Runs before execute and addBatch, so no row reaches the server with a slot never set; the
     * first unset parameter is named, counted from 1, with SQLState 07002.
     */
    private void checkAllSet() throws SQLException
    {
        for (int i = 0; i < isSet.length; i++)
            if (!isSet[i])
                throw new SQLException("No value was given for parameter " + (i + 1) + ".", "07002");
    }

    public boolean execute() throws SQLException
    {
        checkOpen();
        // The previous execution's result set is closed before a new one runs, so at most one is
        // open per statement.
        closeResult();
        checkAllSet();
        // The driver gets copies of the arrays, so setters called after this execution do not
        // change what it was sent.
        return takeResult(impl.execute(values.clone(), types.clone()));
    }

    public ResultSet executeQuery() throws SQLException
    {
        if (!execute())
            throw new SQLException("The statement gave no result set.", "HY000");
        return currentResultSet;
    }

    public int executeUpdate() throws SQLException
    {
        return (int) executeLargeUpdate();
    }

    public long executeLargeUpdate() throws SQLException
    {
        // The statement has already run when this check fails; its result set stays current until
        // the next execution or close.
        if (execute())
            throw new SQLException("The statement gave a result set.", "HY000");
        return updateCount;
    }

    private static SQLException textGiven()
    {
        return new SQLException("A prepared statement runs its own SQL text; none can be given here.", "HY000");
    }

    /**
     * The prepared text is fixed in the constructor, so the methods that take text always throw;
     * the superclass's executeUpdate(String) reaches executeLargeUpdate(String) here and so throws
     * as well.
     */
    public boolean execute(String sql) throws SQLException { throw textGiven(); }
    public ResultSet executeQuery(String sql) throws SQLException { throw textGiven(); }
    public long executeLargeUpdate(String sql) throws SQLException { throw textGiven(); }
    public void addBatch(String sql) throws SQLException { throw textGiven(); }

    public void addBatch() throws SQLException
    {
        checkOpen();
        checkAllSet();
        // Each row keeps its own copies of the arrays, so setting the next row's parameters leaves
        // it unchanged; streams and lobs were already read into byte arrays or strings by their
        // setters.
        batchValues.add(values.clone());
        batchTypes.add(types.clone());
    }

    public void clearBatch() throws SQLException
    {
        // Only the stored rows go; the current parameter values stay set.
        batchValues.clear();
        batchTypes.clear();
    }

    public int[] executeBatch() throws SQLException
    {
        return runBatch(bulkLoad);
    }

    /** Runs the batched rows one at a time and stops at the first that fails. */
    public int[] executeSingle() throws SQLException
    {
        return runBatch(false);
    }

    /**
     * With goOn false the first failing row throws with the counts of the rows before it; with
     * goOn true every row runs. For three rows where row 2 fails, false throws with counts {n1},
     * true runs row 3 and throws with {n1, EXECUTE_FAILED, n3} and row 2's error as its cause.
     */
    private int[] runBatch(boolean goOn) throws SQLException
    {
        checkOpen();
        closeResult();
        List<Object[]> rows = batchValues;
        List<int[]> rowTypes = batchTypes;
        // The lists are swapped out before any row runs, so the batch is empty afterwards whether
        // the run succeeds or throws.
        batchValues = new ArrayList<Object[]>();
        batchTypes = new ArrayList<int[]>();
        int[] counts = new int[rows.size()];
        SQLException failure = null;
        for (int i = 0; i < counts.length; i++)
        {
            try
            {
                // A row that produces a result set closes it and throws, so the catch below treats
                // it like a server error.
                if (impl.execute(rows.get(i), rowTypes.get(i)))
                {
                    impl.getResults().close();
                    throw new SQLException("A statement of a batch gave a result set.", "HY000");
                }
                counts[i] = (int) impl.getUpdateCount();
            }
            catch (SQLException e)
            {
                if (!goOn)
                    throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
                        Arrays.copyOf(counts, i), e);
                // EXECUTE_FAILED is -3 in JDBC. Only the first failure is kept as the cause of the
                // exception thrown at the end.
                counts[i] = Statement.EXECUTE_FAILED;
                if (failure == null)
                    failure = e;
            }
        }
        // Even when every other row ran, a bulk-load batch with any failed row ends in a
        // BatchUpdateException whose counts cover all rows.
        if (failure != null)
            throw new BatchUpdateException(failure.getMessage(), failure.getSQLState(), failure.getErrorCode(),
                counts, failure);
        return counts;
    }

    public void clearParameters() throws SQLException
    {
        // types are left as they were; the next setter overwrites a type with its value, and isSet
        // false makes checkAllSet demand one first.
        Arrays.fill(values, null);
        Arrays.fill(isSet, false);
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return impl.getPreparedMetaData();
    }

    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        throw new SQLFeatureNotSupportedException("getParameterMetaData", "0A000");
    }

    /**
     * A null stream gives SQL NULL. A negative length, which the setters without a length pass as
     * -1, reads to the end of the stream. Otherwise exactly length bytes are read, leaving any
     * bytes past them in the stream, and a shorter stream fails with 22001: length 10 on a 6-byte
     * stream reports 6 of 10.
     */
    private static byte[] readAll(InputStream in, long length) throws SQLException
    {
        if (in == null)
            return null;
        try
        {
            if (length < 0)
                return in.readAllBytes();
            byte[] b = in.readNBytes((int) length);
            if (b.length < length)
                throw new SQLException("The stream ended after " + b.length + " of " + length + " bytes.", "22001");
            return b;
        }
        catch (IOException e)
        {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    private static String readAll(Reader in, long length) throws SQLException
    {
        if (in == null)
            return null;
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        try
        {
            int n;
            // Each read asks at most for the characters still missing, so it stops at exactly
            // length: length 10000 reads 8192 and then 1808. A read returning 0 or -1 ends the
            // loop.
            while ((length < 0 || sb.length() < length)
                && (n = in.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, length - sb.length()))) > 0)
                sb.append(buf, 0, n);
        }
        catch (IOException e)
        {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
        // A reader that ends early fails the same way as a short byte stream, with SQLState 22001.
        if (length >= 0 && sb.length() < length)
            throw new SQLException("The reader ended after " + sb.length() + " of " + length + " characters.", "22001");
        return sb.toString();
    }

    public void setNull(int i, int sqlType) throws SQLException { set(i, null, sqlType); }
    /**
     * typeName is not used; the null is stored as setNull(i, sqlType) stores it.
     */
    public void setNull(int i, int sqlType, String typeName) throws SQLException { set(i, null, sqlType); }
    public void setBoolean(int i, boolean x) throws SQLException { set(i, x, Types.BOOLEAN); }
    public void setByte(int i, byte x) throws SQLException { set(i, x, Types.TINYINT); }
    public void setShort(int i, short x) throws SQLException { set(i, x, Types.SMALLINT); }
    public void setInt(int i, int x) throws SQLException { set(i, x, Types.INTEGER); }
    public void setLong(int i, long x) throws SQLException { set(i, x, Types.BIGINT); }
    public void setFloat(int i, float x) throws SQLException { set(i, x, Types.REAL); }
    public void setDouble(int i, double x) throws SQLException { set(i, x, Types.DOUBLE); }
    public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, x, Types.DECIMAL); }
    public void setString(int i, String x) throws SQLException { set(i, x, Types.VARCHAR); }
    public void setNString(int i, String x) throws SQLException { set(i, x, Types.NVARCHAR); }
    public void setBytes(int i, byte[] x) throws SQLException { set(i, x, Types.VARBINARY); }
    public void setDate(int i, Date x) throws SQLException { set(i, x, Types.DATE); }
    public void setTime(int i, Time x) throws SQLException { set(i, x, Types.TIME); }
    public void setTimestamp(int i, Timestamp x) throws SQLException { set(i, x, Types.TIMESTAMP); }
    /**
     * cal is not used; each value is stored as its two-argument setter stores it.
     */
    public void setDate(int i, Date x, Calendar cal) throws SQLException { setDate(i, x); }
    public void setTime(int i, Time x, Calendar cal) throws SQLException { setTime(i, x); }
    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException { setTimestamp(i, x); }

    /**
     * Streams are read to the end or to length here, when the setter is called, so each batch row
     * keeps its own bytes and the stream is not read again later.
     */
    public void setBinaryStream(int i, InputStream x, long length) throws SQLException { set(i, readAll(x, length), Types.LONGVARBINARY); }
    public void setBinaryStream(int i, InputStream x, int length) throws SQLException { setBinaryStream(i, x, (long) length); }
    public void setBinaryStream(int i, InputStream x) throws SQLException { setBinaryStream(i, x, -1L); }
    public void setBlob(int i, InputStream x, long length) throws SQLException { set(i, readAll(x, length), Types.BLOB); }
    public void setBlob(int i, InputStream x) throws SQLException { setBlob(i, x, -1L); }
    /**
     * JDBC lob positions start at 1, so the whole blob is copied from position 1 for its full
     * length.
     */
    public void setBlob(int i, Blob x) throws SQLException { set(i, x == null ? null : x.getBytes(1, (int) x.length()), Types.BLOB); }

    public void setCharacterStream(int i, Reader x, long length) throws SQLException { set(i, readAll(x, length), Types.LONGVARCHAR); }
    public void setCharacterStream(int i, Reader x, int length) throws SQLException { setCharacterStream(i, x, (long) length); }
    public void setCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x, -1L); }
    public void setNCharacterStream(int i, Reader x, long length) throws SQLException { set(i, readAll(x, length), Types.LONGNVARCHAR); }
    public void setNCharacterStream(int i, Reader x) throws SQLException { setNCharacterStream(i, x, -1L); }
    public void setClob(int i, Reader x, long length) throws SQLException { set(i, readAll(x, length), Types.CLOB); }
    public void setClob(int i, Reader x) throws SQLException { setClob(i, x, -1L); }
    public void setClob(int i, Clob x) throws SQLException { set(i, x == null ? null : x.getSubString(1, (int) x.length()), Types.CLOB); }
    public void setNClob(int i, Reader x, long length) throws SQLException { set(i, readAll(x, length), Types.NCLOB); }
    public void setNClob(int i, Reader x) throws SQLException { setNClob(i, x, -1L); }
    public void setNClob(int i, NClob x) throws SQLException { set(i, x == null ? null : x.getSubString(1, (int) x.length()), Types.NCLOB); }

    public void setAsciiStream(int i, InputStream x, long length) throws SQLException
    {
        byte[] b = readAll(x, length);
        set(i, b == null ? null : new String(b, StandardCharsets.ISO_8859_1), Types.LONGVARCHAR);
    }

    public void setAsciiStream(int i, InputStream x, int length) throws SQLException { setAsciiStream(i, x, (long) length); }
    public void setAsciiStream(int i, InputStream x) throws SQLException { setAsciiStream(i, x, -1L); }

    @SuppressWarnings("deprecation")
    public void setUnicodeStream(int i, InputStream x, int length) throws SQLException
    {
        byte[] b = readAll(x, length);
        set(i, b == null ? null : new String(b, StandardCharsets.UTF_16BE), Types.LONGVARCHAR);
    }

    /** The JDBC type of a value by its class; streams, blobs and clobs as the setters take them. */
    public void setObject(int i, Object x) throws SQLException
    {
        // Order matters where classes extend one another: java.sql Timestamp, Date and Time all
        // extend java.util.Date, so they are tested before the java.util.Date branch, and NClob is
        // tested before Clob, which it extends. A BigInteger goes as a DECIMAL of scale 0, and
        // java.time values are stored as they are, with only the type chosen.
        if (x == null) setNull(i, Types.NULL);
        else if (x instanceof String) setString(i, (String) x);
        else if (x instanceof Integer) setInt(i, (Integer) x);
        else if (x instanceof Long) setLong(i, (Long) x);
        else if (x instanceof Short) setShort(i, (Short) x);
        else if (x instanceof Byte) setByte(i, (Byte) x);
        else if (x instanceof Boolean) setBoolean(i, (Boolean) x);
        else if (x instanceof Double) setDouble(i, (Double) x);
        else if (x instanceof Float) setFloat(i, (Float) x);
        else if (x instanceof BigDecimal) setBigDecimal(i, (BigDecimal) x);
        else if (x instanceof BigInteger) setBigDecimal(i, new BigDecimal((BigInteger) x));
        else if (x instanceof byte[]) setBytes(i, (byte[]) x);
        else if (x instanceof Timestamp) setTimestamp(i, (Timestamp) x);
        else if (x instanceof Date) setDate(i, (Date) x);
        else if (x instanceof Time) setTime(i, (Time) x);
        else if (x instanceof java.util.Date || x instanceof java.time.LocalDateTime) set(i, x, Types.TIMESTAMP);
        else if (x instanceof java.time.LocalDate) set(i, x, Types.DATE);
        else if (x instanceof java.time.LocalTime) set(i, x, Types.TIME);
        else if (x instanceof NClob) setNClob(i, (NClob) x);
        else if (x instanceof Clob) setClob(i, (Clob) x);
        else if (x instanceof Blob) setBlob(i, (Blob) x);
        else if (x instanceof InputStream) setBinaryStream(i, (InputStream) x);
        else if (x instanceof Reader) setCharacterStream(i, (Reader) x);
        else if (x instanceof Character) setString(i, x.toString());
        else if (x instanceof java.sql.Struct) set(i, x, Types.STRUCT);
        else if (x instanceof Array) set(i, x, Types.ARRAY);
        else throw new SQLException("A value of " + x.getClass().getName() + " cannot be a parameter.", "22023");
    }

    /** The value is sent as the given JDBC type; the server converts it where the two differ. */
    public void setObject(int i, Object x, int targetSqlType) throws SQLException
    {
        // Streams and lobs are read through setObject(i, x) and then only their stored type is
        // replaced. Any other value is stored unchanged under the target type, so setObject(1,
        // "42", Types.INTEGER) keeps the String "42" marked as INTEGER.
        if (x instanceof Blob || x instanceof Clob || x instanceof InputStream || x instanceof Reader)
        {
            setObject(i, x);
            // set has already checked the index inside setObject, so i - 1 is in range.
            types[i - 1] = targetSqlType;
        }
        else
            set(i, x instanceof BigInteger ? new BigDecimal((BigInteger) x) : x, targetSqlType);
    }

    public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException
    {
        // Scale affects only a BigDecimal sent as DECIMAL or NUMERIC, rounding half up: 2.345 with
        // scale 2 becomes 2.35, and 2.344 becomes 2.34. Every other value ignores it.
        if (x instanceof BigDecimal && (targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC))
            x = ((BigDecimal) x).setScale(scale, BigDecimal.ROUND_HALF_UP);
        setObject(i, x, targetSqlType);
    }

    private static SQLException notSupported(String what)
    {
        return new SQLFeatureNotSupportedException("PreparedStatement." + what + " is not supported.", "0A000");
    }

    public void setRef(int i, Ref x) throws SQLException { throw notSupported("setRef"); }
    /**
     * The array object is stored as it is, under the ARRAY type.
     */
    public void setArray(int i, Array x) throws SQLException { set(i, x, Types.ARRAY); }
    /**
     * A URL is sent as its string form, as VARCHAR.
     */
    public void setURL(int i, java.net.URL x) throws SQLException { set(i, x == null ? null : x.toString(), Types.VARCHAR); }
    public void setRowId(int i, RowId x) throws SQLException { throw notSupported("setRowId"); }
    public void setSQLXML(int i, SQLXML x) throws SQLException { throw notSupported("setSQLXML"); }
}
