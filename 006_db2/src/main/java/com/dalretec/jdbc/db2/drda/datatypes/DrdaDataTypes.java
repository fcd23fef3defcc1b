package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.db2util.LiteLob;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.WritableValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.TypeLookup;
import com.dalretec.jdbc.db2base.DateTimeValue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * This is the base class for DRDA data types.
 */
public abstract class DrdaDataTypes implements ClobMarker {
    private static String revision = "$Revision: #5 $";

	public int sqlType;

	public int length;

    public String typeName;

	protected int typeCode;

	protected String typeDescription;

	public boolean isFixedLength = false;

	public boolean isBinary = false;

	public boolean isBitData = false;

	public boolean isUnsigned = false;

	public boolean isDecimal = false;

	public boolean isFloat = false;

	public boolean isTemporal = false;

	public boolean isLob = false;

	public boolean hasIndicator = true;

	public boolean isCharacter = false;

	public int indicatorLength = 4;

	public boolean isStream = false;

	public boolean isPrimitive = false;

    /** Reference to the configuration. */
	protected DrdaConfig owner;

	public int precision;

	public int maxLength;

	public int scale;

	public String formatName;

	public CharEncoder byteEncoder;

	public String stringFormat;

	public CharEncoder charEncoder;

	public boolean isResolved;

	/**
	 * Scratch buffer for writeCharLob, shared by every call on this instance. It is grown when a
	 * value needs more room and never shrunk.
	 */
	protected char[] buffer = DrdaConstants.defaultChars;

	/**
	 * Encoders and format names start out null and unresolved; subclasses that need them assign
	 * them after calling this.
	 */
	public DrdaDataTypes(DrdaConfig source, short t, int l, String n, int drdaType) {
		owner = source;
		sqlType = t;
		length = l;
		typeName = n;
		typeCode = drdaType;
		typeDescription = DrdaConstants.describeType(drdaType);
		isResolved = false;
		formatName = null;
		byteEncoder = null;
		stringFormat = null;
		charEncoder = null;
	}

	/**
	 * Base defaults: precision and maxLength follow the length, while scale and displaySize are
	 * zeroed. theScale, theType and maxBlobLength are ignored here.
	 */
	public void setDefaults(DrdaColumnDescriptor c, int theLength, int theScale, int theType, long maxBlobLength) {

        c.length = theLength;

		c.precision = theLength;
		c.scale = 0;
		c.displaySize = 0;
		c.maxLength = theLength;
	}

	/**
	 * Returns this same instance whatever the arguments, so the nullable form shares all state
	 * with the original.
	 */
	public DrdaDataTypes toNullable(boolean nullable, int scale, int precision) {
		return this;
	}

    /**
     * Create a value descriptor that can hold a value of this type.
     *
     * @param c identifies the type of value that we should generate
     * @return a DB2DataValue instance compatible with this type.
     */
    public abstract DB2DataValue createValue(DrdaColumnDescriptor c);

    /**
     * Read a value.
     */
    public void readValue(DrdaRequest ctx, DrdaReader reader, DrdaColumnDescriptor c, WritableValue target) throws SQLException, Db2Exception {
        // Every read and write hook defaults to an internal error (6008), so a subclass overrides
        // only the conversions it supports.
        throw newInternalError();
	}

