package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.BindParameter;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.jdbc.oracle.TypeDescriptor;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Request used to bind parameters of a cursor.
 */
public class BindRequest extends RequestBase
{
    /**
     * Kept as a static string that is never read.
     */
    private static String footprint = "$Revision: #5 $";

    /**
     * Seven ints, written in order after the SQL text. Slot 1 holds the mode set by setMode, and
     * reset puts it back to 1.
     */
    private int[] paramFlags;

    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Construct an instance for a connection.
     */
    public BindRequest(final OracleImplConnection conn)
    {
        super(conn);
        this.packetType = 71;
        paramFlags = new int[7];
        paramFlags[0] = 1;
        paramFlags[1] = 1;
        paramFlags[2] = 0;
        paramFlags[3] = 0;
        paramFlags[4] = 0;
        paramFlags[5] = 0;
        paramFlags[6] = 0;
        // Only this array's length goes on the wire, as the column-id count. read replaces
        // the array with the ids the server returns, so later requests announce that count.
        columnIds = new int[2];
        paramCount = 0;
        bindTypes = null;
    }

    /**
     * Reset for reuse.
     */
    @Override
    public void reset(final short cId)
    {
        // paramFlags[1] is restored here because setMode writes there rather than to the inherited
        // mode field.
        super.reset(cId);
        paramFlags[1] = 1;
        paramCount = 0;
    }


    @Override
    public void setMode(final int mode)
    {
        // For this request the mode travels inside paramFlags. write never writes the
        // inherited mode field.
        paramFlags[1] = mode;
    }

