package com.dalretec.jdbc.oraclebase;

import com.dalretec.oracleutil.CharConverter;

/**
 * JDBC description of one result column or parameter: name, SQL type, type name, precision,
 * scale, display width and nullability, as ResultSetMetaData reports them. Values of the column
 * take their SQL type, precision and scale from it.
 */
public abstract class OracleColumnBase implements BindInfo {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The column name as the query shows it, and the name the server described. */
    public String name;
    /**
     * The server's name may differ from the name the query shows.
     */
    public String declaredName;
    /** One of the ResultSetMetaData column... nullability constants. */
    public int nullable;
    public CharConverter charConverter;
    public String dataTypeName;
    public int sqlType;
    public int displayWidth;
    public int precision;
    public int scale;
    public boolean charData;
    public boolean updatable;
    public boolean streamable;
    public boolean xmlType;
    /** Non-zero for values read through a locator or a stream (LOBs, LONG, objects). */
    public int lobFlag;

    /** Back to the description of an unknown column: type OTHER, no name, nullable unknown. */
    public void initialize() {
        // Names and the type name are reset to empty strings, not null.
        name = "";
        declaredName = "";
        // Unknown, neither nullable nor not nullable.
        nullable = java.sql.ResultSetMetaData.columnNullableUnknown;
        dataTypeName = "";
        sqlType = java.sql.Types.OTHER;
        displayWidth = 0;
        precision = 0;
        scale = 0;
        charData = false;
        updatable = false;
        streamable = false;
        xmlType = false;
        lobFlag = 0;
    }

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public CharConverter getCharConverter(java.util.Properties settings) {
        // The settings are ignored; this is always the column's own converter, null until it is
        // set.
        return charConverter;
    }

    public int getSize() {
        // The buffer size is the display width; for example, displayWidth 20 gives 20.
        return getDisplaySize();
    }

    /** The Java name of the character set of the column's text. */
    public abstract String getCharsetName();

    public int getDisplaySize() {
        return displayWidth;
    }
}
