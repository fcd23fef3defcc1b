package com.dalretec.jdbc.oraclebase;

import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.ChunkBuffer;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * A BLOB value held in memory: its bytes in a ChunkBuffer. The getters give the bytes, a stream
 * of them, or their hex text.
 */
public abstract class BaseBlobValue extends BaseAccessor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ChunkBuffer ba;
    /** A conversion of the value kept for the next getter, dropped when the value changes. */
    protected boolean hasConvertedValue;
    protected Object convertedValue;

    protected BaseBlobValue(OracleContext context, int typeCode) {
        super(context, typeCode);
    }

    /** True when the value streams from the server instead of being held here. */
    public boolean isDirectStream() {
        return false;
    }

    @Override
    public byte[] getBytes(int maxLength, CharConverter converter, Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        byte[] all = ba.getBytes();
        if (maxLength == -1 || all.length <= maxLength) {
            return all;
        }
        byte[] cut = new byte[maxLength];
        System.arraycopy(all, 0, cut, 0, maxLength);
        return cut;
    }

    @Override
    public InputStream getBinaryStream(int maxLength, BaseConnection conn, Binder binder, boolean unicode) throws SQLException {
        if (isNull) {
            return null;
        }
        // With no limit, the stream reads from the buffer itself; with a limit, it reads a cut
        // copy of the bytes.
        return maxLength == -1 ? ba.openStream() : new java.io.ByteArrayInputStream(getBytes(maxLength, null, binder));
    }

    /** The bytes as hex text, two upper-case digits a byte. */
    @Override
    public String getString(int maxLength, Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        byte[] b = ba.getBytes();
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // The byte is sign-extended when shifted, and the & 15 keeps only the nibble. For
            // example, -1 gives "FF".
            sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16)))
              .append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
        }
        // With -1 the mask gives Integer.MAX_VALUE, which means no limit. The limit counts hex
        // digits, not bytes, so 3 on two bytes gives three digits and cuts the second byte in
        // half.
        int limit = maxLength & Integer.MAX_VALUE;
        return limit < sb.length() ? sb.substring(0, limit) : sb.toString();
    }

    @Override
    public Object getObject(int targetType, int scale, int index, BaseConnection conn, Binder binder) throws SQLException {
        // A SQL NULL gives null through getBytes; targetType and scale are not used.
        return getBytes(-1, null, binder);
    }
}
