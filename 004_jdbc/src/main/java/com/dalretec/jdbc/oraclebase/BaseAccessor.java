package com.dalretec.jdbc.oraclebase;

import com.dalretec.oracleutil.CharConverter;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Base of the value accessors: one column or parameter value with its type code and null flag.
 * The getters here convert from getString; subclasses override the ones their type supports
 * directly. Values are copied for the row cache and written to and read from the disk cache.
 */
public abstract class BaseAccessor implements Cloneable {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleContext context;
    public int typeCode;
    public boolean isNull = true;

    protected BaseAccessor() {
    }

    protected BaseAccessor(OracleContext context, int typeCode) {
        this.context = context;
        this.typeCode = typeCode;
    }

    /** A copy of this value, with its own storage; subclasses with more state override it. */
    public BaseAccessor copy() throws SQLException {
        try {
            // The clone is shallow, so a subclass holding arrays or other mutable state must
            // override this, as AccessorState does.
            return (BaseAccessor) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public void copyFrom(BaseAccessor source) throws SQLException {
        // The type code is copied too, so the target takes on the source's type.
        this.isNull = source.isNull;
        this.typeCode = source.typeCode;
    }

    public void writeTo(OracleDataOutput output) throws SQLException {
        // The null flag is written first. Subclasses call this before writing their own fields,
        // and readFrom reads them back in the same order.
        output.writeBoolean(isNull);
    }

    public void readFrom(DefineInfo input) throws SQLException {
        isNull = input.readBoolean();
    }

    /** Takes the description of the column from the define; nothing to take here. */
    public void reset(DefineInfo define) throws SQLException {
    }

    public int getTypeCode() {
        return typeCode;
    }

    /** True for a BLOB value (type 113). */
    public boolean isBlob() {
        return typeCode == 113;
    }

    /** True for a CLOB or NCLOB value (type 112). */
    public boolean isClob() {
        return typeCode == 112;
    }

    /** The precision of the value's column or attribute; 0 where the value does not keep it. */
    public int getPrecision() {
        return 0;
    }

    public void setNull() {
        isNull = true;
    }

    /** The value as text, at most maxLength chars; -1 means no limit. */
    public String getString(int maxLength, Binder binder) throws SQLException {
        // Error 6024 here means the value's type gives no text; subclasses that can give text
        // override this.
        throw binder.createException(6024);
    }

    public byte[] getBytes(int maxLength, CharConverter converter, Binder binder) throws SQLException {
        throw binder.createException(6024);
    }

    /** The text of the value, trimmed, or an error 6024 when it is null-free but unreadable. */
    private String text(Binder binder) throws SQLException {
        // Trimmed so that text with blanks around it, such as " 12 ", still parses as a number or
        // a timestamp.
        String s = getString(-1, binder);
        return s == null ? null : s.trim();
    }

    public BigDecimal getBigDecimal(Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        try {
            return new BigDecimal(text(binder));
        } catch (NumberFormatException e) {
            // Text that is not a number, such as "abc", is reported as error 6024 rather than a
            // NumberFormatException.
            throw binder.createException(6024);
        }
    }

    public double getDouble(Binder binder) throws SQLException {
        // A SQL NULL reads as 0, as the JDBC numeric getters require.
        return isNull ? 0 : getBigDecimal(binder).doubleValue();
    }

    public float getFloat(Binder binder) throws SQLException {
        return (float) getDouble(binder);
    }

    public long getLong(Binder binder) throws SQLException {
        // longValue drops any fraction and keeps only the low 64 bits when out of range. For
        // example, "12.9" gives 12.
        return isNull ? 0 : getBigDecimal(binder).longValue();
    }

    public int getInt(Binder binder) throws SQLException {
        // The narrowing cast wraps: 4294967297 becomes 1. getShort and getByte wrap the same way.
        return (int) getLong(binder);
    }

    public short getShort(Binder binder) throws SQLException {
        return (short) getLong(binder);
    }

    public byte getByte(Binder binder) throws SQLException {
        return (byte) getLong(binder);
    }

    /** The LOB locator of a LOB value; other values cannot give one. */
    public OracleLocator getLocator(int index, Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        throw binder.createException(6024);
    }

    /** The value as a Clob of its text, held in memory. */
    public java.sql.Clob getClob(BaseConnection conn, Binder binder) throws SQLException {
        String s = getString(-1, binder);
        return s == null ? null : new com.dalretec.jdbc.mysqlbase.ClobImpl(new com.dalretec.jdbc.mysqlbase.ClobStream(binder, s), conn, binder);
    }

    /** True for the LOB values (BLOB, CLOB). */
    public boolean isLob() {
        return false;
    }

    /** The BLOB value as a JDBC Blob; other values cannot give one. */
    public java.sql.Blob getBlob(BaseConnection conn, Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        throw binder.createException(6024);
    }

    /** The collection value as a JDBC Array; other values cannot give one. */
    public ArrayValue getArray(int sqlType, Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        throw binder.createException(6024);
    }

    public boolean getBoolean(Binder binder) throws SQLException {
        // Any non-zero number is true, including 0.5, and SQL NULL is false.
        return !isNull && getDouble(binder) != 0;
    }

    public Date getDate(int index, Binder binder) throws SQLException {
        Timestamp ts = getTimestamp(binder);
        // The Date keeps the timestamp's full milliseconds, time of day included.
        return ts == null ? null : new Date(ts.getTime());
    }

    public Date getDateUsing(int index, Calendar cal, Binder binder) throws SQLException {
        // The calendar is not used; the result is the same as from getDate.
        return getDate(index, binder);
    }

    public Time getTime(int index, Binder binder) throws SQLException {
        Timestamp ts = getTimestamp(binder);
        return ts == null ? null : new Time(ts.getTime());
    }

    public Time getTimeUsing(int index, Calendar cal, Binder binder) throws SQLException {
        return getTime(index, binder);
    }

    /** The value read as JDBC timestamp text; null when null or not in that form. */
    public Timestamp getTimestamp(Binder binder) {
        try {
            // Text not in the form yyyy-mm-dd hh:mm:ss[.f...], or any error from getString, gives
            // null instead of an exception.
            String s = isNull ? null : text(binder);
            return s == null ? null : Timestamp.valueOf(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** The value as the driver's timestamp datum; type -9999 asks for strict JDBC text form. */
    public OracleDatum getTimestamp(int type, Binder binder) throws SQLException {
        Timestamp ts = getTimestamp(binder);
        return ts == null ? null : new OracleDatum(ts);
    }

    public java.io.InputStream getBinaryStream(int maxLength, BaseConnection conn, Binder binder, boolean unicode) throws SQLException {
        byte[] b = getBytes(maxLength, null, binder);
        return b == null ? null : new java.io.ByteArrayInputStream(b);
    }

    public java.io.Reader getCharacterStream(int maxLength, BaseConnection conn, Binder binder, boolean unicode) throws SQLException {
        String s = getString(maxLength, binder);
        return s == null ? null : new java.io.StringReader(s);
    }

    /** The text's bytes in the given character set, UTF-8 when none is given. */
    protected static byte[] toBytes(String s, CharConverter converter, Binder binder) {
        // Without a converter the text is encoded as UTF-8.
        return converter == null ? s.getBytes(java.nio.charset.StandardCharsets.UTF_8) : converter.encode(s);
    }

    /** The number in the text, cut to a long; throws NumberFormatException when there is none. */
    protected static long toLong(String s) {
        // Any fraction is dropped, so "12.7" gives 12.
        return new BigDecimal(s.trim()).longValue();
    }

    protected static double toDouble(String s) {
        return Double.parseDouble(s);
    }

    public Timestamp getTimestampUsing(Calendar cal, Binder binder) throws SQLException {
        return getTimestamp(binder);
    }

    /** The value as the Java object for its type; text unless a subclass knows better. */
    public Object getObject(int targetType, int scale, int index, BaseConnection conn, Binder binder) throws SQLException {
        // Subclasses that do not override this give a String, whatever targetType is asked for.
        return isNull ? null : getString(-1, binder);
    }

    public Object getValue() throws SQLException {
        return getString(-1, context.getBinder());
    }
}
