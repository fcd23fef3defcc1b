/*
 * Turns Java values into character column data using the VARCHAR encoder and CCSIDs from the
 * configuration, padding each written value with encoded blanks up to column.length bytes. Most
 * typed writers build a string and call writeString. writeChars and writeBytes apply the same
 * pad-or-fail rule themselves. Padding is copied from a blank buffer built on first use. Readers
 * hand the column's length and charset to the DrdaReader. writeNullable either writes this type's
 * three-byte descriptor or retypes the column through the connection's type factory, and reports
 * which through its return value.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.CharEncoder;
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
import java.util.Arrays;

public class DrdaVarcharType extends DrdaDataType {

    private static String revision = "$Revision: #2 $";

    /**
     * Formatter work array for writeDouble. It begins as DrdaConstants.blanks and is replaced by a
     * new 32-char array when that is shorter than 32. The array is kept across calls on this
     * instance.
     */
    private char[] scratch = DrdaConstants.blanks;

    /**
     * The length limit is 32765 with large-row support and 254 without, and the default length is
     * set to that limit. CCSIDs and the encoder come from the configuration's VARCHAR settings.
     */
    public DrdaVarcharType(DrdaConfig pConfig)
    {
        super(pConfig, (short) 48, 452, "CHAR", java.sql.Types.CHAR);
        fixedLength = true;
        variableLength = false;
        if (config.supportsLargeRows()) {
            maxLength = 32765;
        } else {
            maxLength = 254;
        }
        length = maxLength;
        sbcsCcsid = config.varcharSbcs;
        mixedCcsid = config.varcharMixed;
        dbcsCcsid = config.varcharDbcs;
        encoder = config.varcharEncoder;
    }

    @Override
    protected void fillBlank() {
        try {
            CharEncoder enc = encoder;
            char[] blank = new char[maxLength];
            Arrays.fill(blank, ' ');
            buffer = enc.encode(blank, 0, maxLength);
        } catch (Exception e) {
            buffer = new byte[maxLength];
            Arrays.fill(buffer, (byte)' ');
        }
    }

    /**
     * Different type for different ccsid.
     */
    @Override
    public DrdaDataTypes typeForCcsid(boolean sbcs, int sbcsCcsid, int mixedCcsid)
    {
        // The sbcs flag gives type 38 whatever the CCSIDs. For mixed data, 1208 and 1386 give type
        // 60, 1200 gives type 54, and any other CCSID keeps this instance.
        if (sbcs) {
            return config.typeFor(38);
        }

        switch (mixedCcsid) {
            case (1208):
            case (1386):
                return config.typeFor(60);
            case (1200):
                return config.typeFor(54);
            default:
                return this;
        }
    }

    @Override
    public DB2DataValue createDataType(DrdaColumnDescriptor column)
    {
        // The value holder takes its size from the column's declared length.
        return new Db2DataImpl(((BaseDriverContext)config.baseContext).dbInfo, column.length);
    }

    /**
     * Read a character string.
     */
    @Override
    public final String readValue(DrdaReader pReader,
                                  DrdaColumnDescriptor column)
         throws Db2Exception, SQLException
    {
        // Length and charset are read from the column descriptor, not from this type.
        return (pReader.readString(column.length, column.charset));
    }

    /**
     * Write a character string.
     */
    @Override
    public final void writeString(
            DrdaRequest pRequest,
            DrdaWriter pWriter,
            DrdaColumnDescriptor column,
            String pValue) throws Db2Exception, SQLException
    {
        // encodeString's result is used as the encoded byte length. For a 10-byte column, a value
        // encoding to 6 bytes is followed by 4 blank bytes. A value encoding to 11 bytes gives -1
        // and a truncation error, after the encode call has already run.
        int count = pWriter.encodeString(pValue, encoder);
        count = column.length - count;
        if (count < 0) {
            throw truncationError();
        }
        if (count > 0) {
            if (buffer == null) {
                fillBlank();
            }
            pWriter.writeBytes(buffer, 0, count);
        }
    }

    /**
     * Read the column's bytes.
     */
    @Override
    public final int readBytes(
            DrdaReader pReader,
            DrdaColumnDescriptor column,
            byte[] pBuffer,
            int pStart,
            int maxLength
    ) throws Db2Exception, SQLException
    {
        // The reader is asked for column.length raw bytes; maxLength is not passed on.
        return (pReader.readBytes(pBuffer, pStart, column.length));
    }

    /**
     * Write a byte array as a character string.
     */
    @Override
    public final void writeBytes(
            DrdaRequest pRequest,
            DrdaWriter pWriter,
            DrdaColumnDescriptor column,
            byte[] pBuffer,
            int pStart,
            int pLength)
    throws Db2Exception, SQLException
    {
        // Raw bytes need no encoding, so an over-long array is rejected before anything is
        // written. Shorter input is padded; for example, 7 bytes into a 10-byte column get 3 blank
        // bytes.
        if (pLength > column.length) {
            throw truncationError();
        }
        pWriter.writeBytes(pBuffer, pStart, pLength);
        pLength = column.length - pLength;
        if (pLength > 0) {
            if (buffer == null) {
                fillBlank();
            }
            pWriter.writeBytes(buffer, 0, pLength);
        }
    }

    /**
     * Read char[].
     */
    @Override
    public final int readChars(DrdaReader pReader,
                               DrdaColumnDescriptor column,
                               char[] pBuffer,
                               int offset,
                               int length)
            throws Db2Exception, SQLException
    {
        // Chars are decoded with the column charset, and the count asked for is column.length, not
        // length.
        return (pReader.readChars(pBuffer, offset, column.length, column.charset));
    }

    /**
     * Write char[].
     */
    @Override
    public final void writeChars(DrdaRequest pRequest,
                                 DrdaWriter pWriter,
                                 DrdaColumnDescriptor column,
                                 char[] pBuffer,
                                 int pStart,
                                 int pLength)
            throws Db2Exception, SQLException
    {
        // This checks the char count, not the encoded byte count, against the column length.
        // Multi-byte encodings can still produce more bytes than the column holds, and that
        // case is detected after encoding.
        if (pLength > column.length) {
            throw truncationError();
        }
        // Example: in a 4-byte column, 3 chars that encode to 6 bytes pass the check above but
        // give count -2 here.
        int count = pWriter.encodeChars(pBuffer, pStart, pLength, encoder);
        count = column.length - count;
        if (count < 0) {
            throw truncationError();
        }
        if (count > 0) {
            if (buffer == null) {
                fillBlank();
            }
            pWriter.writeBytes(buffer, 0, count);
        }
    }


    /**
     * Write date as string.
     */
    @Override
    public final void writeObjectText(DrdaRequest pRequest,
                                      DrdaWriter pWriter,
                                      DrdaColumnDescriptor column,
                                      DateTimeValue pValue)
            throws SQLException, Db2Exception
    {
        // Keeps the first 10 characters of toString. A shorter text makes substring throw
        // StringIndexOutOfBoundsException.
        writeString(pRequest, pWriter, column, pValue.toString().substring(0, 10));
    }

    /**
     * Write date as string.
     */
    @Override
    public final void writeObjectLength(DrdaRequest pRequest,
                                        DrdaWriter pWriter,
                                        DrdaColumnDescriptor column,
                                        DateTimeValue pValue)
            throws SQLException, Db2Exception
    {
            // Writes the value's own date text instead of a cut of toString.
            writeString(pRequest, pWriter, column, pValue.toDateText());
    }

    /**
     * Write value as string.
     */
    @Override
    public final void writeObjectString(DrdaRequest pRequest,
                                        DrdaWriter pWriter,
                                        DrdaColumnDescriptor column,
                                        DateTimeValue pValue)
            throws SQLException, Db2Exception
    {
            writeString(pRequest, pWriter, column, pValue.toString());
    }

    /**
     * Write boolean as string.
     */
    @Override
    public final void writeBoolean(DrdaRequest pRequest,
                                   DrdaWriter pWriter,
                                   DrdaColumnDescriptor column,
                                   boolean pValue)
            throws SQLException, Db2Exception
    {
        String stringValue;
        // "false" is 5 characters long, so columns shorter than 5 get t or f. A length-4 column
        // holds t plus padding, while a length-5 column holds false exactly.
        if (column.length < 5) {
            stringValue = pValue ? "t" : "f";
        } else {
            stringValue = Boolean.toString(pValue);
        }

        writeString(pRequest, pWriter, column, stringValue);
    }

    /**
     * Write byte as string.
     */
    @Override
    public final void writeByte(DrdaRequest pRequest,
                                DrdaWriter pWriter,
                                DrdaColumnDescriptor column,
                                byte pValue)
            throws SQLException, Db2Exception
    {
        // A byte prints as at most 4 characters, so -128 fails in a 3-byte column.
        writeString(pRequest, pWriter, column, Byte.toString(pValue));
    }

    /**
     * Write short as string.
     */
    @Override
    public final void writeShort(DrdaRequest pRequest,
                                 DrdaWriter pWriter,
                                 DrdaColumnDescriptor column,
                                 short pValue)
            throws SQLException, Db2Exception
    {
        writeString(pRequest, pWriter, column, Short.toString(pValue));
    }

    /**
     * Write integer as string.
     */
    @Override
    public final void writeInt(DrdaRequest pRequest,
                               DrdaWriter pWriter,
                               DrdaColumnDescriptor column,
                               int pValue)
            throws SQLException, Db2Exception
    {
        // Integer.MIN_VALUE takes 11 characters, so narrower columns can raise a truncation error.
        writeString(pRequest, pWriter, column, Integer.toString(pValue));
    }

    /**
     * Write long as string.
     */
    @Override
    public final void writeLong(DrdaRequest pRequest,
                                DrdaWriter pWriter,
                                DrdaColumnDescriptor column,
                                long pValue)
            throws SQLException, Db2Exception
    {
        // Long.MIN_VALUE takes 20 characters.
        writeString(pRequest, pWriter, column, Long.toString(pValue));
    }

    /**
     * Write float as string.
     */
    @Override
    public final void writeFloat(DrdaRequest pRequest,
                                 DrdaWriter pWriter,
                                 DrdaColumnDescriptor column,
                                 float pValue)
            throws SQLException, Db2Exception
    {
        // Float.toString uses exponent form outside 10^-3 to 10^7; for example, 1.0E7 is sent as
        // that text.
        writeString(pRequest, pWriter, column, Float.toString(pValue));
    }

    /**
     * Write double as string.
     */
    @Override
    public final void writeDouble(DrdaRequest pRequest,
                                  DrdaWriter pWriter,
                                  DrdaColumnDescriptor column,
                                  double pValue)
            throws SQLException, Db2Exception
    {
        // The database info decides between Java's Double.toString and Db2DoubleFormatter writing
        // into scratch.
        if (((BaseDriverContext)config.baseContext).dbInfo.usesJavaDoubleString()) {
            writeString(pRequest, pWriter, column, Double.toString(pValue));
        } else {
            if (scratch.length < 32) {
                scratch = new char[32];
            }
            writeString(pRequest, pWriter, column,
                    Db2DoubleFormatter.format(pValue, scratch));
        }
    }

    /**
     * Write BigDecimal as string.
     */
    @Override
    public final void writeDecimal(DrdaRequest pRequest,
                                   DrdaWriter pWriter,
                                   DrdaColumnDescriptor column, BigDecimal pValue)
            throws SQLException, Db2Exception
    {
        // BigDecimal.toString may use exponent notation; for example, unscaled 1 with scale -3 is
        // sent as 1E+3.
        writeString(pRequest, pWriter, column, pValue.toString());
    }

    /**
     * Write the FDOCA descriptor data for nullable STRING types.
     */
    @Override
    public final boolean writeNullable(DrdaRequest pRequest,
                                       DrdaColumnDescriptor column,
                                       DB2DataValue dataValue,
                                       byte[] bytes,
                                       int offset, boolean pNullable)
            throws Db2Exception, SQLException
    {
        // Returns true once column.dataType has been replaced and the new type has written the
        // descriptor. Returns false when this method wrote it. With no null indicator, nullable
        // columns always move to type 51.
        boolean useLong = (pNullable && config.noNullIndicator);

        if (!useLong && pNullable && dataValue != null && !dataValue.isNull()) {
            int length = dataValue.getLength();
            // A stream of unknown length (-1) becomes type 203, but only with locator descriptors
            // enabled and outside a DrdaResponse. The column's length indicators are reset from
            // the new type's default length before it writes the descriptor.
            if (length == -1 && config.useLocatorDescriptor && dataValue.hasStream() && !(pRequest instanceof DrdaResponse)) {
                column.dataType = ((ConnectionContext)pRequest).typeFactory.typeFor(203);
                column.dataType.setLengthIndicators(column, column.dataType.length, 0, 0, length);
                column.dataType.writeNullable(pRequest, column, dataValue, bytes, offset, pNullable);
                return true;
            }
            // Length unknown: get it by converting the stream.
            if (length == -1) {
                length = dataValue.convertStream(encoder);
            }
            // A nullable column of length 20 keeps this type for a value of length 3. An empty
            // value or one of length 25 switches to type 51, and so does a null or absent value.
            // Non-nullable columns never switch.
            if (length < 1 || length > column.length) {
                useLong = true;
            }
        } else if (pNullable) {
            useLong = true;
        }

        if (useLong) {
            // The cast requires pRequest to be a ConnectionContext whenever the column is retyped.
            column.dataType = ((ConnectionContext)pRequest).typeFactory.typeFor(51);
            column.dataType.writeNullable(pRequest, column, dataValue, bytes, offset, pNullable);
            return true;
        }

        // The type code is bumped by 1 for nullable columns outside legacy mode. The length takes
        // the last two descriptor bytes, high byte first.
        bytes[offset] = (byte) (column.dataType.typeCode + (!legacyIndicator && column.nullable ? 1 : 0));
        // Example: column.length 254 (0x00FE) writes 0x00 and then 0xFE.
        bytes[offset + 1] = (byte) (column.length >> 8);
        bytes[offset + 2] = (byte) column.length;

        return false;
    }


}
