package com.dalretec.jdbc.sqlserver;

/**
 * A request whose response the connection is reading. The connection holds at most one; TdsSession
 * clears it once the response is read to its end.
 */
public interface ActiveRequest
{
}
