/*
 * Lets extension code reach the underlying JDBC connection and its bulk-load object; footprint is
 * a constant revision tag.
 */
package com.dalretec.jdbc.base;

import com.dalretec.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connection object for internal use in extensions.
 * 
 */
public interface BaseConnectionInternal {
	
	String footprint =
		"$Revision: #2 $";  
		
	Connection getConnection() throws SQLException;

	DDBulkLoad getBulkLoad() throws SQLException;
}
