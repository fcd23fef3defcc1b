/*
 * Callback interface through which a TDS message's tokens, tokens at a given location, and the end
 * of the message are reported; each callback may throw SQLException.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;

import java.sql.SQLException;

public interface PacketListener
{
    void onToken(TdsMessage message) throws SQLException;
    void onTokenAt(TdsMessage message, int location) throws SQLException;
    void onEnd(TdsMessage message) throws SQLException;
}
