/*
 * Reads one column value from a TDS message at a host position, and resets state kept between
 * values.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseData;

import java.sql.SQLException;

public interface LobReader
{
	BaseData readValue(TdsMessage in,int hostPos) throws SQLException;

	void resetLobState() throws SQLException;
}
