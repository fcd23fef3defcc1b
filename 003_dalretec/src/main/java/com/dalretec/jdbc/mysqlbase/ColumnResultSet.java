/*
 * Presents the ColumnRecord rows of a RowStore as a four-column result. It reads the row under the
 * inherited cursor and wraps one field for each column index.
 */
package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;

public class ColumnResultSet extends ColumnSource {
	private static String footprint = "$Revision:   1.1.1.0  $";

	private RowStore store;

	public ColumnResultSet(RowStore store) {
		this.store = store;
		this.cursor = 0;
		this.total = store.getRowCount();
	}

	@Override
	public void beforeFirst() throws SQLException {
	}

	public int getType() {
		return 2;
	}

	public ColumnValue getColumnValue(int columnIndex, int type)
			throws SQLException {
		// The cursor counts from 1, so cursor 3 reads stored row 2.
		ColumnRecord col = store.getRow(cursor - 1);
		ColumnValue result = null;
		switch (columnIndex) {
		case 1:
			result = ColumnValue.of(10, col.columnName,
					null);
			break;
		case 2:
			result = ColumnValue.of(4, col.columnSize,
					null);
			break;
		case 3:
			result = ColumnValue.of(10, col.typeName,
					null);
			break;
		case 4:
			result = ColumnValue.of(10, col.remarks,
					null);
			break;
		}
		// A column index outside 1 to 4 matches no case and returns null.
		return result;
	}
}
