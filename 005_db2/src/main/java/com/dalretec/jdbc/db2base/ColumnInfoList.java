package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.db2.DrdaConnection;

import java.util.ArrayList;

/**
 * The column information of a result, one entry per column in column order.
 */
public class ColumnInfoList extends ArrayList<DrdaConnection> {
    private static String footprint = "$Revision:   1.0.0.0  $";
}
