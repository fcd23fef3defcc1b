/*
 * Wraps a RowList of ColumnRecord rows: rows are appended, read back by index with a cast to
 * ColumnRecord, and counted.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.RowList;

public class RowStore {
	private static String footprint = "$Revision:   1.0.5.0  $";

	RowList rows;

	public RowStore() {
		rows = new RowList();
	}

	public void addRow(ColumnRecord col) {
		rows.append(col);
	}

	public ColumnRecord getRow(int index) {
		return (ColumnRecord) rows.itemAt(index);
	}

	public int getRowCount() {
		return rows.size();
	}
}