    /**
     * Write a value.
     */
    public void writeValue(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, WritableValue value) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Write a value.
     */
    public void writeValue(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, WritableValue value, short lobLocator, int doScrolling) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Write a stream.
     */
    public void writeStream(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, InputStream stream) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Write a byte source.
     */
    public void writeByteSource(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, Db2ByteSource source) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Write a byte source in chunks.
     */
    public void writeByteSourceChunk(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, Db2ByteSource source) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Read a string.
     */
    public String readString(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Write a string.
     */
    public void writeString(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, String string) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Read chars.
     *
     * @return number of chars read
     */
    public int readChars(DrdaReader reader, DrdaColumnDescriptor c, char[] target, int offset, int length) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Write chars.
     */
    public void writeChars(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor d, char[] target, int offset, int len) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Read bytes.
     *
     * @return number of bytes read
     */
    public int readBytes(DrdaReader reader, DrdaColumnDescriptor c, byte[] buffer, int offset, int len) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Write bytes.
     */
    public void writeBytes(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor d, byte[] buffer, int offset, int len) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Reads a date value.
     */
    public DateTimeValue readDate(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes a date value.
     */
    public void writeDate(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, DateTimeValue value) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Reads a timestamp value.
     */
    public DateTimeValue readTimestamp(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes a timestamp value.
     */
    public void writeTimestamp(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, DateTimeValue value) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Reads a time value.
     */
    public DateTimeValue readTime(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes a time value.
     */
    public void writeTime(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, DateTimeValue value) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Reads in a BigDecimal value.
     */
    public BigDecimal readBigDecimal(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes a BigDecimal value.
     */
    public void writeBigDecimal(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, BigDecimal value) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Reads a double value.
     */
    public double readDouble(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes a double value.
     */
    public void writeDouble(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, double value) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Reads a float value.
     */
    public float readFloat(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes a float value.
     */
    public void writeFloat(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, float value) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Reads a long value.
     */
    public long readLong(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes a long value.
     */
     public void writeLong(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, long value) throws SQLException, Db2Exception {
        throw newInternalError();
     }

    /**
     * Reads an int value.
     */
    public int readInt(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes an int value.
     */
     public void writeInt(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, int value) throws SQLException, Db2Exception {
        throw newInternalError();
     }

    /**
     * Reads a short value.
     */
    public short readShort(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes a short value.
     */
     public void writeShort(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, short value) throws SQLException, Db2Exception {
        throw newInternalError();
     }

    /**
     * Reads a byte value.
     */
    public byte readByte(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        // Unlike the other hooks, reading a byte reports error 6024 rather than an internal error.
        throw newUnsupportedError();
    }

    /**
     * Writes a byte value.
     */
     public void writeByte(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, byte value) throws SQLException, Db2Exception {
        throw newInternalError();
     }

    /**
     * Reads a boolean value.
     *
     * @return a boolean value.
     */
    public boolean readBoolean(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes a boolean value.
     */
     public void writeBooleanValue(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, boolean value) throws SQLException, Db2Exception {
        throw newInternalError();
     }

    /**
     * Writes bytes as a chunk.
     */
    public void writeBytesChunk(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, byte[] buffer, int offset, int len) throws SQLException, Db2Exception {
        throw newInternalError();
    }

    /**
     * Writes the byte 0xFF through the connection's writer.
     *
     * @param ctx the connection context
     * @param c the column we are decoding
     */
    public void clearOwnerBuffer(DrdaRequest ctx, DrdaColumnDescriptor c) throws Db2Exception {
        // ctx must be a ConnectionContext, or this cast throws ClassCastException.
        ConnectionContext sc = (ConnectionContext)ctx;
        sc.writer.writeByte(0xFF);
    }

    /** Receive an indicator.
     *
     * Reads a two byte length and resets the descriptor's defaults for it.
     *
     * @param ctx the connection context
     * @param c the column we are decoding
     */
    public void readIndicator(DrdaRequest ctx, DrdaColumnDescriptor c, byte[] buffer, int offset) throws Db2Exception, SQLException {
        // Two-byte big-endian unsigned length, so bytes 0x01 0x2C give 300. The local offset
        // advances, but the caller's does not.
        c.length = ((buffer[offset++] & 0xFF)<<8) | (buffer[offset++] & 0xFF);
        // Goes through the descriptor's own data type, so a subclass override of setDefaults
        // applies here.
        c.dataType.setDefaults(c, c.length, 0, 0, 0L);
        c.indicatorSet = true;
    }

    /**
     * Adds a part of our output descriptor to the buffer.
     *
     * @param ctx the connection context
     * @param c column descriptor
     * @param bytes array to write to
     * @param offset to start writing to
     * @return true if we are complete
     */
    public abstract boolean writeDescriptor(DrdaRequest ctx, DrdaColumnDescriptor c, DB2DataValue v, byte[] bytes, int offset, boolean sendData) throws Db2Exception, SQLException;

    /**
     * Returned, not thrown, so callers write "throw newInternalError()".
     */
    public SQLException newInternalError() {
        return owner.sqlErrors.createException(6008);
    }

    public SQLException newUnsupportedError() {
        return owner.sqlErrors.createException(6024);
    }

    /**
     * SQLCODE -302 is passed both as the code and as the last argument.
     */
    protected SQLException newLengthError() {
        return owner.sqlErrors.createSqlException(-302, (String[])null, "22001", -302); // string data right truncation
    }

    public static SQLException unsupportedConversionError(String srcTypeName, String destTypeName) {
        return new SQLException("Internal Error: unsupported conversion between " + srcTypeName + " and " + destTypeName + ".", "HY000");
    }

    /**
     * Any non-zero byte counts as true.
     */
    public static boolean hasNonZeroValue(DrdaReader reader) throws SQLException, Db2Exception {
        return reader.readUnsignedByte() != 0;
    }

    /**
     * Writes 0xFF or 0x00 and returns the value unchanged, so a call can sit inside an expression.
     */
    public static boolean writeBoolean(DrdaWriter writer, boolean value) throws Db2Exception {
        writer.writeByte(value ? 0xFF : 0x00);
        return value;
    }

    public static SQLException internalError(String s) {
        SQLException e = new SQLException("Internal Error: " + s);
        // The trace is printed when the exception is created, even if the caller never throws it.
        e.printStackTrace();
        return e;
    }

    /**
     * These helpers encode into a caller-supplied array and return the number of bytes used.
     * padChar is not read by any of them, and the array must have room from offset.
     */
    protected static int writeBooleanBytes(boolean v, byte[] bytes, int offset, int padChar) {
        // Encodes true as 1, while writeBoolean sends 0xFF.
        bytes[offset] = (byte)(v ? 1 : 0);
        return 1;
    }

    protected static int writeByteBytes(byte v, byte[] bytes, int offset, int padChar) {
        bytes[offset] = v;
        return 1;
    }

    /**
     * Big-endian: 0x0102 becomes 01 02.
     */
    protected static int writeShortBytes(short v, byte[] bytes, int offset, int padChar) {
        bytes[offset++] = (byte)(v >>> 8);
        bytes[offset]   = (byte)v;
        return 2;
    }

    /**
     * Big-endian: 0x01020304 becomes 01 02 03 04.
     */
    protected static int writeIntBytes(int i, byte[] bytes, int offset, int padChar) {
        bytes[offset++] = (byte)(i >>> 24);
        bytes[offset++] = (byte)(i >>> 16);
        bytes[offset++] = (byte)(i >>> 8);
        bytes[offset]   = (byte)i;
        return 4;
    }

    protected static int writeLongBytes(long l, byte[] bytes, int offset, int padChar) {
        bytes[offset++] = (byte)(l >>> 56);
        bytes[offset++] = (byte)(l >>> 48);
        bytes[offset++] = (byte)(l >>> 40);
        bytes[offset++] = (byte)(l >>> 32);
        bytes[offset++] = (byte)(l >>> 24);
        bytes[offset++] = (byte)(l >>> 16);
        bytes[offset++] = (byte)(l >>> 8);
        bytes[offset]   = (byte)l;
        return 8;
    }

    /**
     * Float and double are sent as their raw IEEE 754 bits in the same big-endian order.
     */
    protected static int writeFloatBytes(float v, byte[] bytes, int offset, int padChar) {
        return writeIntBytes(Float.floatToIntBits(v), bytes, offset, padChar);
    }

    protected static int writeDoubleBytes(double v, byte[] bytes, int offset, int padChar) {
        return writeLongBytes(Double.doubleToLongBits(v), bytes, offset, padChar);
    }

    public int getTypeCode(TypeLookup lookup) {
        return typeCode;
    }

    public String getTypeDescription(TypeLookup lookup) {
        return typeDescription;
    }

    // The given value is returned unchanged.
    public int getPrecision(TypeLookup lookup, int value) {
        return value;
    }

    // The given value is returned unchanged.
    public int getScale(TypeLookup lookup, int value) {
        return value;
    }

    /**
     *  Write large object data into a writer.
     *
     *  This is the LOB writer for character data. Data that does not fit into
     *  a single DDM record is written as a chain of records.
     *
     *  @param writer stream to write to.
     *  @param source of LOB data.
     */
    final void writeCharLob(DrdaWriter writer, final WritableValue source, short lobLocator, int doScrolling) throws SQLException, Db2Exception {
        // Length header of 3 bytes, or 4 when extended lengths are on. The header is passed to
        // beginLobHeader, and its length field is patched at the end.
        int headerLength = 3;
        if (owner.extendedLengths) headerLength = 4;
        long totalLen = source.getLong();
        int base = writer.beginLobHeader((short)headerLength, lobLocator, doScrolling); // save start of length field
        // One DDM is used when the length is known and at most 32753, which is 32757 minus the
        // 4-byte length field, or whenever extended lengths are on. A zero or negative length
        // without extended lengths takes the chained path.
        if ((totalLen > 0 && totalLen <= 32753) || owner.extendedLengths) {
            // a single DDM
            int len = (int)totalLen;
            if (len == -1) {
                owner.sqlErrors.handleException(new SQLException("Invalid lob length: -1"));
            }
            int base2 = writer.beginDdm((short) 5228);
            // On server version 7 and later, each LOB DDM starts with a flag byte: 0 when a value
            // is present, 255 when it is null.
            if (owner.serverVersion >= 7) {     // one extra flag byte for newer servers
                if (source != null && !source.isNull()) {
                    writer.writeByte(0);
                } else {
                    writer.writeByte(255);
                }
            }
            // A buffer that is already large enough is reused.
            if (buffer.length < len) {
                buffer = new char[len];
            }
            int charLen = source.readChars(0L, buffer, 0, len);
            // Reserves room for the worst case: 100 chars at 3 bytes per char needs 300 bytes.
            writer.ensureCapacity(charLen * (charEncoder.maxBytesPerChar()));
            // Encodes straight into the writer's buffer. Position and count are advanced by hand
            // because the writer's write methods are bypassed.
            int bytesDone = charEncoder.encode(buffer, 0, charLen, writer.buffer, writer.position);
            writer.position += bytesDone;
            writer.count += bytesDone;
            writer.endDdm(base2);
            // update the lengths
            if (owner.extendedLengths)  writer.updateExtendedLength(base);
            else                        writer.updateLength(base);
        } else {
            // initial chaining header:
            int temp = writer.position;
            // Marks the header's length field 0xFFFF to start a chain, then returns to the current
            // write position.
            writer.position = base;
            writer.putShort(0xFFFF);
            writer.position = temp;

            // initial DDM record:
            if (totalLen > 0) {
                // With a known length, the header carries a 4-byte length field holding totalLen +
                // 1.
                writer.writeShort(0x8008);
                writer.writeShort(5228);
                writer.writeInt((int)totalLen + 1);
            } else {
                // With no usable length, a shorter header with no length field is written.
                writer.writeShort(0x8004);
                writer.writeShort(5228);
            }
            if (owner.serverVersion >= 7) {     // one extra flag byte for newer servers
                if (source != null && !source.isNull()) {
                    writer.writeByte(0);
                } else {
                    writer.writeByte(255);
                }
            }
            // First record payload: 32757 bytes, minus 4 for the length field, minus 1 for the
            // flag. For example, a known length on a version 7 server gives 32752.
            int dataLength = 32757;
            if (totalLen > 0) dataLength -= 4;  // subtract 4 byte length field
            if (owner.serverVersion >= 7) dataLength--;  // and the flag byte
            writer.ensureCapacity(524287);
            LiteLob s = charEncoder.createLiteLob();
            // inputLength counts down the bytes still free in the current record.
            int offset, inputLength = dataLength;
            boolean isFirst = true;
            do {
                // Returns the number of encoded bytes placed in the writer's buffer. isFirst is
                // true only on the first call.
                offset = source.readEncoded(s, writer.buffer, writer.position, inputLength, isFirst); // actual bytes added
                isFirst = false;
                // -1 means the source is exhausted; the last record is then closed by the
                // updateLength after the loop.
                if (offset == -1) break;
                writer.position += offset;
                writer.count += offset;
                inputLength -= offset;
                // Once a record is full, it is sent and a new 0xFFFF length placeholder is
                // started. That placeholder is what updateLength patches if it turns out to be the
                // last one.
                if (inputLength == 0) {
                    writer.flush();                     // send this record
                    base = writer.position; // save start of next length field
                    writer.writeShort(0xFFFF);
                    // Continuation records carry 32765 payload bytes, with no total-length field
                    // and no flag byte.
                    inputLength = 32765;                  // for chained continuation
                }
            } while (true);
            // update the lengths
            writer.updateLength(base);
        }
    }

    /**
     *  Write large object data into a writer.
     *
     *  This is the LOB writer for binary data. Data that does not fit into
     *  a single DDM record is written as a chain of records.
     *
     *  @param writer stream to write to.
     *  @param source of LOB data.
     */
    final void writeByteLob(DrdaWriter writer, WritableValue source, short lobLocator, int doScrolling) throws SQLException, Db2Exception {
        int headerLength = 3;
        if (owner.extendedLengths) headerLength = 4;
        long totalLen = source.getLong();
        int numberOfBytes = 0;
        int base = writer.beginLobHeader((short)headerLength, lobLocator, doScrolling); // save start of length field
        // Same split as writeCharLob: one DDM when the length fits in 32753 or extended lengths
        // are on, otherwise a chain of records.
        if ((totalLen > 0 && totalLen <= 32753) || owner.extendedLengths) {
            // a single DDM
            int len = (int)totalLen;
            // A length of -1 is resolved by asking the source for its actual length.
            if (len == -1) {
                len = source.getLength(null); // Just get the length
            }
            int base2 = writer.beginDdm((short) 5228);
            if (owner.serverVersion >= 7) {     // one extra flag byte for newer servers
                if (source != null && !source.isNull()) {
                    writer.writeByte(0);
                } else {
                    writer.writeByte(255);
                }
            }
            // Binary data is copied as is, so len bytes of room is enough.
            writer.ensureCapacity(len);
            numberOfBytes += source.readBytes(0L, writer.buffer, writer.position, len);
            writer.position += numberOfBytes;
            writer.count += numberOfBytes;
            writer.endDdm(base2);
            // update the lengths
            if (owner.extendedLengths)  writer.updateExtendedLength(base);
            else                        writer.updateLength(base);
        } else {
            // initial chaining header:
            int temp = writer.position;
            writer.position = base;
            writer.putShort(0xFFFF);
            writer.position = temp;

            // initial DDM record:
            if (totalLen > 0) {
                writer.writeShort(0x8008);
                writer.writeShort(5228);
                writer.writeInt((int)totalLen + 1);
            } else {
                writer.writeShort(0x8004);
                writer.writeShort(5228);
            }
            if (owner.serverVersion >= 7) {     // one extra flag byte for newer servers
                if (source != null && !source.isNull()) {
                    writer.writeByte(0);
                } else {
                    writer.writeByte(255);
                }
            }
            int dataLength = 32757;
            if (totalLen > 0) dataLength -= 4;  // subtract 4 byte length field
            if (owner.serverVersion >= 7) dataLength--;  // and the flag byte
            writer.ensureCapacity(524287);
            long index = 0;
            do {
                // index is the read position in the source and advances only by the bytes actually
                // read.
                numberOfBytes = source.readBytes(index, writer.buffer, writer.position, dataLength);
                if (numberOfBytes > 0) {
                    writer.position += numberOfBytes;
                    writer.count += numberOfBytes;
                    index += numberOfBytes;
                }
                // A short read ends the chain. So does reaching totalLen, which also stops a full
                // final record from being followed by an empty one. When totalLen is not positive,
                // only a short read ends the loop.
                if (numberOfBytes < dataLength || totalLen == index) break;
                writer.flush();                     // send this record
                // Each new record gets a 0xFFFF length placeholder. Only the last one is patched
                // after the loop.
                base = writer.position; // save start of next length field
                writer.writeShort(0xFFFF);
                dataLength = 32765;           // size for chained continuation
            } while (true);
            // set the length now the real value is known
            writer.updateLength(base);
        }
    }


}
