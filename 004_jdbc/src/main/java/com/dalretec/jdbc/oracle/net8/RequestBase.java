/*
 * Holds the state that cursor requests share, which subclasses encode in write and decode in read:
 * the connection, cursor id, an options bit mask, SQL text with a cached encoding, and
 * per-parameter description arrays. The SQL bytes are encoded on the first getSqlBytes call and
 * reused until setSqlText drops them. allocateParams must size the parameter arrays before
 * setBindInfo fills them, and paramCount bounds the loops that write them. reset restores only
 * mode, options, cursor id and the size limit; binds, SQL text, buffer length and end-of-fetch
 * carry over. The base write and read send and read nothing.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.BindParameterArray;
import com.dalretec.jdbc.oracle.ColumnDescriptor;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.jdbc.oracle.OpaqueValue;
import com.dalretec.jdbc.oracle.TypeDescriptor;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Common state of cursor requests: options, SQL text, binds and parameter descriptions.
 */
public class RequestBase extends NetPacket
{
    private static String footprint = "$Revision: #2 $";

    protected OracleImplConnection connection;

    protected short cursorId;
    /**
     * The default 32801 has bit 0x1 set, which makes the shown subclasses send the SQL text.
     */
    protected int options = 32801;
    protected String sqlText = "";
    private byte[] sqlBytes;
    protected int mode = 1;
    protected boolean endOfFetch;
    /**
     * Subclasses' read fills this from the response; ExecuteRequest takes the new cursor id from
     * the third entry.
     */
    protected int[] columnIds;
    protected BindParameterArray binds = null;
    /**
     * When true, ExecuteRequest's write sends 32760 as the max length instead of 0x7FFFFFFF.
     */
    protected boolean limitedSize;
    protected int bufferLength;

    protected int[] bindTypes;
    protected int[] bindFlags;
    protected int[] bindFormats;
    protected int[] bindMaxSizes;
    protected int[] bindRows;
    protected int[] bindScales;
    protected byte[][] bindBytes;
    protected int paramCount;

    public RequestBase(OracleImplConnection conn)
    {
        messageType = 3;
        this.connection = conn;
        mode = 1;
    }

    public void reset(short cId)
    {
        mode = 1;
        options = 32801;
        cursorId = cId;
        limitedSize = false;
    }

    public void setLimitedSize(boolean val)
    {
        limitedSize = val;
    }

    @Override
    public void write(PacketWriter writer) throws NetException
    {
    }

    @Override
    public void read(PacketReader reader) throws NetException, SQLException
    {
    }

    public byte[] getSqlBytes(PacketWriter writer) throws NetException
    {
        // The first caller's writer converter fixes the encoding; assigning sqlText directly,
        // without setSqlText, leaves the old bytes cached.
        if (sqlBytes == null)
            sqlBytes = writer.getCharConverter().encode(sqlText);
        return sqlBytes;
    }


    public void setSqlText(String txt)
    {
        sqlText = txt;
        sqlBytes = null;
    }


    public int getOptions()
    {
        return options;
    }


    public void clearOptions(int mask)
    {
        options &= ~mask;
    }


    public void addOptions(int mask)
    {
        options |= mask;
    }


    public void setOptions(int opt)
    {
        options = opt;
    }


    public void setMode(int mode)
    {
    }


    public void setArraySize(int arraySize)
    {
    }


    /** Asks for rows with the call (option 0x40) or not. */
    public void setFetchEnabled(boolean enabled)
    {
        if (enabled)
            options |= 0x40;
        else
            options &= ~0x40;
    }


    /** Bytes the server may fill with rows before the columns are described; 0 for no limit. */
    public void setBufferLength(int length)
    {
        bufferLength = length;
    }


    public void setEndOfFetch(boolean value)
    {
        endOfFetch = value;
    }


    public short getCursorId()
    {
        return cursorId;
    }


    public void setCursorId(short cId)
    {
        cursorId = cId;
    }


    public void setBinds(BindParameterArray binds)
    {
        this.binds = binds;
    }


    public void allocateParams(int count)
    {
        paramCount = count;
        // The arrays only grow, and growing discards earlier entries. After allocateParams(5) then
        // allocateParams(3), they stay length 5 with paramCount 3, so entries past paramCount are
        // stale but never written.
        if (bindTypes == null || paramCount > bindTypes.length)
        {
            bindTypes = new int[paramCount];
            bindFlags = new int[paramCount];
            bindFormats = new int[paramCount];
            bindMaxSizes = new int[paramCount];
            bindRows = new int[paramCount];
            bindScales = new int[paramCount];
            bindBytes = new byte[paramCount][];
        }
    }


    /**
     * idx is 1-based. For type 109, column.datum must be an OpaqueValue whose type descriptor is
     * non-null; a null descriptor throws.
     */
    public void setBindInfo(int idx, ColumnDescriptor column)
    {
        bindTypes[idx - 1] = column.position;
        if (bindTypes[idx - 1] == 109)
        {
            TypeDescriptor descriptor = ((OpaqueValue)column.datum).getTypeDescriptor();
            if (descriptor == null)
                throw new RuntimeException("Oops");
            // The descriptor's array is kept by reference and later sent as this parameter's type
            // bytes.
            bindBytes[idx - 1] = descriptor.defaultValue;
        }
        bindFlags[idx - 1] = 0;
        bindFormats[idx - 1] = column.charsetId;
        bindMaxSizes[idx - 1] = column.displaySize;
        bindRows[idx - 1] = column.formOfUse;
        bindScales[idx - 1] = column.scale;
    }
}
