package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.BinaryValue;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.Db2DataImpl;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaResponse;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Represents VARCHAR FOR BIT DATA SQL type.
 */
public class VarcharBitDataType extends AbstractVarBinaryType {
    private static String revision = "$Revision: #1 $";

    private char[] scratchChars;
    private byte[] scratchBytes;

    public VarcharBitDataType(DrdaConfig drdaConfig) {
        // The last argument is java.sql.Types.VARBINARY (-3), the JDBC type this column reports.
        super(drdaConfig,
                (short) 40,
                448,
                "VARCHAR FOR BIT DATA",
                -3);
        scratchChars = DrdaConstants.DEFAULT_CHAR_BUFFER;
        fixedLength = false;
        // The large limit is checked first, so it wins when the config reports both large and
        // medium row limits.
        if (config.hasLargeRowLimit()) {
            declaredMaxLength = 32704;
        } else if (config.hasMediumRowLimit()) {
            declaredMaxLength = 32700;
        } else {
            declaredMaxLength = 32672;
        }
        // 32767 is the largest value the signed two-byte length prefix from writeShort can carry.
        // Every write path rejects encoded lengths above it before the prefix is final.
        maxByteLength = 32767;
        columnDecoder = config.bitDataDecoder;
        columnEncoder = config.bitDataEncoder;
        paramDecoder = config.bitDataDecoder;
        paramEncoder = config.bitDataEncoder;
        // With no bit-data encoder, string conversion is unavailable: writeString throws, and the
        // numeric writers fall back to encodeBinary.
        binaryOnly = columnEncoder == null;
        if (!binaryOnly)
            encodingMode = 1;
        // Eight bytes holds the widest fixed binary encoding used below (long and double).
        // hasNonZeroBytes grows this buffer when a value is longer.
        scratchBytes = new byte[8];
    }

    //========================================================================//
    //                 GENERAL TYPE SPECIFIC STUFF                            //
    //========================================================================//

    /**
     * Initialize the length fields of a descriptor for this type.
     */
    @Override
    public final void initDescriptor(DrdaColumnDescriptor t, int i,
                                                int j, int k, long u_) {
        t.length = i;
        t.maxLength = i;
        t.scale = 0;
        t.offset = 0;
        // byteLength is reserved at two bytes per declared unit; a length of 100 gives byteLength
        // 200.
        t.byteLength = (i << 1);
    }

    //========================================================================//
    //                  ROW BUFFERING METHODS                                 //
    //========================================================================//

    /**
     * Instantiate and return a value appropriate to represent the
     * descriptor as a Java object.
     */
    @Override
    public DB2DataValue createDataValue(DrdaColumnDescriptor t) {
        // Without an encoder the value is kept as raw binary; otherwise it uses the general data
        // value that supports string conversion.
        if (columnEncoder == null) {
            return new BinaryValue(((BaseDriverContext) config.driverContext).connection, t.length);
        } else {
            return new Db2DataImpl(((BaseDriverContext) config.driverContext).connection, t.length);
        }
    }

    //========================================================================//
    //                   MISCELLANEOUS SEMI-SHARED METHODS                    //
    //========================================================================//

    /**
     * Scan to see if there are non-zero bytes in the stream.
     *
     * @param source Data stream.
     * @return <code>true</code> if there is one or more non-zero byte, <code>false</code> otherwise.
     * @throws SQLException on error.
     */
    @Override
    public final boolean hasNonZeroBytes(DrdaReader source, DrdaColumnDescriptor t)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        // The value is prefixed by a two-byte length. The bytes after it are consumed on either
        // path, so the reader always ends at the next field.
        short length = source.readShort();
        byte[] src;
        int src_offset;

