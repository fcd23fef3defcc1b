package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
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
import com.dalretec.jdbc.db2base.DateTimeValue;
import com.dalretec.jdbc.db2base.Db2DoubleFormatter;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Represents VARCHAR.
 */
public class VarcharType extends AbstractVarBinaryType {
    private static String revision = "$Revision: #2 $";

    private char[] scratchChars;


    public VarcharType(DrdaConfig drdaConfig) {
        // The last argument is java.sql.Types.VARCHAR (12).
        super(drdaConfig,
                (short) 62, 448, "VARCHAR", 12);
        scratchChars = DrdaConstants.DEFAULT_CHAR_BUFFER;
        // Marks this type as character data, unlike the bit-data variant.
        characterData = true;
        fixedLength = false;

        if (config.hasLargeRowLimit()) {
            declaredMaxLength = 32740;
        } else if (config.hasMediumRowLimit()) {
            declaredMaxLength = 32704;
        } else {
            declaredMaxLength = 32672;
        }
        // As for bit data, 32767 is the ceiling of the two-byte length prefix, independent of
        // declaredMaxLength.
        maxByteLength = 32767;
        columnDecoder = config.charDecoder;
        columnEncoder = config.charEncoder;
        paramDecoder = config.paramCharDecoder;
        paramEncoder = config.paramCharEncoder;
    }

    //========================================================================//
    //                 GENERAL TYPE SPECIFIC STUFF                           //
    //========================================================================//

    /**
     * Resolve the data type for bit data or for the CCSIDs 1200 and 1386.
     */
    @Override
    public DrdaDataTypes resolveType(boolean flatten, int precision, int usascii_or_jisx) {
        // Flattening always yields type 40, whatever the CCSID. Only CCSIDs 1200 and 1386 map to
        // type 56; any other CCSID keeps this type.
        if(flatten) {
            return config.getType(40);
        }
        if(usascii_or_jisx == 1200 || usascii_or_jisx == 1386) {
            return config.getType(56);
        }
        return this;
    }

    //========================================================================//
    //                  ROW BUFFERING METHODS                                 //
    //========================================================================//

    /**
     * Instantiate and return a StringValue appropriate to represent the
     * descriptor as a Java object.
     */
    @Override
    public DB2DataValue createDataValue(DrdaColumnDescriptor t) {
        // Every VARCHAR value gets the general data value sized from the descriptor length.
        return new Db2DataImpl(((BaseDriverContext)config.driverContext).connection,t.length);
    }

    //========================================================================//
    //                   MISCELLANEOUS SEMI-SHARED METHODS                    //
    //========================================================================//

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
        // The char count comes from the wire length prefix; the charCount argument is not used.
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
            throws com.dalretec.db2util.Db2Exception, SQLException {
        return source.readString(source.readShort(), t.decoder);
    }


