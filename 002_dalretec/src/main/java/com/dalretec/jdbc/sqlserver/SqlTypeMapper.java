package com.dalretec.jdbc.sqlserver;

import java.sql.Types;

/**
 * Turns the data type the server's catalog procedures report (an ODBC type number) into the JDBC
 * type. The types SQL Server 2008 added come from servers before TDS 7.3 as nvarchar and are told
 * apart by their type name.
 */
public final class SqlTypeMapper
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private SqlTypeMapper()
    {
    }

    public static short toJdbcType(short sqlType, String typeName, SQLServerImplConnection connection)
    {
        // A null type name counts as empty, so none of the name checks below match and the ODBC
        // type is kept.
        String name = typeName == null ? "" : typeName.trim().toLowerCase();
        // Only the first word of the name counts. After trim a space is never at index 0, so any
        // space found cuts the name.
        int space = name.indexOf(' ');
        if (space > 0)
            name = name.substring(0, space);            // "int identity" is an int
        switch (sqlType) {
            case 9:                                     // SQL_DATE (ODBC 2)
                return Types.DATE;
            case 10:                                    // SQL_TIME (ODBC 2)
                return Types.TIME;
            case 11:                                    // SQL_TIMESTAMP (ODBC 2)
                return Types.TIMESTAMP;
            case -11:                                   // SQL_GUID
                return Types.CHAR;
            case -150:                                  // SQL_SS_VARIANT
                return Types.VARCHAR;
            case -151:                                  // SQL_SS_UDT
                return Types.VARBINARY;
            case -152:                                  // SQL_SS_XML
                return Types.LONGNVARCHAR;
            case -154:                                  // SQL_SS_TIME2
                // time(n) is TIME only when the connection asks for it, otherwise TIMESTAMP, the
                // same as the text form below.
                return connection.useTimeVariantType ? (short) Types.TIME : (short) Types.TIMESTAMP;
            case -155:                                  // SQL_SS_TIMESTAMPOFFSET
                // -155 has no java.sql.Types constant and is passed on as it is.
                return -155;
            // Older servers report the new date and time types as text, so only the name tells
            // them apart. For example, nvarchar named "datetime2" becomes TIMESTAMP.
            case Types.NVARCHAR:
            case Types.VARCHAR:
                if (name.equals("date"))
                    return Types.DATE;
                if (name.equals("time"))
                    return connection.useTimeVariantType ? (short) Types.TIME : (short) Types.TIMESTAMP;
                if (name.equals("datetime2"))
                    return Types.TIMESTAMP;
                if (name.equals("datetimeoffset"))
                    return -155;
                return sqlType;
            default:
                return sqlType;
        }
    }
}
