/*
 * Returns a connection's bulk-load object after checking that the connection is non-null, open,
 * and implements the internal connection interface. If any check fails, it throws an SQLException
 * with state HY000.
 */
package com.dalretec.jdbc.extensions;

import com.dalretec.jdbc.base.BaseConnectionInternal;
import com.dalretec.jdbc.sqlserverbase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

public final class DDBulkLoadFactory {
	public static final DDBulkLoad getInstance (Connection connection) throws SQLException
	{
		int messageNumber = 0;

		if (connection == null) 
		{
			messageNumber = 6164;
		} 
		else if (connection.isClosed()) 
		{
			messageNumber = 6166;
		} 
		else if (connection instanceof BaseConnectionInternal == false) 
		{
			messageNumber = 6165;
		}

		// Zero means no check picked a message number, so the cast below is valid.
		if (messageNumber == 0) 
		{
			return ((BaseConnectionInternal) connection)
					.getBulkLoad();
		}

        BaseMessages baseMessages = new BaseMessages();
		throw new SQLException(baseMessages.getMessage(
				messageNumber, 
				null, 
				false), "HY000");

	}
}
