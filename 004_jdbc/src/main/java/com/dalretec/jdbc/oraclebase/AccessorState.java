/*
 * Holds a value as raw bytes: data is a buffer whose first dataLength bytes are the value, and it
 * may be longer than that. copy, copyFrom, writeTo and readFrom each call the base class first, so
 * the null flag and type code travel with the bytes. writeTo and readFrom must use the same order:
 * flag, length, bytes.
 */
package com.dalretec.jdbc.oraclebase;

import com.dalretec.oracleutil.CharConverter;

import java.sql.SQLException;

/**
 * A value kept as its wire bytes: data holds dataLength bytes, decoded by the getters of the
 * subclass when asked.
 */
public abstract class AccessorState extends BaseAccessor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public byte[] data;
    public int dataLength;
    /** Streams of the value stop at the statement's maximum field size. */
    public boolean limitStreams;

    protected AccessorState(OracleContext context, int typeCode, int size) {
        super(context, typeCode);
        this.data = new byte[size];
    }

    @Override
    public BaseAccessor copy() throws SQLException {
        AccessorState c = (AccessorState) super.copy();
        c.data = data.clone();
        return c;
    }

    @Override
    public void copyFrom(BaseAccessor source) throws SQLException {
        super.copyFrom(source);
        AccessorState from = (AccessorState) source;
        // The buffer is replaced only when it is too small, and then at the source buffer's full
        // capacity. For example, an 8-byte buffer copying a source with dataLength 20 in a 32-byte
        // buffer gets a new 32-byte array.
        if (data.length < from.dataLength) {
            data = new byte[from.data.length];
        }
        dataLength = from.dataLength;
        if (dataLength > 0) {
            System.arraycopy(from.data, 0, data, 0, dataLength);
        }
    }

    @Override
    public void writeTo(OracleDataOutput output) throws SQLException {
        super.writeTo(output);
        output.writeInt(dataLength);
        if (dataLength > 0) {
            output.write(data, 0, dataLength);
        }
    }

    @Override
    public void readFrom(DefineInfo input) throws SQLException {
        super.readFrom(input);
        dataLength = input.readInt();
        // The existing buffer is reused unless the stored length will not fit in it.
        if (dataLength > data.length) {
            data = new byte[dataLength];
        }
        if (dataLength > 0) {
            input.readFully(data, 0, dataLength);
        }
    }

    /** The stored bytes, at most maxLength of them; -1 means all. */
    @Override
    public byte[] getBytes(int maxLength, CharConverter converter, Binder binder) throws SQLException {
        if (isNull) {
            return null;
        }
        // For example, with dataLength 10, maxLength 4 gives the first 4 bytes, and maxLength -1
        // or 12 gives all 10.
        int count = (maxLength == -1 || dataLength <= maxLength) ? dataLength : maxLength;
        byte[] bytes = new byte[count];
        System.arraycopy(data, 0, bytes, 0, count);
        return bytes;
    }
}
