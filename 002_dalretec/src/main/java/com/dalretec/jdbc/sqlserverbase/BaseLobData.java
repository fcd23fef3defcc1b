package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.sql.SQLException;

/**
 * A large text value read in whole into lobBuffer (text, ntext, varchar(max), nvarchar(max)).
 * initialSize, when not -1, is the buffer's starting size.
 */
public abstract class BaseLobData extends BaseData
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public LobBuffer lobBuffer;
    public boolean hasData;
    /**
     * -1 means no starting size is given.
     */
    public int initialSize = -1;

    protected BaseLobData(BaseConnection connection, int type)
    {
        super(connection, type);
    }

    /** Forgets the value read for the row before. */
    public void resetLobState()
    {
        // Only the flag is cleared and lobBuffer is kept. Until hasData is set again, the getters
        // report null and length 0 rather than the old row's text.
        hasData = false;
    }

    public String getString() throws SQLException
    {
        // A value not yet read for this row reads as null.
        return (isNull() || !hasData) ? null : lobBuffer.toString();
    }

    public Object getValue() throws SQLException
    {
        return getString();
    }

    public int getLength(MessageHolder exceptions) throws SQLException
    {
        return (isNull() || !hasData) ? 0 : lobBuffer.length();
    }
}
