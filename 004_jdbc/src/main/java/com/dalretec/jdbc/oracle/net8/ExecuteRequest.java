package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.BindParameter;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.jdbc.oracle.TypeDescriptor;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Request that executes a cursor.
 */
public class ExecuteRequest extends RequestBase
{
    private static String footprint = "$Revision: #7 $";

    /**
     * Written as-is into the request; it stays 0 until setArraySize is called.
     */
    protected int arraySize = 0;

    public ExecuteRequest(OracleImplConnection conn)
    {
        super(conn);
        packetType = 94;
    }


    @Override
    public void setMode(int mode)
    {
        this.mode = mode;
    }


    @Override
    public void setArraySize(int arraySize)
    {
        this.arraySize = arraySize;
    }


    /**
     * <pre>
     * The packet structure for command:
     *
     * EXECUTE
     * Int options
     * Int cursorId
     * Boolean isSql
     * Int sqlLength
     * Boolean true
     * Int 13
     * Byte 0
     * Byte 0
     * Int arraySize
     * Int bufferLength (0 unless set)
     * Int maxLength (32760 when limited)
     * If options & 0x8 and binds exist
     *   Boolean true
     *   Int binds count
     * else
     *   Zeros 2
     * Zeros 5
     * If serverVersion == 0
     *   If serverVersionNumber >= 1002000000
     *     Zeros 4
     *     Byte 1
     *   else if serverVersionNumber >= 900000000
     *     Zeros 2
     * else if serverVersion == 1
     *   Zeros 2
     * else
     *   Boolean paramCount > 0 (false unless options & 0x10)
     *   Int paramCount
     *   [if serverVersion >= 4: Int 0, Byte 0, Byte 1]
     *   [if serverVersion >= 5: Byte 0, Int 0, Byte 0, Int 0, Int 0]
     *   [if serverVersion >= 7: Byte 0, Int 0, Byte 0]
     * Bytes sql
     * Int isSql
     * Int mode
     * Zeros 5
     * Int endOfFetch
     * Zeros 5
     * If options & 0x10, for each bind parameter
     *   Byte type
     *   if type is 112 or 113
     *   {
     *     Byte 3
     *     Byte flag
     *     Byte format
     *     Int 0
     *     Byte 0
     *     Byte 4
     *     Byte 2
     *     Byte 0
     *   }
     *   else
     *   {
     *     Byte 1
     *     Byte flag
     *     Byte format
     *     Int maxColumnWidth
     *   }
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
     *   If serverVersion == 0 and serverVersionNumber >= 900000000
     *     Byte 0
     *   else if serverVersion >= 1
     *     Int maxCursorSize for types 112 and 113, else Byte 0
     * If options & 0x8, for each bind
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
     */
    @Override
    public void write(PacketWriter writer) throws NetException
    {
        // binds not requested or none present: drop the 0x8 option
        if ((options & 0x8) == 0 || binds == null || binds.size() == 0)
            options &= 0xFFF7;
        // 0x100 is added only to the value written; the options field is unchanged. The 0x8 bit
        // cleared above stays cleared until reset or addOptions.
        if (((OracleConnection)connection).options.extendedMode && !endOfFetch)
            writer.writeInt(options + 0x100);
        else
            writer.writeInt(options);

        // Unlike the bind request, the cursor id goes out as an int here.
        writer.writeInt(cursorId);
        String sql;
        byte[] sqlBytes;
        // When bit 1 is clear, sql is empty and sqlBytes is null. The null checks below depend on
        // that pairing.
        if ((options & 1) == 0)
        {
            sql = "";
            sqlBytes = null;
        }
        else
        {
            sql = sqlText;
            sqlBytes = getSqlBytes(writer);
        }
        // This flag follows the text length, while the Int isSql after the SQL follows option bit
        // 1. An empty sqlText with bit 1 set gives false here and 1 there.
        writer.writeBoolean(sql.length() > 0);
        // For a multi-byte encoding, the byte count and the character count differ.
        if (connection.useBytesLength)
            writer.writeInt(sqlBytes != null ? sqlBytes.length : 0);
        else
            writer.writeInt(sql.length());
        writer.writeBoolean(true);
        writer.writeInt(13);

        writer.writeByte((byte)0);
        writer.writeByte((byte)0);
        writer.writeInt(arraySize);
        writer.writeInt(bufferLength);
        // 32760 when setLimitedSize(true) was called, otherwise Integer.MAX_VALUE.
        if (limitedSize)
            writer.writeInt(32760);
        else
            writer.writeInt(0x7FFFFFFF);

        // Same condition as the bind list at the end, so the announced count always matches the
        // entries written.
        if ((options & 0x8) != 0 && binds != null && binds.size() > 0)
        {
            writer.writeBoolean(true);
            writer.writeInt(binds.size());
        }
        else
            writer.writeZeros(2);
        writer.writeZeros(5);

        // Each server version gets a fixed set of fields. When ver is 0, serverVersionNumber picks
        // the set, and nothing is written below 900000000.
        byte ver = (byte) connection.protocolVersion;
        if (ver == 0)
        {
            if (connection.serverVersion >= 1002000000)
            {
                writer.writeZeros(4);
                writer.writeByte((byte)1);
            }
            else
            if (connection.serverVersion >= 900000000L)
                writer.writeZeros(2);
        }
        else
        if (ver == 1)
            writer.writeZeros(2);
        else
        if (ver >= 2)
        {
            // With 0x10 clear, the same two fields still go out as false and 0, so the layout
            // stays fixed.
            if ((options & 0x10) != 0)
            {
                writer.writeBoolean(paramCount > 0);
                writer.writeInt(paramCount);
            }
            else
            {
                writer.writeZero();
                writer.writeInt(0);
            }
            // The levels add fields cumulatively: ver 5 writes the ver-4 fields and then its own,
            // and ver 7 writes all three groups.
            if (ver >= 4)
            {
                writer.writeInt(0);
                writer.writeZero();
                writer.writeByte((byte)1);
                if (ver >= 5)
                {
                    writer.writeZero();
                    writer.writeInt(0);
                    writer.writeZero();
                    writer.writeInt(0);
                    writer.writeInt(0);
                    if (ver >= 7)
                    {
                        writer.writeZero();
                        writer.writeInt(0);
                        writer.writeZero();
                    }
                }
            }
        }
        if (connection.useBytesLength)
        {
            if (sqlBytes != null)
                writer.writeRaw(sqlBytes, 0, sqlBytes.length);
        }
        else
        if (sqlBytes != null && sqlBytes.length > 0)
            writer.writeBytes(sqlBytes, 0, sqlBytes.length);
        // Follows option bit 1, not the text length.
        writer.writeInt((options & 1) == 0 ? 0 : 1);
        writer.writeInt(mode);
        writer.writeZeros(5);
        writer.writeInt(endOfFetch ? 1 : 0);
        writer.writeZeros(5);

        if ((options & 0x10) != 0)
        {
            for (int n = 0; n < paramCount; ++n)
            {
                writer.writeByte((byte)bindTypes[n]);
                // Types 112 and 113 replace the max size with fixed bytes, and later end with
                // maxCursorSize as an int instead of a zero byte.
                if (bindTypes[n] == 112 || bindTypes[n] == 113)
                {
                    writer.writeByte((byte)3);  // list
                    writer.writeByte((byte)bindFlags[n]);
                    writer.writeByte((byte)bindFormats[n]);
                    writer.writeInt(0);
                    writer.writeByte((byte)0);
                    writer.writeByte((byte)4);
                    writer.writeByte((byte)2);
                    writer.writeByte((byte)0);
                }
                else
                {
                    writer.writeByte((byte)1);
                    writer.writeByte((byte)bindFlags[n]);
                    writer.writeByte((byte)bindFormats[n]);
                    writer.writeInt(bindMaxSizes[n]);
                }
                writer.writeZeros(2);

                // Type 109 needs bindBytes[n] set by setBindInfo; a null entry throws here.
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

                if (connection.protocolVersion == 0)
                {
                    if (connection.serverVersion >= 900000000L)
                        writer.writeZero();
                }
                else
                if (connection.protocolVersion >= 1)
                {
                    if (bindTypes[n] == 112 || bindTypes[n] == 113)
                        writer.writeInt(connection.maxCursorSize);
                    else
                        writer.writeZero();
                }
            }
        }

        if ((options & 0x8) != 0 && binds != null && binds.size() > 0)
        {
            int count = binds.size();
            for (int n = 0; n < count; ++n)
            {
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
                // ver is the serverVersion captured above, so this is the same test as in the
                // parameter loop.
                if (ver == 0)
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

    /**
     * Response to execute
     *
     * Short count
     * for each
     *   Compact int (the third one is the cursor id)
     * Short headerSkip
     * Bytes header (headerSkip bytes)
     * Short otherSkip
     * for otherSkip
     *   Short, followed by a length prefixed value if not 0
     *   Short, followed by a length prefixed value if not 0
     *   Short
     * if serverVersionNumber >= 1002000000 (or serverVersion >= 4)
     *   Compact int valsize
     *   Bytes (valsize bytes)
     */
    @Override
    public void read(PacketReader reader) throws NetException, SQLException
    {
        short length = reader.readShort();
        if (columnIds == null || length != columnIds.length)
            columnIds = new int[length];
        for (int n = 0; n < length; ++n)
            columnIds[n] = reader.readCompactInt();
        // The third id becomes the new cursor id, so a response with fewer than three ids throws
        // ArrayIndexOutOfBoundsException here.
        cursorId = (short)columnIds[2];
        short headerSkip = reader.readShort();
        // A zero or negative headerSkip skips nothing.
        if (headerSkip > 0)
            reader.skipBytes(headerSkip);
        short otherSkip = reader.readShort();
        for (int n = 0; n < otherSkip; ++n)
        {
            if (reader.readShort() != 0)
                reader.skipLengthPrefixed();
            if (reader.readShort() != 0)
                reader.skipLengthPrefixed();
            reader.readShort();
        }
        // The trailing block exists only when serverVersion is 0 with serverVersionNumber at least
        // 1002000000, or when serverVersion is 4 or more.
        if (connection.protocolVersion == 0)
        {
            if (connection.serverVersion >= 1002000000)
            {
                int valsize = reader.readCompactInt();
                if (valsize != 0)
                    reader.skipBytes(valsize);
            }
        }
        else
        if (connection.protocolVersion >= 4)
        {
            int valsize = reader.readCompactInt();
            if (valsize != 0)
                reader.skipBytes(valsize);
        }
    }

    /**
     * Skim the response to execute, keeping only the cursor id.
     * The layout is the one read by read.
     */
    @Override
    public void readFromBuffer(PacketReader2 reader) throws NetException, SQLException
    {
        // Only the third id is kept. With fewer than three ids, cursorId keeps its previous value.
        short length = reader.readShort();
        for (int n = 0; n < length; ++n)
        {
            if (n == 2)
                cursorId = (short)reader.readCompactInt();
            else
                reader.skipCompactInt();
        }
        short headerSkip = reader.readShort();
        if (headerSkip > 0)
            reader.skipBytes(headerSkip);
        short otherSkip = reader.readShort();
        for (int n = 0; n < otherSkip; ++n)
        {
            if (reader.readShort() != 0)
                reader.skipLengthPrefixed();
            if (reader.readShort() != 0)
                reader.skipLengthPrefixed();
            reader.skipCompactInt();
        }
        if (connection.protocolVersion == 0)
        {
            if (connection.serverVersion >= 1002000000)
            {
                int valsize = reader.readCompactInt();
                if (valsize != 0)
                    reader.skipBytes(valsize);
            }
        }
        else
        if (connection.protocolVersion >= 4)
        {
            int valsize = reader.readCompactInt();
            if (valsize != 0)
                reader.skipBytes(valsize);
        }
    }
}
