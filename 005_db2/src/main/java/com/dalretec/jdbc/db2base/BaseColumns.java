package com.dalretec.jdbc.db2base;

/**
 * The columns of a result: one BaseColumn per column, numbered from 1.
 */
public class BaseColumns {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private final BaseColumn[] columns;

    public BaseColumns(int count) {
        columns = new BaseColumn[count];
        for (int i = 0; i < count; i++) {
            columns[i] = new BaseColumn();
        }
    }

    public BaseColumn getColumn(int column) {
        return columns[column - 1];
    }

    /** The number of columns; from the given column on, counted from 0. */
    public int getCount(int from) {
        return columns.length - from;
    }
}