        // Fast path: when the whole value is already buffered, scan it in place and just skip past
        // it, avoiding a copy.
        if (source.available() >= length) {
            src = source.getBuffer();
            src_offset = source.getPosition();
            source.skip(length);
        } else {
            // The scratch buffer is only ever enlarged and is kept for later calls, so it is sized
            // to the longest value seen.
            if (scratchBytes.length < length) {
                //resize needed.
                scratchBytes = new byte[length];
            }
            src = scratchBytes;
            src_offset = 0;
            source.readBytes(src, 0, length);
        }
        // A zero-length value has no bytes to test and yields false.
        for (int i = 0; i < length; i++) {
            if(src[src_offset + i] != 0) return true;
        }
        return false;
    }

    /**
     * Read bytes from a stream.
     *
     * @param source Data stream.
     * @return number of byes read
     * @throws SQLException on error.
     */
    @Override
    public final int readBytes(DrdaReader source, DrdaColumnDescriptor t, byte [] dest, int offset, int length)
            throws com.dalretec.db2util.Db2Exception, SQLException {
        // The count comes from the wire prefix, not the length argument; dest must have room for
        // that many bytes from offset.
        short length1 = source.readShort();
        source.readBytes(dest, offset, length1);
        return length1;
    }

    /**
     * Write bytes to a stream.
     *
     * @param pw Data stream.
     */
    @Override
    public final void writeBytes(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, byte[] val,int offset, int lengthUnaligned)
            throws com.dalretec.db2util.Db2Exception, SQLException {
        // Checked before anything is written, so an oversized value leaves the stream untouched.
        if (lengthUnaligned > maxByteLength) {
            throw lengthExceeded();
        }
        pw.writeShort(lengthUnaligned);
        pw.writeBytes(val, offset, lengthUnaligned);
    }

    /**
     * Read array of chars.
     *
     * @param source Data stream.
     * @return number of chars read
     * @throws SQLException on error.
     */
    @Override
    public final int readChars(DrdaReader source, DrdaColumnDescriptor t,
           char[] chars, int offset, int charCount)
            throws com.dalretec.db2util.Db2Exception, SQLException {
        return source.readChars(chars,offset, source.readShort(), t.decoder);
    }

    /**
     * Write array of chars.
     *
     * @param pw Data stream.
     */
    @Override
    public final void writeChars(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t,
               char[] chars, int offset, int charCount)
            throws com.dalretec.db2util.Db2Exception, SQLException {
            // The encoded byte length is only known after encoding. A zero placeholder reserves
            // the prefix; the code then rewinds, patches in the real length and moves past the
            // data.
            int saved_offset = pw.position;
            pw.writeShort(0);
            int length = pw.writeChars(chars, offset, charCount, paramEncoder);
            if (length > maxByteLength) {
                throw lengthExceeded();
            }
            pw.position = saved_offset;
            pw.writeLength(length);
            pw.position += length;
    }

    /**
     * Read a String.
     *
     * @param source Data stream.
     * @return A String.
     * @throws SQLException on error.
     */
    @Override
    public final String readString(DrdaReader source, DrdaColumnDescriptor t)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        // Reading as text needs a decoder on the descriptor; bit data without one cannot become a
        // String.
        if (t.decoder == null) {
            throw conversionUnsupported();
        }
        return source.readString(source.readShort(), t.decoder);
    }

    /**
     * Write a string.
     *
     * @param pw Data stream.
     */
    @Override
    public final void writeString(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t,
                                  String val)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        // Without a parameter encoder, text cannot be turned into bit data.
        if (paramEncoder == null) {
            throw conversionUnsupported();
        }
        // Same reserve, encode and back-patch sequence as writeChars.
        int saved_offset = pw.position;
        pw.writeShort(0);
        int length = pw.writeString(val, paramEncoder);
        if (length > maxByteLength) {
            throw lengthExceeded();
        }
        pw.position = saved_offset;
        pw.writeLength(length);
        pw.position += length;
    }

    //========================================================================//
    //                 MISCELLANEOUS OVERRIDDEN METHODS                       //
    //========================================================================//

    /**
     * Write a boolean value to a stream. We need to parse the boolean
     * into the right parameter type.
     *
     * @param pw Data stream.
     * @param val A boolean value.
     */
    @Override
    public final void writeBoolean(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, boolean val)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        if (paramEncoder == null) {
            // Binary mode writes the value's raw encoding of the given width. Text mode below
            // sends its decimal string instead.
            int length = encodeBinary(val, scratchBytes, 0, 1);
            writeBytes(dest, pw, t, scratchBytes, 0, length);
        } else if(t.length < 5)  {
                writeString(dest, pw, t, (val) ? "t" : "f");
        } else {
                writeString(dest, pw, t, Boolean.toString(val));
        }
    }

    /**
     * Write a byte value to a stream. We need to parse the byte into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A byte value.
     */
    @Override
    public final void writeByte(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, byte val)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        if (paramEncoder == null) {
            int length = encodeBinary(val, scratchBytes, 0, 1);
            writeBytes(dest, pw, t, scratchBytes, 0, length);
        } else {
            writeString(dest, pw, t, Byte.toString(val));
        }
    }

    /**
     * Write a short value to a stream. We need to parse the short into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A short value.
     */
    @Override
    public final void writeShort(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, short val)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        if (paramEncoder == null) {
            int length = encodeBinary(val, scratchBytes, 0, 2);
            writeBytes(dest, pw, t, scratchBytes, 0, length);
        } else {
            writeString(dest, pw, t, Short.toString(val));
        }
    }

    /**
     * Write an int value to a stream. We need to parse the int into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A int value.
     */
    @Override
    public final void writeInt(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, int val)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        if (paramEncoder == null) {
            int length = encodeBinary(val, scratchBytes, 0, 4);
            writeBytes(dest, pw, t, scratchBytes, 0, length);
        } else {
            writeString(dest, pw, t, Integer.toString(val));
        }
    }

    /**
     * Write a long value to a stream. We need to parse the long into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A long value.
     */
    @Override
    public final void writeLong(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, long val)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        if (paramEncoder == null) {
            int length = encodeBinary(val, scratchBytes, 0, 8);
            writeBytes(dest, pw, t, scratchBytes, 0, length);
        } else {
            writeString(dest, pw, t, Long.toString(val));
        }
    }

    /**
     * Write a float value to a stream. We need to parse the float into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A float value.
     */
    @Override
    public final void writeFloat(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, float val)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        if (paramEncoder == null) {
            int length = encodeBinary(val, scratchBytes, 0, 4);
            writeBytes(dest, pw, t, scratchBytes, 0, length);
        } else {
            writeString(dest, pw, t, Float.toString(val));
        }
    }

    /**
     * Write a double value to a stream. We need to parse the double into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A double value.
     */
    @Override
    public final void writeDouble(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, double val)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        if (paramEncoder == null) {
            int length = encodeBinary(val, scratchBytes, 0, 8);
            writeBytes(dest, pw, t, scratchBytes, 0, length);
        } else if(((BaseDriverContext)config.driverContext).connection.useJavaDoubleFormat()) {
            writeString(dest, pw, t, Double.toString(val));
        } else {
            // The formatter writes into this array and needs at least 32 chars. The shared default
            // buffer is replaced, never modified.
            if (scratchChars.length < 32) {
                //grow the scratch buffer to at least 32 chars for the formatter.
                scratchChars = new char[32];
            }
            writeString(dest, pw, t, com.dalretec.jdbc.db2base.Db2DoubleFormatter.format(val, scratchChars));
        }
    }

    /**
     * Write a BigDecimal value to a stream. We need to parse the BigDecimal into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A BigDecimal value.
     */
    @Override
    public final void writeDecimal(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, BigDecimal val)
            throws SQLException, Db2Exception {
        // Decimals always go as text, so with no parameter encoder this throws
        // conversionUnsupported.
        writeString(dest, pw, t, val.toString());
    }

    /**
     * Writes the type code and declared length of the descriptor's type
     * into the buffer. A value that is too long, or a stream of unknown
     * length, switches the descriptor to a long data type, which then
     * writes the descriptor itself.
     *
     * @return <code>true</code> if the descriptor was switched to the long data type.
     * @throws com.dalretec.db2util.Db2Exception
     */
    @Override
    public boolean writeDescriptor(DrdaRequest source, DrdaColumnDescriptor t, DB2DataValue val, byte[] buffer, int offset, boolean dummyUserBufferOffset)
            throws Db2Exception, SQLException {
        // Promotion to a long type is only considered for a real, non-null value when
        // dummyUserBufferOffset is set.
        if (dummyUserBufferOffset && val != null && !val.isNull() ) {
            boolean useStream = false;
            int maxUsableWidth = val.getLength();
            // A length of -1 means the length is unknown. Streaming is used only if binary-LOB
            // streaming is on, the value has a stream, and the source is not a response. Otherwise
            // the length is measured with the parameter encoder.
            if(maxUsableWidth == -1) {
                if(config.streamBinaryLobs && val.hasStream() && !(source instanceof DrdaResponse)) {
                    useStream = true;
                } else {
                    maxUsableWidth = val.matchesType(paramEncoder);
                }
            }
            // The replacement type (201) fills the buffer itself. Returning true tells the caller
            // the descriptor now belongs to a different type, and hasLongData marks the request.
            if(useStream || maxUsableWidth > maxByteLength) {
                source.hasLongData = true;
                t.type = ((ConnectionContext)source).typeTable.getType(201);
                t.type.initDescriptor(t, t.type.declaredMaxLength, 0,0, maxUsableWidth);
                t.type.writeDescriptor(source, t, val, buffer,offset, dummyUserBufferOffset);
                return true;
            }
        }
        // Three bytes are written: the type code, plus 1 when nullable and nullability is not
        // ignored, then the declared length big-endian. For example, 32672 gives 0x7F then 0xA0.
        buffer[offset] = (byte) (((DrdaDataTypes) t.type).typeCode +
                                 ((!ignoreNullable && t.nullable) ? 1 : 0));
        buffer[offset+1] = (byte) (t.type.declaredMaxLength >> 8 & 0xff);
        buffer[offset+2] = (byte) (t.type.declaredMaxLength & 0xff);
        return false;
    }
}