    /**
     * Write a string.
     *
     * @param pw Data stream.
     */
    @Override
    public final void writeString(DrdaRequest source, DrdaWriter pw, DrdaColumnDescriptor t,
                               String val) throws com.dalretec.db2util.Db2Exception, SQLException {
        // The byte length depends on the encoder output. The prefix is reserved as zero, then
        // patched once the length is known and under the limit.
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

  
    /**
     * Read bytes.
     *
     * @param source Data stream.         
     * @return number or bytes read.
     * @throws SQLException on error.
     */
    @Override
    public final int readBytes(DrdaReader source, DrdaColumnDescriptor t,
                               byte[] bytes,
                               int offset, int length)
            throws com.dalretec.db2util.Db2Exception, SQLException {
        // The length argument is ignored; the wire prefix decides how many bytes land in the
        // array.
        short len = source.readShort();
        source.readBytes(bytes, offset, len);
        return len;
    }

    /**
     * Write out a byte array, as a parameter.
     */
    @Override
    public final void writeBytes(DrdaRequest dest, DrdaWriter pw,
                                DrdaColumnDescriptor t, byte[] val,
                                int offset, int length)
            throws com.dalretec.db2util.Db2Exception, SQLException {
        // Rejected before the prefix is written, so nothing partial reaches the stream.
        if (length > maxByteLength) { 
            throw lengthExceeded();
        }
        pw.writeShort(length);
        pw.writeBytes(val,offset,length);
    }

    /**
     * Write a Date object. We need to parse the Date into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A Date value.
     */
    @Override
    public final void writeDate(DrdaRequest dest, DrdaWriter pw,
                          DrdaColumnDescriptor t, DateTimeValue val)
            throws SQLException, Db2Exception {
        // Only the first 10 characters of the value's text are sent. A shorter string makes
        // substring throw StringIndexOutOfBoundsException.
        writeString(dest, pw, t, ((val.toString()).substring(0,10)));
    }

    /**
     * Write a time object. We need to parse the time into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A time value.
     */
    @Override
    public final void writeTime(DrdaRequest dest, DrdaWriter pw,
                          DrdaColumnDescriptor t, DateTimeValue val)
            throws SQLException, Db2Exception {
        writeString(dest, pw, t, val.toTimeString());
    }

    /**
     * Write a Timestamp object. We need to parse the Timestamp into
     * the right parameter type.
     *
     * @param pw Data stream.
     * @param val A Timestamp value.
     */
    @Override
    public final void writeTimestamp(DrdaRequest dest, DrdaWriter pw,
                               DrdaColumnDescriptor t, DateTimeValue val)
            throws SQLException, Db2Exception {
        writeString(dest, pw, t, val.toString());
    }

    /**
     * Write a boolean value to a stream. We need to parse the boolean
     * into the right parameter type.
     * @param pw Data stream.
     * @param val A boolean value.
     */
    @Override
    public final void writeBoolean(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, boolean val)
            throws SQLException, com.dalretec.db2util.Db2Exception {
        // Columns shorter than 5 cannot hold "false", so "t" or "f" is sent instead.
        if(t.length < 5)  {
                writeString(dest, pw, t, (val) ? "t" : "f");
        } else {
                writeString(dest, pw, t, Boolean.toString(val));
        }
    }

    
    /**
     * Write a byte value to a stream. We need to parse the byte into
     * the right parameter type.
     * @param pw Data stream.
     * @param val A byte value.
     */
    @Override
    public final void writeByte(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, byte val)
            throws SQLException, Db2Exception {
        writeString(dest, pw, t, Byte.toString(val));
    }

    /**
     * Write a short value to a stream. We need to parse the short into
     * the right parameter type.
     * @param pw Data stream.
     * @param val A short value.
     */
    @Override
    public final void writeShort(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, short val)
            throws SQLException, Db2Exception {
        writeString(dest, pw, t, Short.toString(val));
    }

    /**
     * Write a int value to a stream. We need to parse the int into
     * the right parameter type.
     * @param pw Data stream.
     * @param val A int value.
     */
    @Override
    public final void writeInt(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, int val)
            throws SQLException, Db2Exception {
        writeString(dest, pw, t, Integer.toString(val));
    }

    /**
     * Write a long value to a stream. We need to parse the long into
     * the right parameter type.
     * @param pw Data stream.
     * @param val A long value.
     */
    @Override
    public final void writeLong(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t,long val)
            throws SQLException, Db2Exception {
        writeString(dest, pw, t, Long.toString(val));
    }

    /**
     * Write a float value to a stream. We need to parse the float into
     * the right parameter type.
     * @param pw Data stream.
     * @param val A float value.
     */
    @Override
    public final void writeFloat(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, float val)
            throws SQLException, Db2Exception {
        writeString(dest, pw, t, Float.toString(val));
    }

    /**
     * Write a double value to a stream. We need to parse the double into
     * the right parameter type.
     * @param pw Data stream.
     * @param val A double value.
     */
    @Override
    public final void writeDouble(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, double val)
            throws SQLException, Db2Exception {
        // The connection setting chooses between Java's own double text and the driver's
        // formatter.
        if(((BaseDriverContext)config.driverContext).connection.useJavaDoubleFormat()) {
            writeString(dest, pw, t, Double.toString(val));
        } else {
            // The formatter needs at least 32 chars. The shared default buffer is swapped for a
            // private one rather than modified.
            if (scratchChars.length < 32) {
                //grow the scratch buffer to at least 32 chars for the formatter.
                scratchChars = new char[32];
            }
            writeString(dest, pw, t, Db2DoubleFormatter.format(val, scratchChars));
        }
    }

    /**
     * Write a BigDecimal value to a stream. We need to parse the BigDecimal into
     * the right parameter type.
     * @param pw Data stream.
     * @param val A BigDecimal value.
     */
    @Override
    public final void writeDecimal(DrdaRequest dest, DrdaWriter pw, DrdaColumnDescriptor t, BigDecimal val)
            throws SQLException, Db2Exception {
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
    public final boolean writeDescriptor(DrdaRequest source, DrdaColumnDescriptor t, DB2DataValue val, byte[] buffer, int offset, boolean dummyUserBufferOffset)
            throws Db2Exception, SQLException {
        // Only a real, non-null value with dummyUserBufferOffset set can push the parameter to a
        // long type.
        if (dummyUserBufferOffset && val != null && !val.isNull() ) {
            boolean useStream = false;
            int maxUsableWidth = val.getLength();
            // An unknown length (-1) streams only when character-LOB streaming is on, the value
            // has a stream, and the source is not a response. Otherwise the length is measured
            // with the parameter encoder.
            if(maxUsableWidth == -1) {
                if(config.streamCharLobs && val.hasStream() && !(source instanceof DrdaResponse)) {
                    useStream = true;
                } else {
                    maxUsableWidth = val.matchesType(paramEncoder);
                }
            }
            // The replacement type (207) writes its own descriptor into the buffer. The true
            // result and hasLongData tell the caller the layout changed.
            if(useStream || maxUsableWidth > maxByteLength) {
                source.hasLongData = true;
                t.type = ((ConnectionContext)source).typeTable.getType(207);
                t.type.initDescriptor(t, t.type.declaredMaxLength, 0,0, maxUsableWidth);
                t.type.writeDescriptor(source, t, val, buffer,offset, dummyUserBufferOffset);
                return true;
            }
        }
        // Three bytes are written: the type code, plus 1 when nullable and nullability is not
        // ignored, then the declared length high byte first. For example, 32704 gives 0x7F then
        // 0xC0.
        buffer[offset] = (byte) (((DrdaDataTypes) t.type).typeCode +
                                 ((!ignoreNullable && t.nullable) ? 1 : 0));
        buffer[offset+1] = (byte) (t.type.declaredMaxLength >> 8 & 0xff);
        buffer[offset+2] = (byte) (t.type.declaredMaxLength & 0xff);
        return false;
    }
}
