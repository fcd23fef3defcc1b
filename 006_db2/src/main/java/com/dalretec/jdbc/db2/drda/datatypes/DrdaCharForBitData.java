/*
 * Handles fixed-width binary columns whose width is the column's typeOrLength, with 254 as the
 * type's default. Each successful write fills exactly that width: the payload is written and the
 * rest is padded from buffer2, a run of encoded spaces built on first use by allocateBuffer. When
 * a character encoder is present, numbers, booleans and decimals are written as text through
 * writeString. Without one, they are written as raw bytes through the shared scratch array and
 * writeBytes. writeDescriptor checks whether a forced value fits the fixed width and otherwise
 * hands the descriptor to a substitute type taken from the connection's config.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.CharEncoder;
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
import com.dalretec.jdbc.db2base.Db2DoubleFormatter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

/**
 * CHAR FOR BIT DATA pseudo datatype implementation for DRDA protocol
 */
public class DrdaCharForBitData extends DrdaDataType
{
  private static String revision = "$Revision: #1 $";

    public DrdaCharForBitData(DrdaConfig config)
    {
        super(config, (short) 38, 452, "CHAR FOR BIT DATA", Types.BINARY);

        pristine = false;
        maxLength = 254;
        defaultLength = maxLength;
        bitEncoder = owner.bitEncoder;
        textEncoder = owner.charEncoder;
        bitEncoderBackup = owner.bitEncoder;
        charEncoder = owner.charEncoder;
        // transport becomes 1 only when the owner supplies a text encoder.
        noTextEncoder = textEncoder == null;
        if (!noTextEncoder) this.transport = 1;
        // Eight bytes fit the widest binary form written below, a long or a double.
        scratchBytes = new byte[8];
    }

    @Override
    protected void allocateBuffer()
    {
        try
        {
            // The padding is maxLength spaces in the column's character encoding, falling back to
            // the owner's default encoder.
            CharEncoder encoder = charEncoder != null ? charEncoder : owner.defaultEncoder;
            final char[] fill = new char[maxLength];
            Arrays.fill(fill, ' ');
            buffer2 = encoder.encode(fill, 0, maxLength);
        }
        catch (Exception ex)
        {
            // If encoding fails for any reason, plain 0x20 bytes of the same count are used
            // instead.
            buffer2 = new byte[maxLength];
            Arrays.fill(buffer2, (byte) ' ');
        }
    }

    @Override
    public final void setDefaults(DrdaColumnDescriptor col, int typeOrLen, int precision, int scale, long length)
    {
        // typeOrLen is the width itself; the byte length is doubled, so a width of 10 gives
        // maxByteLength 20.
        col.typeOrLength = typeOrLen;
        col.maxLength = typeOrLen;
        col.scale = 0;
        col.precisionValue = 0;
        col.maxByteLength = typeOrLen << 1;
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor col)
    {
        // Without a text encoder, values are held as binary; with one, they are held as general
        // data values.
        if (textEncoder == null) return new BinaryValue(((BaseDriverContext)owner.driverContext).connection, col.typeOrLength);
        else return new Db2DataImpl(((BaseDriverContext)owner.driverContext).connection, col.typeOrLength);
    }

    @Override
    public final int readBytes(DrdaReader reader, DrdaColumnDescriptor column, byte[] data, int offset, int length)
                                                                           throws Db2Exception, java.sql.SQLException
    {
        // Always reads the column's full width, whatever the length argument says.
        return reader.readBytes(data, offset, column.typeOrLength);
    }

    @Override
    public final void writeBytes(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column,
                                 byte[] data, int offset, int length) throws Db2Exception, SQLException
    {
        // Longer input is rejected before anything is written. Shorter input is padded: a width of
        // 10 with 4 bytes leaves 6 pad bytes.
        if (length > column.typeOrLength) throw newLengthError();
        writer.writeBytes(data, offset, length);

        length = column.typeOrLength - length;
        if (length > 0)
        {
            // buffer2 is built only when padding is first needed.
            if (buffer2 == null) allocateBuffer();
            writer.writeBytes(buffer2, 0, length);
        }
    }

