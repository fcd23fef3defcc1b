/*
 * Holds a large value as a Reader or an InputStream instead of in memory. setReader and setValue
 * each keep one object, drop the other and mark the value as not null. The stream getters hand
 * back the held object itself. getValue reads the held object to its end into a String or a byte
 * array.
 */
package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A large value handed on as a stream over the session instead of being read in whole: a reader
 * for text, an input stream for binary. The stream can be read once.
 */
public class StreamData extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private Reader reader;
    private InputStream stream;

    public StreamData(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    public void setReader(Reader reader)
    {
        this.reader = reader;
        this.stream = null;
        isNull = false;
    }

    public void setValue(Object value)
    {
        // The cast requires an InputStream or null; any other value throws ClassCastException
        // here.
        this.stream = (InputStream) value;
        this.reader = null;
        isNull = false;
    }

    public Reader getCharacterStream(int limit, BaseConnection connection, MessageHolder exceptions) throws SQLException
    {
        // Without a reader (binary content or a null value) the request goes to the BaseData
        // conversion.
        if (isNull() || reader == null) return super.getCharacterStream(limit, connection, exceptions);
        return reader;
    }

    public InputStream getBinaryStream(int limit, BaseConnection connection, MessageHolder exceptions) throws SQLException
    {
        if (isNull()) return null;
        // Text held in a reader cannot be handed out as bytes, so cannotConvert reports the
        // failure.
        if (stream == null) throw cannotConvert(exceptions, "InputStream");
        return stream;
    }

    public Object getValue() throws SQLException
    {
        if (isNull()) return null;
        try {
            if (reader != null) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[2048];
                // Text is read in 2048-character pieces until read returns no more, which consumes
                // the reader.
                for (int n; (n = reader.read(buf)) > 0; )
                    sb.append(buf, 0, n);
                return sb.toString();
            }
            // Without a reader, the stream is read to its end in 2048-byte pieces.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            for (int n; (n = stream.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            // An IOException becomes an SQLException through the connection's exception holder, or
            // gets SQLState 08S01 when there is no connection.
            throw connection != null ? connection.getExceptions().wrap(e) : new SQLException(e.getMessage(), "08S01");
        }
    }
}
