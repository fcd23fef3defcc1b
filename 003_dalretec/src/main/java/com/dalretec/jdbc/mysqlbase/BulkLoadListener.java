package com.dalretec.jdbc.mysqlbase;

/**
 * Listens to a bulk load: BulkLoader holds the one it is given (setListener) for its callers.
 */
public interface BulkLoadListener
{
}