    @Override
    public final int readChars(DrdaReader reader, DrdaColumnDescriptor column, char[] data, int offset, int length)
                                   throws Db2Exception, java.sql.SQLException
    {
        return reader.readChars(data, offset, column.typeOrLength, column.columnEncoder);
    }

    @Override
    public final void writeChars(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column,
                                                char[] data, int offset, int length) throws Db2Exception, SQLException
    {
        // The writer returns the encoded byte count, which can differ from the char count. That
        // count, subtracted from the width, decides between error and padding.
        length = writer.writeChars(data, offset, length, charEncoder);
        length = column.typeOrLength - length;
        if (length < 0) throw newLengthError();
        else
        if (length > 0)
        {
            if (buffer2 == null) allocateBuffer();
            writer.writeBytes(buffer2, 0, length);
        }
    }

    @Override
    public final String readString(DrdaReader reader, DrdaColumnDescriptor column)
                                                    throws SQLException, Db2Exception
    {
        // Text reads need a column encoder; without one, the type reports itself unsupported.
        if (column.columnEncoder == null) throw column.dataType.newUnsupportedError();
        else return reader.readString(column.typeOrLength, column.columnEncoder);
    }

    @Override
    public final void writeString(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column,
                                  String str) throws SQLException, Db2Exception
    {
        // Text writes need charEncoder, so every text path below fails this way when none is set.
        if (charEncoder == null) throw column.dataType.newUnsupportedError();

        int length = writer.writeString(str, charEncoder);
        length = column.typeOrLength - length;
        if (length < 0) throw newLengthError();
        else
        if (length > 0)
        {
            if (buffer2 == null) allocateBuffer();
            writer.writeBytes(buffer2, 0, length);
        }
    }

    @Override
    public final void writeBooleanValue(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column, boolean b)
                                                                  throws SQLException, Db2Exception
    {
        // Without an encoder, a single byte 1 or 0 is written and then padded. With one, columns
        // narrower than 5 get "t" or "f", since "false" needs five characters.
        if (charEncoder == null)
        {
            scratchBytes[0] = (byte) (b ? 1 : 0);
            writeBytes(stmt, writer, column, scratchBytes, 0, 1);
        }
        else
            if (column.typeOrLength < 5) writeString(stmt, writer, column, b ? "t" : "f");
            else writeString(stmt, writer, column, Boolean.toString(b));
    }

    @Override
    public final void writeByte(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column, byte b)
                                                                  throws SQLException, Db2Exception
    {
        if (charEncoder == null)
        {
            scratchBytes[0] = b;
            writeBytes(stmt, writer, column, scratchBytes, 0, 1);
        }
        else writeString(stmt, writer, column, Byte.toString(b));
    }

    @Override
    public final void writeShort(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column, short s)
                                                                  throws SQLException, Db2Exception
    {
        if (charEncoder == null)
        {
            // writeShortBytes reports how many bytes it produced, and only those are sent before
            // padding; the int, long, float and double writes below follow the same pattern.
            int length = this.writeShortBytes(s, scratchBytes, 0, 2);
            writeBytes(stmt, writer, column, scratchBytes, 0, length);
        }
        else writeString(stmt, writer, column, Short.toString(s));
    }

    @Override
    public final void writeInt(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column, int i)
                                                                    throws SQLException, Db2Exception
    {
        if (charEncoder == null)
        {
            int length = this.writeIntBytes(i, scratchBytes, 0, 4);
            writeBytes(stmt, writer, column, scratchBytes, 0, length);
        }
        else writeString(stmt, writer, column, Integer.toString(i));
    }

    @Override
    public final void writeLong(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column, long l)
                                                                    throws SQLException, Db2Exception
    {
        if (charEncoder == null)
        {
            int length = this.writeLongBytes(l, scratchBytes, 0, 8);
            writeBytes(stmt, writer, column, scratchBytes, 0, length);
        }
        else writeString(stmt, writer, column, Long.toString(l));
    }

