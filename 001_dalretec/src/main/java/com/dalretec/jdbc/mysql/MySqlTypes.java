/*
 * Translates between MySQL field type ids, MySQL type names and java.sql.Types codes. jdbcTypeOf
 * is the base table, and jdbcTypeOfName maps most names onto a field id and defers to it. Only the
 * blob, text, binary and a few alias names return Types constants directly. mysqlTypeFor goes the
 * other way for parameters, consulting the connection for the character group. The two directions
 * do not invert each other: Types.BIT goes to field id 3, which comes back as INTEGER.
 */
package com.dalretec.jdbc.mysql;

import java.sql.Types;

/**
 * Mapping of MySQL and JDBC types.
 */
final class MySqlTypes {

    //- PUBLIC

    public static String footprint = "$Revision: #2 $";
    /**
     * Returns the JDBC type for the given MySQL field type number.
     * @param mysqlType MySQL field type id.
     * @return JDBC type id.
     */
    static int jdbcTypeOf(int mysqlType){
        // VARCHAR is the fallback for any id not listed in the switch, for example 17 or 245.
        int jdbcType = Types.VARCHAR;

        switch (mysqlType) {
            // Ids 0 and 246 both give DECIMAL.
            case 0 :
            case 246 :
                jdbcType = Types.DECIMAL;
                break;

            case 1 :
                jdbcType = Types.TINYINT;
                break;

            case 2 :
                jdbcType = Types.SMALLINT;
                break;

            // Ids 3 and 9 both give INTEGER, and 7 and 12 both give TIMESTAMP, so a JDBC type
            // cannot be traced back to a single id.
            case 3 :
                jdbcType = Types.INTEGER;
                break;

            case 4 :
                jdbcType = Types.REAL;
                break;

            case 5 :
                jdbcType = Types.DOUBLE;
                break;

            case 6 :
                jdbcType = Types.NULL;
                break;

            case 7 :
                jdbcType = Types.TIMESTAMP;
                break;

            case 8 :
                jdbcType = Types.BIGINT;
                break;

            case 9 :
                jdbcType = Types.INTEGER;
                break;

            case 10 :
                jdbcType = Types.DATE;
                break;

            case 11 :
                jdbcType = Types.TIME;
                break;

            case 12 :
                jdbcType = Types.TIMESTAMP;
                break;

            case 13 :
                jdbcType = Types.SMALLINT;
                break;

            case 14 :
                jdbcType = Types.DATE;
                break;

            case 15 :
                jdbcType = Types.VARCHAR;
                break;

            case 16 :
                jdbcType = Types.BINARY;
                break;

            case 247 :
                jdbcType = Types.VARCHAR;
                break;

            case 248 :
                jdbcType = Types.VARCHAR;
                break;

            case 249 :
                jdbcType = Types.VARBINARY;
                break;

            case 250 :
                jdbcType = Types.LONGVARBINARY;
                break;

            // Ids 250 through 252 all give LONGVARBINARY, while 249 gives VARBINARY and 16 gives
            // BINARY.
            case 251 :
                jdbcType = Types.LONGVARBINARY;
                break;

            case 252 :
                jdbcType = Types.LONGVARBINARY;
                break;

            case 253 :
                jdbcType = Types.VARCHAR;
                break;

            // 254 is the only id giving CHAR; 15, 247, 248 and 253 give VARCHAR.
            case 254 :
                jdbcType = Types.CHAR;
                break;

            default :
                jdbcType = Types.VARCHAR;
        }

        return jdbcType;
    }


