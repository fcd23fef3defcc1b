/*
 * Fills one column's metadata in the constructor from a ParameterValue: the flags come first, then
 * a switch on the low byte of the type code calls set, which fixes the type name, JDBC type,
 * precision, scale and display size together. After the switch the JDBC type goes through
 * SqlTypeMapper, and the signed, currency and scale flags are worked out from the mapped type and
 * the name, so they must stay after both steps.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseColumn;

import java.sql.Types;

/**
 * A column of a SQL Server result as COLMETADATA describes it: its TDS type, length, precision
 * and scale give the type name, the JDBC type (through SqlTypeMapper), precision, scale and
 * display size; flag bit 0 tells whether it is nullable, bit 4 whether it is an identity.
 */
final class SQLServerColumn extends BaseColumn
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    SQLServerColumn(SQLServerImplConnection conn, ParameterValue p)
    {
        columnLabel = p.name;
        // Bit 0 gives 1 (ResultSetMetaData.columnNullable) when set, else 0 (columnNoNulls).
        nullable = (p.flags & 1) != 0 ? 1 : 0;
        autoIncrement = (p.flags & 0x10) != 0;          // fIdentity
        // Identity columns are reported as not writable.
        writable = !autoIncrement;
        searchable = true;
        int len = p.length;
        switch (p.typeCode & 0xFF) {
            case 0x30: set("tinyint", Types.TINYINT, 3, 0); break;
            case 0x34: set("smallint", Types.SMALLINT, 5, 0); break;
            case 0x38: set("int", Types.INTEGER, 10, 0); break;
            case 0x7F: set("bigint", Types.BIGINT, 19, 0); break;
            // The length tells the width here: 1, 2 and 4 give tinyint, smallint and int, and
            // every other length, 8 included, falls to bigint.
            case 0x26:
                if (len == 1) set("tinyint", Types.TINYINT, 3, 0);
                else if (len == 2) set("smallint", Types.SMALLINT, 5, 0);
                else if (len == 4) set("int", Types.INTEGER, 10, 0);
                else set("bigint", Types.BIGINT, 19, 0);
                break;
            case 0x32:
            case 0x68: set("bit", Types.BIT, 1, 0); break;
            case 0x3B: set("real", Types.REAL, 7, 0); break;
            case 0x3E: set("float", Types.DOUBLE, 15, 0); break;
            // A width of 4 is real; any other width is reported as float (DOUBLE).
            case 0x6D: if (len == 4) set("real", Types.REAL, 7, 0); else set("float", Types.DOUBLE, 15, 0); break;
            case 0x3C: set("money", Types.DECIMAL, 19, 4); break;
            case 0x7A: set("smallmoney", Types.DECIMAL, 10, 4); break;
            case 0x6E: if (len == 4) set("smallmoney", Types.DECIMAL, 10, 4); else set("money", Types.DECIMAL, 19, 4); break;
            case 0x3D: set("datetime", Types.TIMESTAMP, 23, 3); break;
            case 0x3A: set("smalldatetime", Types.TIMESTAMP, 16, 0); break;
            case 0x6F: if (len == 4) set("smalldatetime", Types.TIMESTAMP, 16, 0); else set("datetime", Types.TIMESTAMP, 23, 3); break;
            // The precision is len as it stands; with len 10 and scale 2, set makes the display
            // size 12.
            case 0x6A: set("decimal", Types.DECIMAL, len, p.scale); break;
            case 0x6C: set("numeric", Types.NUMERIC, len, p.scale); break;
            case 0x28: set("date", Types.DATE, 10, 0); break;
            // Eight characters for hh:mm:ss, plus the point and one per fraction digit: scale 3
            // gives precision 12, scale 0 gives 8.
            case 0x29: set("time", -154, p.scale > 0 ? 9 + p.scale : 8, p.scale); break;
            case 0x2A: set("datetime2", Types.TIMESTAMP, p.scale > 0 ? 20 + p.scale : 19, p.scale); break;
            case 0x2B: set("datetimeoffset", -155, p.scale > 0 ? 27 + p.scale : 26, p.scale); break;
            // A length of 0xFFFF marks the max form, reported as the long type with
            // Integer.MAX_VALUE.
            case 0xA7: if (len == 0xFFFF) set("varchar", Types.LONGVARCHAR, Integer.MAX_VALUE, 0); else set("varchar", Types.VARCHAR, len, 0); break;
            case 0xAF: set("char", Types.CHAR, len, 0); break;
            // The length is in bytes, halved to characters: len 100 gives 50.
            case 0xE7: if (len == 0xFFFF) set("nvarchar", Types.LONGNVARCHAR, Integer.MAX_VALUE / 2, 0); else set("nvarchar", Types.NVARCHAR, len / 2, 0); break;
            case 0xEF: set("nchar", Types.NCHAR, len, 0); break;
            case 0xAD: set("binary", Types.BINARY, len, 0); break;
            case 0xA5: if (len == 0xFFFF) set("varbinary", Types.LONGVARBINARY, Integer.MAX_VALUE, 0); else set("varbinary", Types.VARBINARY, len, 0); break;
            case 0x23: set("text", Types.LONGVARCHAR, Integer.MAX_VALUE, 0); break;
            case 0x63: set("ntext", Types.LONGNVARCHAR, Integer.MAX_VALUE / 2, 0); break;
            case 0x22: set("image", Types.LONGVARBINARY, Integer.MAX_VALUE, 0); break;
            case 0x62: set("sql_variant", -150, 8000, 0); break;
            default: set("unknown", Types.OTHER, len, 0); break;
        }
        // Mapped after the switch; the flags below test this mapped type, not the one set chose.
        sqlType = SqlTypeMapper.toJdbcType((short) sqlType, typeName, conn);
        signed = sqlType == Types.SMALLINT || sqlType == Types.INTEGER || sqlType == Types.BIGINT
            || sqlType == Types.REAL || sqlType == Types.DOUBLE || sqlType == Types.DECIMAL || sqlType == Types.NUMERIC;
        currency = typeName.endsWith("money");
        caseSensitive = false;
        // Only REAL and DOUBLE are reported without a scale.
        hasScale = sqlType != Types.REAL && sqlType != Types.DOUBLE;
    }

    private void set(String name, int type, int precision, int scale)
    {
        typeName = name;
        sqlType = type;
        this.precision = precision;
        this.scale = scale;
        // Decimal and numeric add 2 to the precision for sign and point: money, precision 19,
        // shows 21.
        displaySize = type == Types.DECIMAL || type == Types.NUMERIC ? precision + 2 : precision;
    }
}
