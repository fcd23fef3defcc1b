/*
 * Describes one bind parameter and carries its value in both directions. init or copyFrom set the
 * type, size and character settings. writeValue serializes the input value into a PacketWriter,
 * choosing among stringValue, lobLocator, stream and the data window by dataType. bindRows builds
 * one accessor per row read from a PacketReader. readOutput stores returned values, which the byte
 * and length getters hand back, raising the binder's 7049 error when the index or count does not
 * fit; flags, or flagOverride when set, decide isNullable.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketWriter;
import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.BaseLob;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.ParameterDescriptor;
import com.dalretec.oracleutil.Diagnostics;
import com.dalretec.oracleutil.NetException;
import com.dalretec.oracleutil.StringChars;

import java.sql.SQLException;
import java.util.Properties;

public class BindParameter implements ParameterDescriptor, BindInfo {

    private static String footprint = "$Revision: #11 $";

    /**
     * The input value as a window: writeValue sends dataLength bytes of data starting at
     * dataOffset when no string or locator applies, and a single zero byte when data is null.
     */
    public int dataLength;
    public int dataOffset;
    public byte[] data;
    public com.dalretec.oracleutil.ChunkBuffer stream;
    public BaseLob lobLocator;
    public int dataType;
    public int charsetForm;
    public int scale;
    public int maxSize;
    public com.dalretec.oracleutil.CharConverter charset;
    public String stringValue;
    public int precision;
    public ColumnDescriptor[] columns;
    public TypeDescriptor typeDescriptor;
    BaseAccessor[] rowAccessors;
    public long lengthValue;
    /**
     * isNullable tests bit 16 (0x10), so the default 0x20 reads as not nullable: 0x20 & 16 is 0.
     */
    public int flags = 0x20;
    public boolean valueNull;

    public int sqlType;

    public int getMaxSize() {
        return maxSize;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public com.dalretec.oracleutil.CharConverter getCharConverter(Properties settings) {
        return charset;
    }

    public int getSize() {
        return maxSize;
    }

    public int getCharsetForm() {
        return charsetForm;
    }

    public com.dalretec.oracleutil.CharConverter getCharset(Properties allprops) {
        return charset;
    }

    /**
     * Resets the value references and the flag override but leaves flags, the data window, stream
     * and valueNull as they were, so a reused parameter still carries those until they are set
     * again.
     */
    public void init(int dataType, int charsetForm, int maxSize, int lengthValue, int scale, int precision, TypeDescriptor typeDescriptor, com.dalretec.oracleutil.CharConverter charset) {

        this.dataType = dataType;
        this.charsetForm = charsetForm;
        this.maxSize = maxSize;
        this.lengthValue = lengthValue;
        this.scale = scale;
        this.precision = precision;
        this.typeDescriptor = typeDescriptor;
        this.charset = charset;
        this.lobLocator = null;
        this.stringValue = null;
        this.flagOverride = -1;
    }

    /**
     * -1 means no override; any other value replaces flags in isNullable until the next init.
     */
    private int flagOverride = -1;

    public boolean isNullable() {
        // For example flags 0x30 gives true, but after setFlagOverride(0) the answer is false.
        if (flagOverride == -1) {
            return (this.flags & 16) != 0;
        } else {
            return (flagOverride & 16) != 0;
        }
    }

    public void setFlagOverride(int flags) {
        flagOverride = flags;
    }

    /**
     * Copies the type settings, flags, override and value references; lobLocator and
     * typeDescriptor are shared by reference, and data, the data window, stream, rowAccessors and
     * output values are not copied.
     */
    public void copyFrom(BindParameter source) {
        dataType = source.dataType;
        charsetForm = source.charsetForm;
        maxSize = source.maxSize;
        lengthValue = source.lengthValue;
        scale = source.scale;
        precision = source.precision;
        charset = source.charset;
        flags = source.flags;
        flagOverride = source.flagOverride;
        lobLocator = source.lobLocator;
        stringValue = source.stringValue;
        typeDescriptor = source.typeDescriptor;
        valueNull = source.valueNull;
    }

    /**
     * 0 until bindRows runs; after bindRows with rowCount 0 it is 1, for the single null accessor.
     */
    public int getRowCount() {
        if (rowAccessors == null)
            return 0;
        return rowAccessors.length;
    }

    /**
     * Requires bindRows to have run, since rowAccessors is null before that.
     */
    public BaseAccessor getFirstAccessor() {
        return rowAccessors[0];
    }

    /**
     * Allocates only when the array is missing or too small, and the new array does not keep the
     * old bytes; data of 100 bytes is kept for a request of 50 and replaced for 150.
     */
    public void ensureBuffer(int size) {
        if (data == null || size > data.length) {
            data = new byte[size];
        }
    }

    /**
     * Each accessor is created by the connection with this parameter as its BindInfo, so it reads
     * with this object's size, scale and converter.
     */
    public void bindRows(int rowCount, PacketReader packetInput, OracleImplConnection connection) throws NetException, SQLException {

        // With no rows a single accessor set to null is stored, so getFirstAccessor still has
        // something to return.
        if (rowCount == 0) {
            rowAccessors = new BaseAccessor[1];
            BaseAccessor accessor = connection.createValue(dataType, this, 1);
            accessor.setNull();
            rowAccessors[0] = accessor;
            return;
        }

        rowAccessors = new BaseAccessor[rowCount];

        for (int row = 0; row < rowCount; row++) {
            BaseAccessor accessor = connection.createValue(dataType, this, 1);

            // Accessors reporting type code 172 are cast to OpaqueValue and receive typeDescriptor
            // before any bytes are read.
            if (accessor.getTypeCode() == 172)
                ((OpaqueValue) accessor).setTypeDescriptor(typeDescriptor);

            // Every accessor created here is assumed to be a ValueAccessor; anything else fails
            // the cast.
            ValueAccessor lobAccessor = (ValueAccessor) accessor;
            // The callback is set before readValue so the read already uses it.
            lobAccessor.setCallback(ProtocolStep.DOUBLE_STEP);
            lobAccessor.readValue(packetInput);
            rowAccessors[row] = accessor;
        }
    }

    /**
     * Any exception raised while writing, including from reading a locator's contents, becomes
     * NetException 1030; an unexpected dataType writes nothing and is only reported.
     */
    public void writeValue(PacketWriter packetOutput) throws NetException {

        String string;

        try {
            switch (dataType) {

            case 1:
            case 8:

                // Precedence for types 1 and 8 is stringValue, then lobLocator, then the data
                // window; a string is encoded with charset as it is written.
                if (stringValue != null) {
                    string = stringValue;
                    packetOutput.writeChars(StringChars.getChars(string), StringChars.getOffset(string),
                            string.length(), charset);
                } else if (lobLocator != null) {
                    // A locator whose descriptor has type code 10 is read as a String and encoded
                    // with charset; any other locator supplies its char bytes through its own
                    // connection and settings, and those bytes are written unchanged.
                    if (lobLocator.getDescriptor().getTypeCode() == 10) {
                        string = lobLocator.getString();
                        packetOutput.writeChars(StringChars.getChars(string),
                                StringChars.getOffset(string), string.length(), charset);
                    } else {
                        BaseConnection connection = lobLocator.getConnection();
                        byte[] chars = lobLocator.getCharBytes(-1, connection, connection.getSettings());
                        packetOutput.writeBytes(chars, 0, chars.length);
                    }
                } else if (data == null) {
                    packetOutput.writeByte((byte) 0);
                } else {
                    packetOutput.writeBytes(data, dataOffset, dataLength);
                }
                break;

            // Types 23 and 24 ignore stringValue and send a locator's whole byte contents, read
            // with -1 as the length argument, or else the data window.
            case 23:
            case 24:

                if (lobLocator != null) {
                    BaseConnection connection = lobLocator.getConnection();
                    byte[] bytes = lobLocator.getBytes(-1, connection,
                            connection.getSettings());
                    packetOutput.writeBytes(bytes, 0, bytes.length);
                } else if (data == null) {
                    packetOutput.writeByte((byte) 0);
                } else {
                    packetOutput.writeBytes(data, dataOffset, dataLength);
                }
                break;

            // Only types 112 and 113 write lengthValue; the other cases below start directly with
            // the data.
            case 112:
            case 113:
                packetOutput.writeLong(lengthValue);
                // fall through: the data follows the length

            case 6:
            case 12:
            case 96:
            case 100:
            case 101:
            case 102:
            case 180:
            case 181:
            case 231:

                if (data == null) {
                    packetOutput.writeByte((byte) 0);
                } else {
                    packetOutput.writeBytes(data, dataOffset, dataLength);
                }
                break;

            // Layout for type 109: four zero bytes, then dataLength as an int when a stream exists
            // or a single zero byte otherwise, then two bytes of 1, then the stream's bytes.
            case 109:
                packetOutput.writeZeros(4);
                if (stream != null) {
                    packetOutput.writeInt(dataLength);
                } else {
                    packetOutput.writeByte((byte) 0);
                }
                packetOutput.writeByte((byte) 1);
                packetOutput.writeByte((byte) 1);

                if (stream != null) {
                    byte[] bytes = stream.getBytes();
                    packetOutput.writeBytes(bytes, 0, bytes.length);
                }

                break;

            default:
                Diagnostics.report("Unexpected data type", false);
                break;
            }
        } catch (Exception e) {
            throw new NetException(1030);
        }
    }
    // The buffer window of the value, and the output values read back for this parameter after
    // an execute (readOutput).
    public int bufferSize;
    public int bufferOffset;
    /**
     * valueBytes[i] is null for a null output value; valueCount is numValues from the last
     * readOutput call.
     */
    private byte[][] valueBytes;
    private int[] valueLengths;
    private int valueCount = 0;

    /**
     * Meant for single values: when the last readOutput stored more than one value, the binder's
     * 7049 error is thrown instead of returning the first.
     */
    public byte[] getFirstBytes(Binder binder) throws SQLException {
        if (valueCount > 1) {
            throw binder.createException(7049);
        }
        return valueBytes[0];
    }

    public int getFirstLength(Binder binder) throws SQLException {
        if (valueCount > 1) {
            throw binder.createException(7049);
        }
        return valueLengths[0];
    }

    /**
     * The index is checked only against valueCount; getLengthAt applies the same check.
     */
    public byte[] getBytesAt(int index, Binder binder) throws SQLException {
        if (index >= valueCount) {
            throw binder.createException(7049);
        }
        return valueBytes[index];
    }

    public int getLengthAt(int index, Binder binder) throws SQLException {
        if (index >= valueCount) {
            throw binder.createException(7049);
        }
        return valueLengths[index];
    }

    public byte[][] getAllBytes() {
        return valueBytes;
    }

    /**
     * A single null value counts as 0, but with more values nulls still count: one null gives 0,
     * two nulls give 2.
     */
    public int getValueCount() {
        if (valueCount == 1) {
            return (valueBytes[0] == null) ? 0 : 1;
        }
        return valueCount;
    }

    /**
     * Reads numValues output values of this parameter; each value is followed by its status, and
     * a non-zero status stores the value as null. Each call replaces the values of the previous
     * execution.
     */
    public void readOutput(int numValues, PacketReader reader) throws NetException, SQLException {
        valueBytes = new byte[numValues][];
        // Null entries keep length 0, since the lengths array is new on each call and never set
        // for them.
        valueLengths = new int[numValues];
        valueCount = numValues;

        switch (dataType) {
        case 1:
        case 2:
        case 6:
        case 8:
        case 11:
        case 12:
        case 23:
        case 24:
        case 96:
        case 100:
        case 101:
        case 102:
        case 104:
        case 180:
        case 181:
        case 208:
        case 231:
            // Each value is a chunk read with 4000 as the limit argument, followed by a short
            // status; status 0 keeps the bytes, anything else stores null.
            for (int i = 0; i < numValues; i++) {
                byte[] rawBytes = reader.readBytesChunk(4000);
                if (reader.readShort() == 0) {
                    valueBytes[i] = rawBytes;
                    valueLengths[i] = rawBytes.length;
                } else {
                    valueBytes[i] = null;
                }
            }
            break;
        case 109:
            // For type 109 a compact count is read and 4 plus that many bytes skipped, then the
            // real length and a length-prefixed block; the trailing status short is read but
            // ignored, so only a zero length produces null.
            for (int i = 0; i < numValues; i++) {
                int byteCount = reader.readCompactInt();
                reader.skipBytes(4 + byteCount);
                int realValueLength = (int) reader.readCompactLong();
                reader.skipLengthPrefixed();
                if (realValueLength == 0) {
                    valueBytes[i] = null;
                } else {
                    // The value is stored after a leading zero byte.
                    valueBytes[i] = new byte[realValueLength + 1];
                    valueBytes[i][0] = 0;
                    // Example: a real length of 10 gives an 11-byte array with byte 0 zero, and
                    // the length is 1 plus the bytes actually read, 11 when all ten arrive.
                    valueLengths[i] = 1 + reader.readLengthPrefixedRange(valueBytes[i], 1, realValueLength);
                }
                reader.readShort();
            }
            break;
        case 112:
        case 113:
        case 114:
            for (int i = 0; i < numValues; i++) {
                byte[] rawBytes = null;
                // A non-zero compact int means bytes follow, read with lengthValue as the limit;
                // with no bytes and status 0 the value is still null with length 0.
                if (reader.readCompactInt() != 0) {
                    rawBytes = reader.readBytesChunk((int) lengthValue);
                }
                if (reader.readShort() == 0) {
                    valueBytes[i] = rawBytes;
                    valueLengths[i] = (rawBytes == null) ? 0 : rawBytes.length;
                } else {
                    valueBytes[i] = null;
                }
            }
            break;
        default:
            Diagnostics.report("Unexpected output parameter type", false);
        }
    }
}
