package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.CharConverter;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.WritableValue;
import com.dalretec.jdbc.db2.drda.DrdaInputReader;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.CodepageConverter;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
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
	protected DrdaContext owner;

	public int precision;

	public int maxLength;

	public int scale;

	public String formatName;

	public CcsidConverter byteEncoder;

	public String stringFormat;

	public CcsidConverter charEncoder;

	public boolean isResolved;

	/**
	 * Scratch buffer for writeCharLob, shared by every call on this instance. It is grown when a
	 * value needs more room and never shrunk.
	 */
	protected char[] buffer = CodepageConverter.defaultChars;

	/**
	 * Encoders and format names start out null and unresolved; subclasses that need them assign
	 * them after calling this.
	 */
	public DrdaDataTypes(DrdaContext source, short t, int l, String n, int drdaType) {
		owner = source;
		sqlType = t;
		length = l;
		typeName = n;
		typeCode = drdaType;
		typeDescription = CodepageConverter.describeType(drdaType);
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
	public void setDefaults(DrdaRequestState c, int theLength, int theScale, int theType, long maxBlobLength) {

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
    public abstract DB2DataValue createValue(DrdaRequestState c);

    /**
     * Read a value.
     */
    public void readValue(DrdaOverflowReader ctx, DrdaPacketReader reader, DrdaRequestState c, WritableValue target) throws SQLException, DRDAProtocolException {
        // Every read and write hook defaults to an internal error (6008), so a subclass overrides
        // only the conversions it supports.
        throw newInternalError();
	}

    /**
     * Write a value.
     */
    public void writeValue(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, WritableValue value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Write a value.
     */
    public void writeValue(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, WritableValue value, short lobLocator, int doScrolling) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Read an object.
     */
    public Object readObject(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Write an object.
     */
    public void writeObject(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, Object value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Write a stream.
     */
    public void writeStream(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, InputStream stream) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Write a byte source.
     */
    public void writeByteSource(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, DrdaLengthedStream source) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Write a byte source in chunks.
     */
    public void writeByteSourceChunk(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, DrdaLengthedStream source) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Read a string.
     */
    public String readString(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Write a string.
     */
    public void writeString(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, String string) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Read chars.
     *
     * @return number of chars read
     */
    public int readChars(DrdaPacketReader reader, DrdaRequestState c, char[] target, int offset, int length) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Write chars.
     */
    public void writeChars(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState d, char[] target, int offset, int len) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Read bytes.
     *
     * @return number of bytes read
     */
    public int readBytes(DrdaPacketReader reader, DrdaRequestState c, byte[] buffer, int offset, int len) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Write bytes.
     */
    public void writeBytes(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState d, byte[] buffer, int offset, int len) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Reads a date value.
     */
    public DateTimeValue readDate(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes a date value.
     */
    public void writeDate(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, DateTimeValue value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Reads a timestamp value.
     */
    public DateTimeValue readTimestamp(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes a timestamp value.
     */
    public void writeTimestamp(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, DateTimeValue value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Reads a time value.
     */
    public DateTimeValue readTime(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes a time value.
     */
    public void writeTime(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, DateTimeValue value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Reads in a BigDecimal value.
     */
    public BigDecimal readBigDecimal(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes a BigDecimal value.
     */
    public void writeBigDecimal(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, BigDecimal value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Reads a double value.
     */
    public double readDouble(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes a double value.
     */
    public void writeDouble(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, double value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Reads a float value.
     */
    public float readFloat(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes a float value.
     */
    public void writeFloat(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, float value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Reads a long value.
     */
    public long readLong(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes a long value.
     */
     public void writeLong(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, long value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
     }

    /**
     * Reads an int value.
     */
    public int readInt(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes an int value.
     */
     public void writeInt(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, int value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
     }

    /**
     * Reads a short value.
     */
    public short readShort(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes a short value.
     */
     public void writeShort(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, short value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
     }

    /**
     * Reads a byte value.
     */
    public byte readByte(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        // Unlike the other hooks, reading a byte reports error 6024 rather than an internal error.
        throw newUnsupportedError();
    }

    /**
     * Writes a byte value.
     */
     public void writeByte(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, byte value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
     }

    /**
     * Reads a boolean value.
     *
     * @return a boolean value.
     */
    public boolean readBoolean(DrdaPacketReader reader, DrdaRequestState c) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes a boolean value.
     */
     public void writeBooleanValue(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, boolean value) throws SQLException, DRDAProtocolException {
        throw newInternalError();
     }

    /**
     * Writes bytes as a chunk.
     */
    public void writeBytesChunk(DrdaOverflowReader ctx, DrdaOutputStream writer, DrdaRequestState c, byte[] buffer, int offset, int len) throws SQLException, DRDAProtocolException {
        throw newInternalError();
    }

    /**
     * Writes the byte 0xFF through the connection's writer.
     *
     * @param ctx the connection context
     * @param c the column we are decoding
     */
    public void clearOwnerBuffer(DrdaOverflowReader ctx, DrdaRequestState c) throws DRDAProtocolException {
        // ctx must be a DrdaInputReader, or this cast throws ClassCastException.
        DrdaInputReader sc = (DrdaInputReader)ctx;
        sc.output.writeByte(0xFF);
    }

    /** Receive an indicator.
     *
     * Reads a two byte length and resets the descriptor's defaults for it.
     *
     * @param ctx the connection context
     * @param c the column we are decoding
     */
    public void readIndicator(DrdaOverflowReader ctx, DrdaRequestState c, byte[] buffer, int offset) throws DRDAProtocolException, SQLException {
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
    public abstract boolean writeDescriptor(DrdaOverflowReader ctx, DrdaRequestState c, DB2DataValue v, byte[] bytes, int offset, boolean sendData) throws DRDAProtocolException, SQLException;

    /**
     * Returned, not thrown, so callers write "throw newInternalError()".
     */
    public SQLException newInternalError() {
        return owner.errorFactory.createException(6008);
    }

    public SQLException newUnsupportedError() {
        return owner.errorFactory.createException(6024);
    }

    /**
     * SQLCODE -302 is passed both as the code and as the last argument.
     */
    protected SQLException newLengthError() {
        return owner.errorFactory.createError(-302, (String[])null, "22001", -302); // string data right truncation
    }

    /** A value longer than the type holds (SQLSTATE 22001). */
    protected SQLException overflowError() {
        return newLengthError();
    }

    public static SQLException unsupportedConversionError(String srcTypeName, String destTypeName) {
        return new SQLException("Internal Error: unsupported conversion between " + srcTypeName + " and " + destTypeName + ".", "HY000");
    }

    /**
     * Any non-zero byte counts as true.
     */
    public static boolean hasNonZeroValue(DrdaPacketReader reader) throws SQLException, DRDAProtocolException {
        return reader.readUnsignedByte() != 0;
    }

    /**
     * Writes 0xFF or 0x00 and returns the value unchanged, so a call can sit inside an expression.
     */
    public static boolean writeBoolean(DrdaOutputStream writer, boolean value) throws DRDAProtocolException {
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

    public int getTypeCode(DrdaRequestState lookup) {
        return typeCode;
    }

    public String getTypeDescription(DrdaRequestState lookup) {
        return typeDescription;
    }

    // The given value is returned unchanged.
    public int getPrecision(DrdaRequestState lookup, int value) {
        return value;
    }

    // The given value is returned unchanged.
    public int getScale(DrdaRequestState lookup, int value) {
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
    final void writeCharLob(DrdaOutputStream writer, final WritableValue source, short lobLocator, int doScrolling) throws SQLException, DRDAProtocolException {
        // Length header of 3 bytes, or 4 when extended lengths are on. The header is passed to
        // beginPacket, and its length field is patched at the end.
        int headerLength = 3;
        if (owner.useExtendedLength) headerLength = 4;
        long totalLen = source.getLong();
        int base = writer.beginPacket((short)headerLength, lobLocator, doScrolling); // save start of length field
        // One DDM is used when the length is known and at most 32753, which is 32757 minus the
        // 4-byte length field, or whenever extended lengths are on. A zero or negative length
        // without extended lengths takes the chained path.
        if ((totalLen > 0 && totalLen <= 32753) || owner.useExtendedLength) {
            // a single DDM
            int len = (int)totalLen;
            if (len == -1) {
                throw owner.errorFactory.createError(new SQLException("Invalid lob length: -1"));
            }
            int base2 = writer.beginLengthField((short) 5228);
            // On server version 7 and later, each LOB DDM starts with a flag byte: 0 when a value
            // is present, 255 when it is null.
            if (owner.protocolVersion >= 7) {     // one extra flag byte for newer servers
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
            writer.ensureCapacity(charLen * (charEncoder.bytesPerChar()));
            // Encodes straight into the writer's buffer. Position and count are advanced by hand
            // because the writer's write methods are bypassed.
            int bytesDone = charEncoder.encode(buffer, 0, charLen, writer.buffer, writer.position);
            writer.position += bytesDone;
            writer.length += bytesDone;
            writer.finishLengthField(base2);
            // update the lengths
            if (owner.useExtendedLength)  writer.writeLengthPrefix(base);
            else                        writer.writeLengthPrefix(base);
        } else {
            // initial chaining header:
            int temp = writer.position;
            // Marks the header's length field 0xFFFF to start a chain, then returns to the current
            // write position.
            writer.position = base;
            writer.writeRawShort(0xFFFF);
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
            if (owner.protocolVersion >= 7) {     // one extra flag byte for newer servers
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
            if (owner.protocolVersion >= 7) dataLength--;  // and the flag byte
            writer.ensureCapacity(524287);
            CharConverter s = charEncoder.acquireCharConverter();
            // inputLength counts down the bytes still free in the current record.
            int offset, inputLength = dataLength;
            boolean isFirst = true;
            do {
                // Returns the number of encoded bytes placed in the writer's buffer. isFirst is
                // true only on the first call.
                offset = source.readFromStream(s, writer.buffer, writer.position, inputLength, isFirst); // actual bytes added
                isFirst = false;
                // -1 means the source is exhausted; the last record is then closed by the
                // writeLengthPrefix after the loop.
                if (offset == -1) break;
                writer.position += offset;
                writer.length += offset;
                inputLength -= offset;
                // Once a record is full, it is sent and a new 0xFFFF length placeholder is
                // started. That placeholder is what writeLengthPrefix patches if it turns out to be the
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
            writer.writeLengthPrefix(base);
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
    final void writeByteLob(DrdaOutputStream writer, WritableValue source, short lobLocator, int doScrolling) throws SQLException, DRDAProtocolException {
        int headerLength = 3;
        if (owner.useExtendedLength) headerLength = 4;
        long totalLen = source.getLong();
        int numberOfBytes = 0;
        int base = writer.beginPacket((short)headerLength, lobLocator, doScrolling); // save start of length field
        // Same split as writeCharLob: one DDM when the length fits in 32753 or extended lengths
        // are on, otherwise a chain of records.
        if ((totalLen > 0 && totalLen <= 32753) || owner.useExtendedLength) {
            // a single DDM
            int len = (int)totalLen;
            // A length of -1 is resolved by asking the source for its actual length.
            if (len == -1) {
                len = source.getLength(); // Just get the length
            }
            int base2 = writer.beginLengthField((short) 5228);
            if (owner.protocolVersion >= 7) {     // one extra flag byte for newer servers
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
            writer.length += numberOfBytes;
            writer.finishLengthField(base2);
            // update the lengths
            if (owner.useExtendedLength)  writer.writeLengthPrefix(base);
            else                        writer.writeLengthPrefix(base);
        } else {
            // initial chaining header:
            int temp = writer.position;
            writer.position = base;
            writer.writeRawShort(0xFFFF);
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
            if (owner.protocolVersion >= 7) {     // one extra flag byte for newer servers
                if (source != null && !source.isNull()) {
                    writer.writeByte(0);
                } else {
                    writer.writeByte(255);
                }
            }
            int dataLength = 32757;
            if (totalLen > 0) dataLength -= 4;  // subtract 4 byte length field
            if (owner.protocolVersion >= 7) dataLength--;  // and the flag byte
            writer.ensureCapacity(524287);
            long index = 0;
            do {
                // index is the read position in the source and advances only by the bytes actually
                // read.
                numberOfBytes = source.readBytes(index, writer.buffer, writer.position, dataLength);
                if (numberOfBytes > 0) {
                    writer.position += numberOfBytes;
                    writer.length += numberOfBytes;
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
            writer.writeLengthPrefix(base);
        }
    }


}