    /**
     * <pre>
     * The packet structure:
     *
     * BIND
     * Int options
     * Short cursorId
     * Boolean isSql
     * Int sqlLength
     * Zeros 2
     * Boolean paramFlags exist
     * Int paramFlags count
     * Boolean columnIds exist
     * Int columnIds count
     * Byte 0
     * Boolean paramCount > 0
     * Int paramCount
     * Boolean binds exist
     * Int binds count
     * Bytes sql
     * Ints paramFlags
     * For each bind parameter:
     *   Byte type
     *   Byte 1
     *   Byte flag
     *   Byte format
     *   Int maxColumnWidth
     *   Zeros 2
     *   if type is LONG_RAW
     *   {
     *     Int bindTypeLength
     *     Bytes bindTypeBytes
     *     Short 1
     *     Short (long) count
     *     Byte 0
     *   }
     *   else
     *   {
     *     Zeros 2
     *     Short (long) count
     *     Byte bindScale
     *   }
     *   If serverVersionNumber >= 900000000 (or serverVersion >= 1)
     *   {
     *     Byte 0
     *   }
     * For each bind
     *   Byte type
     *   Byte 3 for LONG_RAW, else 1
     *   Byte form (character set)
     *   Short 0
     *   Long length
     *   Zeros 2
     *   if type is LONG_RAW
     *   {
     *     Int recordLength
     *     Bytes record
     *     Short 1
     *   }
     *   else
     *   {
     *     Zeros 2
     *   }
     *   Short scale
     *   Byte precision
     *   If serverVersionNumber >= 900000000 (or serverVersion >= 1)
     *   {
     *     Byte 0
     *   }
     *
     * </pre>
     *
     * @param writer the writer to write the request to.
     * @throws NetException on a write error.
     */
    @Override
    public void write(PacketWriter writer) throws NetException
    {
        // no binds to describe: drop the 0x8 option
        if (binds == null || binds.size() == 0)
            options &= 0xFFF7;
        // 0x100 is added only to the value written; the options field keeps its value, so 0x8021
        // goes out as 0x8121. The 0x8 bit cleared above stays cleared in the field until reset or
        // addOptions sets it again.
        if (((OracleConnection)connection).options.extendedMode && !endOfFetch)
            writer.writeInt(options + 0x100);
        else
            writer.writeInt(options);

        writer.writeShort(cursorId);
        byte[] sqlBytes;
        int len;
        // With bit 1 clear, no SQL is sent and the length is 0. Otherwise the length counts
        // encoded bytes or characters, depending on useBytesLength; the two differ under a
        // multi-byte encoding.
        if ((options & 1) == 0)
        {
            sqlBytes = EMPTY_BYTES;
            len = 0;
        }
        else
        {
            sqlBytes = getSqlBytes(writer);
            if (connection.useBytesLength)
                len = sqlBytes.length;
            else
                len = sqlText.length();
        }
        // The flag follows the length, so an empty sqlText sends false even when bit 1 is set.
        writer.writeBoolean(len > 0);
        writer.writeInt(len);
        writer.writeZeros(2);

        writer.writeBoolean(paramFlags.length > 0);
        writer.writeInt(paramFlags.length);
        if (columnIds != null && columnIds.length > 0)
        {
            writer.writeBoolean(true);
            writer.writeInt(columnIds.length);
        }
        else
            writer.writeZeros(2);
        writer.writeZero();
        // Bit 0x10 gates both this header and the parameter descriptions below. When it is clear,
        // paramCount is ignored even if it is nonzero.
        if ((options & 0x10) != 0)
        {
            writer.writeBoolean(paramCount > 0);
            writer.writeInt(paramCount);
        }
        else
            writer.writeZeros(2);
        if (binds != null && binds.size() > 0)
        {
            writer.writeBoolean(true);
            writer.writeInt(binds.size());
        }
        else
            writer.writeZeros(2);
        // The text form must match the length form chosen above. In bytes-length mode writeRaw is
        // called even for an empty array; otherwise empty SQL writes nothing.
        if (connection.useBytesLength)
            writer.writeRaw(sqlBytes, 0, sqlBytes.length);
        else
        if (sqlBytes.length > 0)
            writer.writeBytes(sqlBytes, 0, sqlBytes.length);
        for (int n = 0; n < paramFlags.length; ++n)
            writer.writeInt(paramFlags[n]);

        if ((options & 0x10) != 0)
        {
            // Relies on allocateParams(paramCount) and setBindInfo having filled every index below
            // paramCount. For type 109, bindBytes[n] must be non-null.
            for (int n = 0; n < paramCount; ++n)
            {
                // The casts keep only the low 8 or 16 bits, so a scale of 300 goes out as 44.
                writer.writeByte((byte)bindTypes[n]);
                writer.writeByte((byte)1);
                writer.writeByte((byte)bindFlags[n]);
                writer.writeByte((byte)bindFormats[n]);
                writer.writeInt(bindMaxSizes[n]);
                writer.writeZeros(2);

                if (bindTypes[n] == 109)
                {
                    writer.writeInt(bindBytes[n].length);
                    writer.writeBytes(bindBytes[n], 0, bindBytes[n].length);
                    writer.writeShort((short)1);
                    writer.writeShort((short)bindRows[n]);
                    writer.writeZero();
                }
                else
                {
                    writer.writeZeros(2);
                    writer.writeShort((short)bindRows[n]);
                    writer.writeByte((byte)bindScales[n]);
                }

                // When serverVersion is 0, serverVersionNumber decides: 900000000 or above adds
                // the byte. Any serverVersion of 1 or more adds it too.
                if (connection.protocolVersion == 0)
                {
                    if (connection.serverVersion >= 900000000L)
                        writer.writeZero();
                }
                else
                if (connection.protocolVersion >= 1)
                    writer.writeZero();
            }

        }
        if (binds != null && binds.size() > 0)
        {
            int count = binds.size();
            for (int n = 0; n < count; ++n)
            {
                // Type 109 writes the descriptor's default value bytes, so such binds need a
                // non-null TypeDescriptor in acc.typeDescriptor.
                BindParameter acc = binds.items[n];
                writer.writeByte((byte)acc.dataType);
                writer.writeByte((byte)(acc.dataType == 109 ? 3 : 1));
                writer.writeByte((byte)acc.charsetForm);
                writer.writeShort((short)0);
                writer.writeLong(acc.lengthValue);
                writer.writeZeros(2);

                if (acc.dataType == 109)
                {
                    writer.writeInt(acc.typeDescriptor.defaultValue.length);
                    writer.writeBytes(acc.typeDescriptor.defaultValue, 0,
                        acc.typeDescriptor.defaultValue.length);
                    writer.writeShort((short)1);
                }
                else
                    writer.writeZeros(2);
                writer.writeShort((short)acc.scale);
                writer.writeByte((byte)acc.precision);
                if (connection.protocolVersion == 0)
                {
                    if (connection.serverVersion >= 900000000L)
                        writer.writeZero();
                }
                else
                if (connection.protocolVersion >= 1)
                    writer.writeZero();
            }

        }
    }

    /** Read the response packet. */
    @Override
    public void read(PacketReader reader) throws NetException, SQLException
    {
        // A length equal to the current array's reuses it, and any other length replaces it. A
        // negative short throws NegativeArraySizeException.
        short length = reader.readShort();
        if (columnIds == null || length != columnIds.length)
            columnIds = new int[length];
        for (int n = 0; n < length; ++n)
            columnIds[n] = reader.readCompactInt();
    }

    /** Skim the response packet. */
    @Override
    public void readFromBuffer(PacketReader2 reader) throws NetException, SQLException
    {
        // Must consume exactly what read reads, or the reader falls out of step with the
        // packet.
        short length = reader.readShort();
        for (int n = 0; n < length; ++n)
            reader.skipCompactInt();
    }
}
