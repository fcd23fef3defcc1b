/*
 * Holds one CLOB value as characters in a CharStorage, decoding incoming bytes with a
 * CharConverter taken from the bind info, the source accessor or the connection. readValue,
 * readDefined and readRaw pass the reader on to the ProtocolStep given to setCallback, which must
 * be set before any read. writeTo and readFrom carry a null flag followed by the text, and copy
 * and copyFrom give the new accessor storage of its own. getString caches the full text once
 * built, and readValue, writeValue and readFrom clear that cache.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseClobValue;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.OracleDataOutput;
import com.dalretec.jdbc.oraclebase.CharStorage;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.NetInputReader;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.NetException;

import java.io.Reader;
import java.sql.SQLException;

/**
 * Accessor for CLOB values (type 163).
 */
public class ClobValue extends BaseClobValue implements ValueAccessor {
    private static String footprint = "$Revision: #4 $";

    ProtocolStep sink;
    /**
     * Decodes bytes into characters on reads and is handed on to copies; readFrom replaces it with
     * the connection's charsetConverter.
     */
    CharConverter converter;

    // caching for repeated getString, lazy initialization
    Object cachedValue;
    /**
     * 10 means cachedValue holds the full text built by getString; -1 means there is no cached
     * text.
     */
    int cacheState;

