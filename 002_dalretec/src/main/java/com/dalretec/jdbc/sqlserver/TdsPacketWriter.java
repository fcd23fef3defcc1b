/*
 * Packet listener that fills its inherited data buffer with fixed eight-byte values from a TDS
 * message session. Token callbacks read eight bytes and the end callback skips eight.
 * LocalizedException failures are rethrown as SQLExceptions from the connection's exception
 * factory.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.jdbc.sqlserverbase.BaseData;
import com.dalretec.mysqlutil.LocalizedException;

import java.sql.SQLException;

public class TdsPacketWriter extends MoneyValue implements PacketListener {
	public TdsPacketWriter(BaseConnection conn) {
		super(conn, 67);
	}

	public void onToken(TdsMessage msg) throws SQLException {
		try {
			msg.session.readBytes(data, 0, 8);
		} catch (LocalizedException e) {
			throw connection.getExceptions().createException(e);
		}
	}

	public void onEnd(TdsMessage msg) throws SQLException {
		try {
			msg.session.skipBytes(8);
		} catch (LocalizedException e) {
			throw connection.getExceptions().createException(e);
		}
	}

	public void onTokenAt(TdsMessage msg, int index) throws SQLException {
		// The index is ignored, so each positioned token is read as the next eight bytes.
		onToken(msg);
	}

	@Override
	public boolean isPacketSplit() {
		return false;
	}

	@Override
	public BaseData duplicate() throws SQLException {
		TdsPacketWriter baseValue = new TdsPacketWriter(connection);
		baseValue.length = length;
		// Only the first length bytes are copied into the new instance's buffer.
		System.arraycopy(data, 0, baseValue.data, 0, length);
		return baseValue;
	}
}
