/*
 * Plain per-column holder of names, two data buffers, precision, decimals and flags, which start
 * at 1.
 */
package com.dalretec.jdbc.mysql;

import com.dalretec.mysqlutil.DataBuffer;

class ColumnInfo {

	String name;
	String tableName;
	String label;
	DataBuffer nameBuffer = new DataBuffer();
	DataBuffer valueBuffer = new DataBuffer();
	int precision;
	int decimals;
	int flags;
    ColumnInfo() {
    flags = 1;
    }
}
