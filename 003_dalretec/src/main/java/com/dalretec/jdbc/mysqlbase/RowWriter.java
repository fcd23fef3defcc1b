package com.dalretec.jdbc.mysqlbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Properties;

/**
 * Holds the one column value that a result set's reader has just decoded, until the result set
 * takes it with getValue. Dates, times and timestamps arrive as text tagged 204, 205 and 206 and
 * stay text (a Temporal) until a getter parses them; without fractional seconds a timestamp's
 * fraction is dropped.
 */
public class RowWriter
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** A date (204), time (205) or timestamp (206) as the server wrote it. */
    public static final class Temporal
    {
        public final String text;
        public final int type;

        Temporal(String text, int type)
        {
            this.text = text;
            this.type = type;
        }

        public String toString()
        {
            return text;
        }
    }

    private Object value;
    /**
     * Reset to 0 by clear; a non-null write leaves it as it was.
     */
    private int nullType;
    private boolean fractionalSeconds;
    private Properties settings;

    public static RowWriter create(Properties settings)
    {
        RowWriter writer = new RowWriter();
        writer.configure(settings);
        return writer;
    }

    /** Takes the connection's settings; fractional seconds stay off until asked for. */
    public void configure(Properties settings)
    {
        this.settings = settings;
        // configure turns fractional seconds off again, so setFractionalSeconds must come after
        // it.
        fractionalSeconds = false;
    }

    public void clear()
    {
        value = null;
        nullType = 0;
    }

    public void setFractionalSeconds(boolean on)
    {
        fractionalSeconds = on;
    }

    public void write(String s) { value = s; }

    public void write(String s, int type)
    {
        // Drops everything from the first dot on, so text ending ":59.250" keeps ":59". A dot at
        // index 0 leaves the text whole.
        if (type == 206 && !fractionalSeconds && s.indexOf('.') > 0)
            s = s.substring(0, s.indexOf('.'));
        value = new Temporal(s, type);
    }

    public void write(BigDecimal d) { value = d; }

    public void write(double d) { value = Double.valueOf(d); }

    public void write(float f) { value = Float.valueOf(f); }

    public void write(long l) { value = Long.valueOf(l); }

    public void write(short s) { value = Short.valueOf(s); }

    public void write(byte b) { value = Byte.valueOf(b); }

    public void write(byte[] b) { value = b; }

    public void write(InputStream in) { value = in; }

    public void write(Reader r) { value = r; }

    /** A LOB the driver reads and writes on the server (its locator), kept as it is. */
    public void write(java.sql.Blob b) { value = b; }

    public void write(java.sql.Clob c) { value = c; }

    public void writeInt(int i) { value = Integer.valueOf(i); }

    /** A value the driver gives as its Java object (a java.sql.Struct or Array), kept as it is. */
    public void writeObject(Object o) { value = o; }

    public void writeBoolean(boolean b) { value = Boolean.valueOf(b); }

    /** A NULL of the given value type. */
    public void writeNull(int type)
    {
        value = null;
        nullType = type;
    }

    public boolean isNull()
    {
        // A NULL from writeNull and a value never written both read as null.
        return value == null;
    }

    /** The value, with a stream read to its end (into bytes or text) so it outlives the row. */
    public Object getValue() throws java.sql.SQLException
    {
        try
        {
            // A stream is read once and replaced by its bytes or text, so a second getValue gives
            // the same result instead of an empty stream.
            if (value instanceof InputStream)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((InputStream) value).transferTo(out);
                value = out.toByteArray();
            }
            else if (value instanceof Reader)
            {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[8192];
                int n;
                // Reader.read waits for at least one char, so with this buffer only -1 at the end
                // stops the loop.
                while ((n = ((Reader) value).read(buf)) > 0)
                    sb.append(buf, 0, n);
                value = sb.toString();
            }
        }
        catch (IOException e)
        {
            // An IOException comes out as an SQLException with the general state HY000, the cause
            // kept.
            throw new java.sql.SQLException(e.getMessage(), "HY000", e);
        }
        return value;
    }
}
