/*
 * Runs a stored procedure call through the prepared statement's parameter arrays (values, types,
 * isSet) and the driver's statement (impl). registerOutParameter marks a parameter in
 * impl.outParameters, and after execute each index getter goes through out, which checks that
 * mark, fetches the value with impl.getOutValue and records wasNull. The numeric getters convert
 * through number, the string and bytes getters from the value or its text, and the date and time
 * getters through getTimestamp. Every call that names a parameter, and the index getters for maps,
 * refs, LOBs, arrays, URLs, row ids, XML, N-types, character streams, typed objects and calendars,
 * throws SQLFeatureNotSupportedException.
 */
package com.dalretec.jdbc.mysqlbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The JDBC callable statement: a prepared statement whose {call p(?, ?)} escape becomes the
 * server's CALL. Its parameters are set by their index; a parameter registered as an output
 * parameter is read by its index after the call, where the driver's statement gives output
 * values (StatementBase.getOutValue). Parameters set by name are not supported.
 */
public class DriverCallableStatement extends DriverPreparedStatement implements CallableStatement
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public DriverCallableStatement(BaseConnection connection, String sql, int resultSetType, int concurrency)
        throws SQLException
    {
        // The result set type and concurrency are passed on unchanged.
        super(connection, sql, 2, resultSetType, concurrency);
    }

    /**
     * One message form for every unsupported call; 0A000 is the SQL state for a feature that is
     * not supported.
     */
    private static SQLException notSupported(String what)
    {
        return new SQLFeatureNotSupportedException("CallableStatement." + what
            + " is not supported: parameters are IN parameters, set by their index.", "0A000");
    }

    /**
     * Set by each out call, so wasNull tells about the last getter read; false before any.
     */
    private boolean wasNull;

    /** The parameter is an output one; an unset value goes as NULL of its type. */
    public void registerOutParameter(int index, int sqlType) throws SQLException
    {
        checkOpen();
        // The driver's statement decides whether this call can give output values; when it cannot,
        // registering is refused.
        if (!impl.takesOutParameters())
            throw notSupported("registerOutParameter");
        // Valid indexes run from 1 to the number of parameters in the statement; 07009 is the
        // invalid descriptor index state.
        if (index < 1 || index > values.length)
            throw new SQLException("Parameter index " + index + " is out of range (1 to " + values.length + ").", "07009");
        // Made on the first registration and sized to all parameters, so index - 1 addresses it
        // directly.
        if (impl.outParameters == null)
            impl.outParameters = new boolean[values.length];
        impl.outParameters[index - 1] = true;
        // Only a parameter with no value yet takes the registered type and is marked set, so one
        // already given a value keeps it and goes in as well as out; one left unset goes as NULL
        // of sqlType.
        if (!isSet[index - 1])
        {
            types[index - 1] = sqlType;
            isSet[index - 1] = true;
        }
    }

    /**
     * The scale is ignored; the registration is the same as without it.
     */
    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException { registerOutParameter(index, sqlType); }

    /** The value of an output parameter after the execute, null for NULL. */
    private Object out(int index) throws SQLException
    {
        checkOpen();
        // Also refused when nothing was registered at all, or when the index is out of range.
        if (impl.outParameters == null || index < 1 || index > impl.outParameters.length || !impl.outParameters[index - 1])
            throw new SQLException("Parameter " + index + " is not an output parameter.", "07009");
        // The 1-based index is passed on as given.
        Object v = impl.getOutValue(index);
        wasNull = v == null;
        return v;
    }

    private Number number(int index) throws SQLException
    {
        Object v = out(index);
        // NULL gives 0, so getInt returns 0 and getBoolean false with wasNull true; a Number is
        // used as is, and other values are parsed from their trimmed text, where text that is not
        // a number makes BigDecimal throw NumberFormatException.
        return v == null ? 0 : v instanceof Number ? (Number) v : new BigDecimal(v.toString().trim());
    }

    public boolean wasNull() throws SQLException { return wasNull; }
    public Object getObject(int index) throws SQLException { return out(index); }
    /**
     * A BigDecimal is written out without exponent, so 1E+3 reads as "1000".
     */
    public String getString(int index) throws SQLException { Object v = out(index); return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString(); }
    /**
     * Any value whose int part is nonzero is true; 0.5 truncates to 0 and so reads false.
     */
    public boolean getBoolean(int index) throws SQLException { return number(index).intValue() != 0; }
    /**
     * The narrowing getters keep the low bits as Number does: 300 read as a byte gives 44.
     */
    public byte getByte(int index) throws SQLException { return number(index).byteValue(); }
    public short getShort(int index) throws SQLException { return number(index).shortValue(); }
    public int getInt(int index) throws SQLException { return number(index).intValue(); }
    public long getLong(int index) throws SQLException { return number(index).longValue(); }
    public float getFloat(int index) throws SQLException { return number(index).floatValue(); }
    public double getDouble(int index) throws SQLException { return number(index).doubleValue(); }
    /**
     * Even a Number goes through its text, so the Double 0.1 gives the decimal 0.1 and not its
     * binary expansion.
     */
    public BigDecimal getBigDecimal(int index) throws SQLException { Object v = out(index); return v == null ? null : new BigDecimal(v.toString().trim()); }
    @SuppressWarnings("deprecation")
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException { BigDecimal d = getBigDecimal(index); return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP); }
    /**
     * Bytes are returned as held; any other value gives its text in UTF-8.
     */
    public byte[] getBytes(int index) throws SQLException { Object v = out(index); return v == null ? null : v instanceof byte[] ? (byte[]) v : v.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8); }
    public Timestamp getTimestamp(int index) throws SQLException
    {
        Object v = out(index);
        if (v == null)
            return null;
        // A Timestamp is returned as held; any other value is read from its text, so a
        // java.sql.Date or Time value goes through its string form.
        if (v instanceof Timestamp)
            return (Timestamp) v;
        String s = v.toString().trim();
        // Text without a colon is a date alone, at midnight in the default time zone.
        if (s.indexOf(':') < 0)
            return new Timestamp(Date.valueOf(s).getTime());
        // Text with a colon but no dash is a time alone, put on 1970-01-01: "10:15:00" becomes
        // "1970-01-01 10:15:00"; text that fits none of the forms makes valueOf throw
        // IllegalArgumentException.
        if (s.indexOf('-') < 0)
            return Timestamp.valueOf("1970-01-01 " + s);
        return Timestamp.valueOf(s);
    }
    /**
     * Built from the Timestamp's millis, so the date keeps whatever time of day the value had, and
     * getTime below keeps its date part.
     */
    public Date getDate(int index) throws SQLException { Timestamp t = getTimestamp(index); return t == null ? null : new Date(t.getTime()); }
    public Time getTime(int index) throws SQLException { Timestamp t = getTimestamp(index); return t == null ? null : new Time(t.getTime()); }
    /**
     * Type maps, refs, LOBs and arrays are not read back, even by index.
     */
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(int parameterIndex) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(int parameterIndex) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(int parameterIndex) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(int parameterIndex) throws SQLException { throw notSupported("getArray"); }
    /**
     * The calendar forms are refused even by index; the plain getDate, getTime and getTimestamp
     * read in the default time zone.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { throw notSupported("getTimestamp"); }
    /**
     * Registering by type name or by parameter name is refused; only registration by index with a
     * type code works.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { throw notSupported("registerOutParameter"); }
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { throw notSupported("registerOutParameter"); }
    public java.net.URL getURL(int parameterIndex) throws SQLException { throw notSupported("getURL"); }
    /**
     * Every setter that names a parameter is refused; the inherited setters by index are the way
     * in.
     */
    public void setURL(String parameterName, java.net.URL x) throws SQLException { throw notSupported("setURL"); }
    public void setNull(String parameterName, int sqlType) throws SQLException { throw notSupported("setNull"); }
    public void setBoolean(String parameterName, boolean x) throws SQLException { throw notSupported("setBoolean"); }
    public void setByte(String parameterName, byte x) throws SQLException { throw notSupported("setByte"); }
    public void setShort(String parameterName, short x) throws SQLException { throw notSupported("setShort"); }
    public void setInt(String parameterName, int x) throws SQLException { throw notSupported("setInt"); }
    public void setLong(String parameterName, long x) throws SQLException { throw notSupported("setLong"); }
    public void setFloat(String parameterName, float x) throws SQLException { throw notSupported("setFloat"); }
    public void setDouble(String parameterName, double x) throws SQLException { throw notSupported("setDouble"); }
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw notSupported("setBigDecimal"); }
    public void setString(String parameterName, String x) throws SQLException { throw notSupported("setString"); }
    public void setBytes(String parameterName, byte[] x) throws SQLException { throw notSupported("setBytes"); }
    public void setDate(String parameterName, Date x) throws SQLException { throw notSupported("setDate"); }
    public void setTime(String parameterName, Time x) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw notSupported("setTimestamp"); }
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw notSupported("setObject"); }
    public void setObject(String parameterName, Object x) throws SQLException { throw notSupported("setObject"); }
    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw notSupported("setDate"); }
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw notSupported("setTime"); }
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw notSupported("setTimestamp"); }
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw notSupported("setNull"); }
    /**
     * Every getter that names a parameter is refused; the output values are read by index only.
     */
    public String getString(String parameterName) throws SQLException { throw notSupported("getString"); }
    public boolean getBoolean(String parameterName) throws SQLException { throw notSupported("getBoolean"); }
    public byte getByte(String parameterName) throws SQLException { throw notSupported("getByte"); }
    public short getShort(String parameterName) throws SQLException { throw notSupported("getShort"); }
    public int getInt(String parameterName) throws SQLException { throw notSupported("getInt"); }
    public long getLong(String parameterName) throws SQLException { throw notSupported("getLong"); }
    public float getFloat(String parameterName) throws SQLException { throw notSupported("getFloat"); }
    public double getDouble(String parameterName) throws SQLException { throw notSupported("getDouble"); }
    public byte[] getBytes(String parameterName) throws SQLException { throw notSupported("getBytes"); }
    public Date getDate(String parameterName) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(String parameterName) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(String parameterName) throws SQLException { throw notSupported("getTimestamp"); }
    public Object getObject(String parameterName) throws SQLException { throw notSupported("getObject"); }
    public BigDecimal getBigDecimal(String parameterName) throws SQLException { throw notSupported("getBigDecimal"); }
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { throw notSupported("getObject"); }
    public Ref getRef(String parameterName) throws SQLException { throw notSupported("getRef"); }
    public Blob getBlob(String parameterName) throws SQLException { throw notSupported("getBlob"); }
    public Clob getClob(String parameterName) throws SQLException { throw notSupported("getClob"); }
    public Array getArray(String parameterName) throws SQLException { throw notSupported("getArray"); }
    public Date getDate(String parameterName, Calendar cal) throws SQLException { throw notSupported("getDate"); }
    public Time getTime(String parameterName, Calendar cal) throws SQLException { throw notSupported("getTime"); }
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { throw notSupported("getTimestamp"); }
    public java.net.URL getURL(String parameterName) throws SQLException { throw notSupported("getURL"); }
    /**
     * Row ids, N-types, XML and character streams are refused by index as well as by name.
     */
    public RowId getRowId(int parameterIndex) throws SQLException { throw notSupported("getRowId"); }
    public RowId getRowId(String parameterName) throws SQLException { throw notSupported("getRowId"); }
    public void setRowId(String parameterName, RowId x) throws SQLException { throw notSupported("setRowId"); }
    public void setNString(String parameterName, String x) throws SQLException { throw notSupported("setNString"); }
    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setNClob(String parameterName, NClob x) throws SQLException { throw notSupported("setNClob"); }
    public void setClob(String parameterName, Reader x, long length) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(String parameterName, Reader x, long length) throws SQLException { throw notSupported("setNClob"); }
    public NClob getNClob(int parameterIndex) throws SQLException { throw notSupported("getNClob"); }
    public NClob getNClob(String parameterName) throws SQLException { throw notSupported("getNClob"); }
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException { throw notSupported("setSQLXML"); }
    public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw notSupported("getSQLXML"); }
    public SQLXML getSQLXML(String parameterName) throws SQLException { throw notSupported("getSQLXML"); }
    public String getNString(int parameterIndex) throws SQLException { throw notSupported("getNString"); }
    public String getNString(String parameterName) throws SQLException { throw notSupported("getNString"); }
    public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getNCharacterStream(String parameterName) throws SQLException { throw notSupported("getNCharacterStream"); }
    public Reader getCharacterStream(int parameterIndex) throws SQLException { throw notSupported("getCharacterStream"); }
    public Reader getCharacterStream(String parameterName) throws SQLException { throw notSupported("getCharacterStream"); }
    /**
     * The stream and LOB setters by name are refused in every length form.
     */
    public void setBlob(String parameterName, Blob x) throws SQLException { throw notSupported("setBlob"); }
    public void setClob(String parameterName, Clob x) throws SQLException { throw notSupported("setClob"); }
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw notSupported("setAsciiStream"); }
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw notSupported("setBinaryStream"); }
    public void setCharacterStream(String parameterName, Reader x) throws SQLException { throw notSupported("setCharacterStream"); }
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException { throw notSupported("setNCharacterStream"); }
    public void setClob(String parameterName, Reader x) throws SQLException { throw notSupported("setClob"); }
    public void setBlob(String parameterName, InputStream x) throws SQLException { throw notSupported("setBlob"); }
    public void setNClob(String parameterName, Reader x) throws SQLException { throw notSupported("setNClob"); }
    /**
     * The typed getObject is refused in both forms; getObject(int) gives the value as the driver's
     * statement holds it.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { throw notSupported("getObject"); }
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException { throw notSupported("getObject"); }
}