    /**
     * The constructor declares no SQLException, so a checked failure in copyFrom is rethrown as
     * IllegalStateException carrying only the message.
     */
    public ClobValue(ClobValue source) {
        super(source.context, source.typeCode);
        converter = source.converter;
        try {
            copyFrom(source);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public ClobValue(OracleImplConnection theConnection, BindInfo bi) {
        super(theConnection.context, 163);

        converter = bi.getCharConverter(null);
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    public void setCallback(ProtocolStep callback) {
        this.sink = callback;
    }

    public void readValue(PacketReader inmsg) throws NetException, SQLException {
        // Storage is created on first use and cut to zero on later reads, so each read starts from
        // empty text.
        if (this.ca == null)
            this.ca = new CharStorage(Integer.MAX_VALUE, this.context.getBinder());
        else
            this.ca.truncate(0L);

        try {
            inmsg.decodeInto(this.ca, converter);
        } catch (Exception e) {
            throw this.context.getBinder().toSqlException(e);
        }

        // No decoded characters means SQL null, so an empty CLOB reads back as null.
        isNull = this.ca.length() == 0;
        sink.execute(inmsg);

        // The cache is cleared after the new text is in place, so getString cannot return the
        // previous value.
        cachedValue = null;
        cacheState = -1;
    }

    public void readDefined(PacketReader inmsg) throws NetException, SQLException {
        readValue(inmsg);
    }

    public void writeValue(Net8DataOutput outmsg, int len) throws NetException, SQLException {
        if (this.ca == null)
            this.ca = new CharStorage(Integer.MAX_VALUE, this.context.getBinder());
        else
            this.ca.truncate(0L);

        // Above 4000 bytes from a NetInputReader, the text is decoded as a stream straight from
        // its input; otherwise exactly len bytes are read and decoded at once, so len 4000 takes
        // the array path and 4001 the stream path.
        if (len > 4000 && outmsg instanceof NetInputReader) {
            Reader ss = converter.decodeReader(((NetInputReader)outmsg).input);
            this.ca.load(ss);
        } else {
            byte[] buf = new byte[len];
            outmsg.readFully(buf, 0, len);
            String s = converter.decode(buf, 0, len);
            this.ca.writeAt(this.ca.length(), s.toCharArray());
        }

        isNull = this.ca.length() == 0;
        cachedValue = null;
        cacheState = -1;
    }

    public void readRaw(PacketReader2 inmsg) throws NetException, SQLException {
        // Skips the length-prefixed value without storing it, so the text and null flag stay as
        // they were.
        inmsg.skipLengthPrefixed();
        sink.execute(inmsg);
    }

    public void reset() {
    }

    @Override
    public void copyFrom(BaseAccessor source) throws SQLException {
        super.copyFrom(source);

        // Only a non-null CLOB source (type 163) is copied, which keeps both casts valid; the
        // converter travels with the text.
        if (!isNull && source.getTypeCode() == 163) {
            converter = ((ClobValue)source).converter;
            // the text goes into storage of the copy's own, as BlobValue copies its bytes
            if (this.ca == null)
                this.ca = new CharStorage(Integer.MAX_VALUE, this.context.getBinder());
            else
                this.ca.truncate(0L);
            this.ca.load(((ClobValue)source).ca.getCharacterStream());
        }
    }

    @Override
    public void writeTo(OracleDataOutput o) throws SQLException {
        o.writeBoolean(isNull);
        // Null flag first, then the characters only for a non-null value; readFrom reads them in
        // the same order.
        if (!isNull) o.writeCharacterStream(this.ca.getCharacterStream());
    }

    @Override
    public void readFrom(DefineInfo defin) throws SQLException {
        cachedValue = null;
        cacheState = -1;
        isNull = defin.readBoolean();
        if (!isNull) {
            Reader r = defin.readCharacterStream();
            if (this.ca == null)
                this.ca = new CharStorage(Integer.MAX_VALUE, this.context.getBinder());
            else
                this.ca.truncate(0L);
            this.ca.load(r);
        }
        hasConvertedValue = false;
        convertedValue = null;
        // After a deserialized read, the converter is always the connection's charsetConverter,
        // whatever it was before.
        converter = ((OracleImplConnection)context.connection).charsetConverter;
    }

    @Override
    public BaseAccessor copy() throws SQLException {
        return new ClobValue(this);
    }

    /**
     * Returns the value as a string of at most len characters.
     */
    @Override
    public String getString(int len, Binder cd) throws SQLException {
        if (isNull)
            return null;

        // Masking the sign bit turns -1 into Integer.MAX_VALUE, so getString(-1) asks for the
        // whole text, while a length such as 5 stays 5.
        int len2 = len & 0x7FFFFFFF;

        // can only cache requests for everything
        if (len2 == Integer.MAX_VALUE) {
            // do we have a cached copy?
            if (cacheState == 10)
                return (String)cachedValue;

            // A length of Integer.MAX_VALUE or more cannot fit in one char array, so the binder's
            // exception 6024 is raised.
            long clen = this.ca.length();
            if (clen >= Integer.MAX_VALUE)
                throw cd.createException(6024);

            char[] buf = new char[(int)clen];
            this.ca.readInto(buf, 0, 1L, buf.length);

            String s = new String(buf);
            // Only requests for the whole text fill the cache, and later calls of any length reuse
            // it.
            cachedValue = s;
            cacheState = 10;
            return s;
        } else {
            // do we have a cached copy?
            String s;
            // A cached full string is reused and then cut; without one, the text is read again and
            // not cached.
            if (cacheState == 10) {
                s = (String)cachedValue;
            } else {
                long clen = this.ca.length();
                if (clen >= Integer.MAX_VALUE)
                    throw cd.createException(6024);

                char[] buf = new char[(int)clen];
                this.ca.readInto(buf, 0, 1L, buf.length);

                s = new String(buf);
            }

            // For text "abcdefg" and len 5 this returns "abcde"; a len at or past the end returns
            // the whole text.
            if (len2 < s.length())
                s = s.substring(0, len2);

            return s;
        }
    }

    /**
     * Returns the bytes of the string value, cut to at most len bytes unless len is -1.
     */
    @Override
    public byte[] getBytes(int len, CharConverter ccv, Binder cd) throws SQLException {
        if (isNull)
            return null;

        byte[] b;
        try {
            // The full text is converted first and then cut by bytes, so 10 bytes with len 4 keep
            // the first 4, and len -1 keeps them all.
            b = toBytes(this.getString(-1, cd), ccv, cd);

            if (len != -1 && b.length > len) {
                byte[] newb = new byte[len];
                System.arraycopy(b, 0, newb, 0, len);
                b = newb;
            }
        } catch (Exception e) {
            // SQLExceptions pass through unchanged; any other failure becomes the binder's
            // exception 6024.
            if (e instanceof SQLException)
                throw (SQLException)e;
            else
                throw cd.createException(6024);
        }

        return b;
    }
}