    /**
     * Returns the JDBC type value of the MySQL type field id of the type name.
     * @param typeName MySQL type name (case insensitive)
     * @return JDBC type id.
     * @see Types
     */
    static int jdbcTypeOfName(String typeName){

        // typeName must not be null, since equalsIgnoreCase is called on it. Matching is
        // whole-string and case-insensitive, so a name with a length suffix such as VARCHAR(20)
        // falls through to Types.OTHER.
        if (typeName.equalsIgnoreCase("TINYINT")) {
            return jdbcTypeOf(1);
        } else if (typeName.equalsIgnoreCase("SMALLINT")) {
            return jdbcTypeOf(2);
        } else if (typeName.equalsIgnoreCase("MEDIUMINT")) {
            return jdbcTypeOf(9);
        } else if (typeName.equalsIgnoreCase("INT") ||
                   typeName.equalsIgnoreCase("INTEGER")) {
            return jdbcTypeOf(3);
        } else if (typeName.equalsIgnoreCase("BIGINT")) {
            return jdbcTypeOf(8);
        } else if (typeName.equalsIgnoreCase("INT24")) {
            return jdbcTypeOf(9);
        } else if (typeName.equalsIgnoreCase("REAL")) {
            // REAL goes through id 5 and so returns DOUBLE, while FLOAT goes through id 4 and
            // returns REAL.
            return jdbcTypeOf(5);
        } else if (typeName.equalsIgnoreCase("FLOAT")) {
            return jdbcTypeOf(4);
        } else if (typeName.equalsIgnoreCase("DECIMAL")) {
            return jdbcTypeOf(0);
        } else if (typeName.equalsIgnoreCase("NUMERIC")) {
            return jdbcTypeOf(0);
        } else if (typeName.equalsIgnoreCase("DOUBLE")) {
            return jdbcTypeOf(5);
        } else if (typeName.equalsIgnoreCase("CHAR")) {
            return jdbcTypeOf(254);
        } else if (typeName.equalsIgnoreCase("VARCHAR")) {
            return jdbcTypeOf(253);
        } else if (typeName.equalsIgnoreCase("DATE")) {
            return jdbcTypeOf(10);
        } else if (typeName.equalsIgnoreCase("TIME")) {
            return jdbcTypeOf(11);
        } else if (typeName.equalsIgnoreCase("YEAR")) {
            // YEAR goes through id 13 and returns SMALLINT; TIMESTAMP (id 7) and DATETIME (id 12)
            // both return TIMESTAMP.
            return jdbcTypeOf(13);
        } else if (typeName.equalsIgnoreCase("TIMESTAMP")) {
            return jdbcTypeOf(7);
        } else if (typeName.equalsIgnoreCase("DATETIME")) {
            return jdbcTypeOf(12);
        } else if (typeName.equalsIgnoreCase("TINYBLOB")) {
            // Blob and text names return Types constants directly rather than going through a
            // field id.
            return Types.LONGVARBINARY;
        } else if (typeName.equalsIgnoreCase("BLOB")) {
            return Types.LONGVARBINARY;
        } else if (typeName.equalsIgnoreCase("MEDIUMBLOB")) {
            return Types.LONGVARBINARY;
        } else if (typeName.equalsIgnoreCase("LONGBLOB")) {
            return Types.LONGVARBINARY;
        } else if (typeName.equalsIgnoreCase("TINYTEXT")) {
            return Types.LONGVARCHAR;
        } else if (typeName.equalsIgnoreCase("TEXT")) {
            return Types.LONGVARCHAR;
        } else if (typeName.equalsIgnoreCase("MEDIUMTEXT")) {
            return Types.LONGVARCHAR;
        } else if (typeName.equalsIgnoreCase("LONGTEXT")) {
            return Types.LONGVARCHAR;
        } else if (typeName.equalsIgnoreCase("ENUM")) {
            // ENUM and SET go through ids 247 and 248 and both return VARCHAR; BIT goes through 16
            // and returns BINARY.
            return jdbcTypeOf(247);
        } else if (typeName.equalsIgnoreCase("SET")) {
            return jdbcTypeOf(248);
        } else if (typeName.equalsIgnoreCase("BIT")) {
            return jdbcTypeOf(16);
        } else if (typeName.equalsIgnoreCase("VARBINARY")) {
            return Types.VARBINARY;
        } else if (typeName.equalsIgnoreCase("BINARY")) {
            return Types.BINARY;
        } else if (typeName.equalsIgnoreCase("LONG VARBINARY")) {
            return Types.LONGVARBINARY;
        } else if (typeName.equalsIgnoreCase("LONG VARCHAR")) {
            return Types.LONGVARCHAR;
        } else if (typeName.equalsIgnoreCase("BOOL") || typeName.equalsIgnoreCase("BOOLEAN")) {
            // BOOL and BOOLEAN are reported as TINYINT.
            return Types.TINYINT;
        } else if (typeName.equalsIgnoreCase("DOUBLE PRECISION")) {
            return Types.DOUBLE;
        } else {
            // Any name not matched above yields Types.OTHER rather than an exception.
            return Types.OTHER;
        }

    }

    /**
     *  Returns the MySQL type for the given JDBC type number.
     *
     */

    static int mysqlTypeFor(MySQLImplConnection connection, int jdbcType){
        int typeNumber;

        // The returned value is a MySQL field type id, the same numbering jdbcTypeOf reads.
        switch (jdbcType){
            // These long and large-object character types, together with the literal -10, are all
            // sent as id 253.
            case Types.LONGNVARCHAR:
            case -10:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                typeNumber = 253;
                break;
            case Types.NCHAR:
            case Types.ROWID:
            case Types.BINARY:
            case Types.CHAR:
                // connection is dereferenced only in this branch. With either flag set the result
                // is 253, otherwise 254. Types.CHAR with both flags false therefore comes back
                // through jdbcTypeOf as CHAR.
                typeNumber = connection.mapsCharToVarString() ||
                             connection.supportsExtendedTypes() ? 253 :
                                                                  254;
                break;
            case Types.NVARCHAR:
            case Types.VARBINARY:
            case Types.VARCHAR:
                typeNumber = 253;
                break;
            case Types.BIT:
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.BOOLEAN:
                // All small integer types and booleans widen to id 3; BIGINT alone keeps id 8.
                typeNumber = 3;
                break;
            case Types.BIGINT:
                typeNumber = 8;
                break;
            case Types.LONGVARBINARY:
            case Types.BLOB:
                typeNumber = 252;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                typeNumber = 246;
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                // FLOAT and DOUBLE both use id 5, which jdbcTypeOf reads back as DOUBLE; REAL uses
                // 4.
                typeNumber = 5;
                break;
            case Types.REAL:
                typeNumber = 4;
                break;
            case Types.DATE:
                typeNumber = 10;
                break;
            case Types.TIME:
                typeNumber = 11;
                break;
            case Types.TIMESTAMP:
                typeNumber = 12;
                break;
            default:
                // Any other code, including Types.OTHER or Types.ARRAY, falls back to id 252.
                typeNumber = 252;
        }

        return typeNumber;
    }

}
