/*
 * Reuses the base local message set unchanged and adds only a revision tag.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseLocalMessages;

public final class SQLServerLocalMessages extends BaseLocalMessages {

	private static String footprint = "$Revision: #3 $";
}