    @Override
    public final void writeFloat(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column, float f)
                                                                  throws SQLException, Db2Exception
    {
        if (charEncoder == null)
        {
            int length = this.writeFloatBytes(f, scratchBytes, 0, 4);
            writeBytes(stmt, writer, column, scratchBytes, 0, length);
        }
        else writeString(stmt, writer, column, Float.toString(f));
    }

    @Override
    public final void writeDouble(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column, double d)
                                                                  throws SQLException, Db2Exception
    {
        if (charEncoder == null)
        {
            int length = this.writeDoubleBytes(d, scratchBytes, 0, 8);
            writeBytes(stmt, writer, column, scratchBytes, 0, length);
        }
        else if (((BaseDriverContext)owner.driverContext).connection.useNativeDoubleFormat())
                writeString(stmt, writer, column, Double.toString(d));
                else
                {
                    // The formatter is given at least 32 chars of working space; a shorter shared
                    // array is replaced by a private 32-char one.
                    if (paddingChars.length < 32) paddingChars = new char[32];
                    writeString(stmt, writer, column, Db2DoubleFormatter.format(d, paddingChars));
                }
    }


    @Override
    public final void writeBigDecimal(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column, BigDecimal bigDecimal)
                                                                                  throws java.sql.SQLException, Db2Exception
    {
        // Decimals are always sent as text, so they depend on charEncoder.
        writeString(stmt, writer, column, bigDecimal.toString());
    }


    @Override
    public final boolean writeDescriptor(DrdaRequest stmt, DrdaColumnDescriptor column,
                                         DB2DataValue value, byte[] data, int offset, boolean force)
                                                     throws Db2Exception, java.sql.SQLException
    {
        // Without force no checks run, and the fixed-width descriptor is written directly.
        boolean error = false;

        if (force)
        {
            // A forced value fails when bit data is unsupported, when the value is null, or when
            // its length falls outside 1 to the column width.
            if (owner.bitDataUnsupported) error = true;
            else if (value == null || value.isNull()) error = true;
            else
            {
                int length = value.getLength();
                // -1 marks a value whose length must come from its stream.
                if (length == -1)
                {
                    // With the bit encoder on and a stream present, outside a response, the column
                    // is retyped to code 201 with its default length, and that type writes the
                    // descriptor; returning true reports the substitution.
                    if (owner.bitEncoderEnabled && value.hasStream() && !(stmt instanceof DrdaResponse))
                    {
                        column.dataType = ((ConnectionContext) stmt).config.getDatatype(201);
                        column.dataType.setDefaults(column, column.dataType.defaultLength, 0, 0, length);
                        column.dataType.writeDescriptor(stmt, column, value, data, offset, force);

                        return true;
                    }
                    else length = value.convertStream(charEncoder);
                }

                // Otherwise convertStream supplies the length; for example, 300 bytes in a
                // 254-wide column is an error.
                if (length < 1 || length > column.typeOrLength) error = true;
            }
        }

        if (error)
        {
            // value can't be sent as fixed-length bit data, describe it with the type 41 instead
            column.dataType = ((ConnectionContext) stmt).config.getDatatype(41);
            // The substitute writes into the same data slot, and true tells the caller that
            // another type took over.
            column.dataType.writeDescriptor(stmt, column, value, data, offset, force);

            return true;
        }

        // The descriptor bytes are the SQL type, plus 1 for a nullable column when null types are
        // not suppressed, then 0 and the width's low byte; a width of 16 gives 0x00, 0x10.
        data[offset] = (byte) (((DrdaDataTypes) column.dataType).sqlType + (!suppressNullType && column.nullableFlag ? 1 : 0));
        data[offset + 1] = 0;
        data[offset + 2] = (byte) (column.typeOrLength);

        return false;
    }

    /**
     * Starts as the shared DrdaConstants array and is swapped for a private one only when it is
     * too short for the double formatter.
     */
    private char[] paddingChars = DrdaConstants.PADDING_CHARS;

    /**
     * Shared by the binary primitive writes; each fills it from index 0 and sends only the bytes
     * it reports.
     */
    private byte[] scratchBytes;
}
