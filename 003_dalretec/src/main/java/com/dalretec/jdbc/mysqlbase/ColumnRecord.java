/*
 * Plain holder for one column's name, size, type name and remarks.
 */
package com.dalretec.jdbc.mysqlbase;

public class ColumnRecord {
	private static String footprint = "$Revision:   1.0.5.0  $";

	public String columnName;
	public Integer columnSize;
	public String typeName;
	public String remarks;
}
