package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.sqlserverutil.ChunkBuffer;
import com.dalretec.sqlserverutil.Collation;

import java.sql.SQLException;

/**
 * A large binary value read into chunks (image). reset is set when the reader moves on, so a value
 * whose chunks were not all read is dropped. maxLength, when not -1, is the chunk size.
 */
public abstract class LobBase extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public ChunkBuffer chunks;
    public boolean reset;
    /**
     * -1 means no chunk size is given.
     */
    public int maxLength = -1;

    protected LobBase(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    /** Marks the value read for the row before as stale. */
    public void resetLobState()
    {
        // Only sets the flag; chunks is kept, and getBytes and getLength do not look at reset.
        reset = true;
    }

    public byte[] getBytes(int limit, Collation collation, MessageHolder exceptions) throws SQLException
    {
        // With no chunks yet the value reads as null.
        if (isNull() || chunks == null) return null;
        byte[] all = chunks.toByteArray();
        // -1 or a limit at or above the length returns the whole array uncut. Example: with 10
        // bytes, limit 4 gives the first 4.
        if (limit == -1 || limit >= all.length)
            return all;
        byte[] cut = new byte[limit];
        System.arraycopy(all, 0, cut, 0, limit);
        return cut;
    }

    public Object getValue() throws SQLException
    {
        return getBytes(-1, null, null);
    }

    public int getLength(MessageHolder exceptions) throws SQLException
    {
        return (isNull() || chunks == null) ? 0 : (int) chunks.d();
    }
}
