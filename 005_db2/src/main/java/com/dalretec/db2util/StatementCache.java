package com.dalretec.db2util;

/**
 * The connection's cache of prepared statements (DrdaContext.preparedCache). Nothing is kept in
 * it yet: the connection only makes it.
 */
public class StatementCache {
    private static String footprint = "$Revision:   1.0.0.0  $";
}
