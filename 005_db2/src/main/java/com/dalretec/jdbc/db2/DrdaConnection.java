package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.db2.drda.DrdaRequestState;

/**
 * What a result's metadata reports of one column, taken from the column's descriptor: the kind
 * of its name (nameKind 1 for a ROWID), and the descriptor's values the cursor and the row
 * layout need.
 */
public class DrdaConnection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public int nameKind;
    public boolean returnsRows;
    public int savedColumns;
    public boolean forUpdate;
    public int updatable;
    public int savedCount;
    public String cursorName;
    public String packageName;
    public com.dalretec.db2util.CcsidConverter requestBuffer;
    public String sqlText;
    public String paramPrefix;
    public String paramSuffix;
    public boolean legacy;
    /** The column's name and SQL type as described. */
    public String name;
    public int sqlType;
    public int precision;
    public int scale;
    /** True when the column can identify its row (a key) on a server with simple keys. */
    public boolean keyColumn;

    /** Takes the column's name and type from its descriptor. */
    public static void applyDescriptor(DrdaConnection info, DrdaRequestState req, boolean simpleKeys) {
        info.name = req.name;
        info.sqlType = req.sqlType;
        info.precision = req.precision;
        info.scale = req.scale;
        info.keyColumn = simpleKeys && req.forUpdate;
    }
}
