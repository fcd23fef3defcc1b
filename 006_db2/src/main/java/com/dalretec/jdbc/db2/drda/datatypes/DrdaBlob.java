/*
 * Maps the BLOB column type onto the DRDA wire format for describing, reading and writing values.
 * The constructor picks lobLocatorType from the server version. setDefaults stamps that code onto
 * a column unless one of the two locator codes was already passed in. readValue decodes a length
 * header, then takes inline bytes or an 8-byte token, or asks the statement for a locator or the
 * data. The byte and string writes go through setBytesValue, which stores the bytes on the column,
 * and then writeLength, which emits the header and requests a locator for any nonzero length.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.Db2BlobValue;
import com.dalretec.jdbc.db2.data.Db2BytesValue;
import com.dalretec.jdbc.db2.data.WritableValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaQuery;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.DrdaStringCodec;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Types;

public class DrdaBlob extends DrdaDataTypes
{
  private static String revision = "$Revision: #4 $";

    public DrdaBlob(DrdaConfig config)
    {
        super(config, (short) 200, 404, "BLOB", Types.BLOB);
        hasLength = true;
        nullable = true;
        pristine = false;
        lengthIndicatorSize = 2;
        supportsLocator = true;
        // Servers at version 8 or later get 32777; writeLength and writeStream give that code a
        // length indicator followed by a long. Older servers get 32772 and a plain int length.
        if (owner.serverVersion >= 8) this.lobLocatorType = 32777;
        else this.lobLocatorType = 32772;
    }

    @Override
    public final void setDefaults(DrdaColumnDescriptor col, int typeOrLen, int precision, int scale, long length)
    {
        // Any code other than the two locator codes is treated as a plain column: the length sets
        // its limits, and the column is then switched to lobLocatorType.
        if (typeOrLen != 32777 && typeOrLen != 32772)
        {
            // A length of zero, or one beyond int range, gives no usable bound, so both limits
            // become Integer.MAX_VALUE.
            if (length == 0 || length > Integer.MAX_VALUE) {
                col.maxLength = Integer.MAX_VALUE;
                col.maxByteLength = Integer.MAX_VALUE;
            }
            else
            {
                col.maxLength = (int) length;
                // The byte length is twice the length. Above 1073741823, doubling would overflow
                // int (1073741824 << 1 is negative), so it is capped instead. For example, a
                // length of 1000 gives maxByteLength 2000.
                if (col.maxLength > 1073741823)
                    col.maxByteLength = Integer.MAX_VALUE;
                else
                    col.maxByteLength = col.maxLength << 1;
            }
            col.longLength = length;
            col.typeOrLength = lobLocatorType;
        }
        else
        {
            // A locator code keeps the column's existing limits and fills them in only when either
            // one is still zero.
            if (col.maxLength == 0 || col.maxByteLength == 0)
            {
                col.maxLength = Integer.MAX_VALUE;
                col.maxByteLength = Integer.MAX_VALUE;
            }
            col.typeOrLength = typeOrLen;
        }
        col.scale = 0;
        col.precisionValue = 0;
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor col)
    {
        return new Db2BlobValue(((BaseDriverContext)owner.driverContext).connection, owner);
    }

    @Override
    public final void readValue(DrdaRequest stmt, DrdaReader reader, DrdaColumnDescriptor col, WritableValue value)
                                                               throws Db2Exception, SQLException
    {
        final Db2BlobValue blobValue = (Db2BlobValue) value;
        byte lobFlag = 0;
        long lobLength;
        // The cast folds 32777 to -32759 (32777 - 65536), so this branch handles the long form: a
        // flag byte, then an 8-byte length. Other codes carry only a 4-byte length, and the flag
        // stays 0.
        if ((short) col.typeOrLength == -32759)
        {
            lobFlag = reader.readByte();
            lobLength = reader.readLong();
        }
        else
        {
            lobLength = reader.readInt();
        }
        blobValue.setByte(lobFlag);
        blobValue.setLong(lobLength);

        if (lobFlag == 1)
        {
            // Flag 1 means the bytes follow inline; the length is narrowed to int and read into
            // the value's scratch buffer.
            final int inlineLength = (int) lobLength;
            final byte[] local = blobValue.getScratch(inlineLength);
            reader.readBytes(local, 0, inlineLength);
            blobValue.setInlineBytes(local);
            blobValue.setBooleanValue(false);
        }
        else if (lobLength == 0)
        {
            // A zero length without the inline flag needs no follow-up request.
            blobValue.setBooleanValue(false);
        }
        else
        {
            if (lobFlag == 3)
            {
                // Flag 3 carries an 8-byte token, read into the value's saved token array when
                // there is one. The value is then tied to the query for streaming, so stmt must be
                // a DrdaQuery here.
                byte[] token = blobValue.getSavedToken();
                if (token == null) token = new byte[8];
                reader.readBytes(token, 0, 8);
                blobValue.setBytes(token);
                blobValue.setStream((DrdaQuery) stmt);
                blobValue.setBooleanValue(true);
                blobValue.setNullFlag(false);
            }
            else {
                blobValue.setBooleanValue(true);
            }

            // Both branches above set the boolean to true, so a follow-up is always issued here: a
            // locator for nullable columns and the data otherwise.
            if (blobValue.getBooleanValue()) {
                if (col.nullableFlag) {
                    stmt.requestLocator(col);
                } else {
                    stmt.requestData(col);
                }
            }
        }
    }

    @Override
    public final void writeLength(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column, WritableValue value)
                                                                                   throws SQLException, Db2Exception
    {
        // The header goes through the statement's ConnectionContext writer, so stmt must be one. A
        // zero length writes only the header; any other length records the value on the column for
        // the locator request.
        long len = value.getLong();
        if (column.typeOrLength == 32777)
        {
            ((ConnectionContext) stmt).writer.writeLengthIndicator(2);
            ((ConnectionContext) stmt).writer.writeLong(len);
            if (len != 0)
            {
                column.lobValue = value;
                stmt.requestLocator(column);
            }
        }
        else
        {
            ((ConnectionContext) stmt).writer.writeInt((int) len);
            if (len != 0)
            {
                column.lobValue = value;
                stmt.requestLocator(column);
            }
        }
    }

    @Override
    public final void writeBytes(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column,
                                 byte[] data, int offset, int length) throws SQLException, Db2Exception
    {
        setBytesValue(column, data, offset, length);
        // writeLength takes the length from column.lobValue, which setBytesValue has just set.
        writeLength(stmt, writer, column, column.lobValue);
    }

    @Override
    public final void writeBytesChunk(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column,
                                  byte[] data, int offset, int length) throws SQLException, Db2Exception
    {
        setBytesValue(column, data, offset, length);
        // Behaves the same as writeBytes: each chunk replaces the column's value and writes its
        // own header.
        writeLength(stmt, writer, column, column.lobValue);
    }

    @Override
    public final void writeString(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column,
                                   String str) throws SQLException, Db2Exception
    {
        // The string is encoded to bytes and then sent exactly as a byte array would be.
        byte[] data = DrdaStringCodec.encode(str, null, owner.sqlErrors);
        setBytesValue(column, data, 0, data.length);
        writeLength(stmt, writer, column, column.lobValue);
    }

    @Override
    public final void writeStream(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column,
                                  InputStream stream) throws SQLException, Db2Exception
    {
        // -1 stands in the length field because the stream is not measured. The header form
        // follows the same 32777 rule as writeLength, and the locator is always requested.
        if (column.typeOrLength == 32777)
        {
            writer.writeLengthIndicator(2);
            writer.writeLong(-1L);
        }
        else
        {
            writer.writeInt(-1);
        }

        stmt.requestLocator(column);
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest stmt, DrdaColumnDescriptor column, DB2DataValue value,
                                                byte[] data, int offset, boolean force)
                                                         throws Db2Exception, SQLException
    {
        // Unless indicators are suppressed, a non-null value has convertStream applied with
        // charEncoder before the descriptor is built.
        if (!owner.suppressIndicators)
        {
            int typeDiff = -1;
            if (value != null && !value.isNull()) value.convertStream(charEncoder);
        }

        // Three descriptor bytes: the SQL type, plus 1 when the column is nullable and null types
        // are not suppressed, then defaultLength big-endian (0x1234 gives 0x12, 0x34). Returning
        // false reports that no substitute type took over.
        data[offset] = (byte) (((DrdaDataTypes) column.dataType).sqlType + (!suppressNullType && column.nullableFlag ? 1 : 0));
        data[offset + 1] = (byte) ((column.dataType.defaultLength >> 8) & 255);
        data[offset + 2] = (byte) ((column.dataType.defaultLength) & 255);

        return false;
    }

    @Override
    public final void writeValueWithOffset(DrdaRequest stmt, DrdaWriter writer, DrdaColumnDescriptor column,
                                           WritableValue value, short locatorOffset, int locatorLength)
                                                                   throws SQLException, Db2Exception
    {
        writeOffsetValue(writer, value, locatorOffset, locatorLength);
    }

    /**
     * Stores the bytes as the column's value. A slice is copied: offset 2 and length 3 from a
     * 10-byte array yields a new 3-byte array. A whole array is assigned as it is.
     */
    private final void setBytesValue(DrdaColumnDescriptor col, byte[] src, int offset, int length) throws SQLException
    {
        WritableValue data = col.getValue();
        if (!(data instanceof Db2BytesValue)) {
            data = new Db2BytesValue(((BaseDriverContext)owner.driverContext).connection, owner);
            col.setValue(data);
        }
        Db2BlobValue value = (Db2BlobValue) data;
        byte[] dest = null;
        if (offset != 0 || length != src.length) {
            dest = new byte[length];
            System.arraycopy(src, offset, dest, 0, length);
            value.assignBytes(dest);
        }
        else {
            value.assignBytes(src);
        }
        col.lobValue = data;
        // Passing lobLocatorType selects the locator branch of setDefaults, which keeps the
        // column's limits unless they are zero.
        setDefaults(col, lobLocatorType, 0, 0, length);
    }

}
