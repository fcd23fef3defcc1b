/*
 * Adjusts rows of the generic metadata result set. When metaDataFunction is 9, advance turns a row
 * whose seventh column says NO into four rows, one per PRIVILEGES entry, and getColumnValue
 * answers column 7 with the current privilege. For the columns isDateColumn selects, the type
 * string in column 6 is parsed once per row into a timestamp type, format, length and fractional
 * precision, which replace the stored values. Null first columns, and null fifth columns for some
 * functions, come back as empty strings.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseAccessor;

import java.sql.SQLException;
import java.sql.Types;

public class OracleMetaDataResultSet extends GenericMetaDataResultSet {

    private static String footprint = "$Revision: #5 $";

    /**
     * Column 7 value for function 9; privilegeIndex is -1 when the next advance must read a new
     * underlying row, otherwise the next PRIVILEGES entry to return.
     */
    private String privilege;
    int privilegeIndex;

    private int timestampType;
    private int timestampLength;
    private int fractionalPrecision;
    private String timestampFormat;

    /**
     * 0 means the current row's type string is not parsed yet, 1 a TIMESTAMP type, 2 any other
     * type.
     */
    private int timestampMode;

    final static String[] PRIVILEGES = { "INSERT", "REFERENCES", "SELECT", "UPDATE" };

    public OracleMetaDataResultSet(MetaDataStatement context) {

        super(context);

        privilegeIndex = -1;
        privilege = "";
        mode = 1;
    }

    @Override
    public boolean advance(int node) throws SQLException {

        if (context.metaDataFunction == 9) {
            // Example: a NO row yields INSERT now, then REFERENCES, SELECT and UPDATE on the next
            // three calls without moving the underlying cursor; YES yields one SELECT row, and any
            // other text is passed through.
            if (privilegeIndex == -1) {
                if (!super.advance(node))
                    return false;
                String grantable = super.getBindValues()[6].datum.getString(10, exceptions);
                if (grantable.equalsIgnoreCase("NO")) {
                    privilege = PRIVILEGES[0];
                    privilegeIndex = 1;
                } else if (grantable.equalsIgnoreCase("YES")) {
                    privilege = "SELECT";
                } else {
                    privilege = grantable;
                }
                return true;
            } else {
                // Expand a "NO" row into one row per privilege
                privilege = PRIVILEGES[privilegeIndex++];
                // Reaching 4 resets the index so the following call reads the next underlying row.
                if (privilegeIndex == PRIVILEGES.length)
                    privilegeIndex = -1;
                return true;
            }
        } else {
            // Cleared per row so getColumnValue parses the new row's type string.
            timestampMode = 0;
            return super.advance(node);
        }
    }

    @Override
    public BaseAccessor getColumnValue(int col, int nullrep) throws SQLException {

        MetaDataStatement context = statement;
        ColumnDescriptor values[] = super.getBindValues();
        ColumnDescriptor value = values[col - 1];

        MetaDataValue value_obj = null;

        if (isDateColumn(col)) {
            if (timestampMode == 0) { // check if column is a TIMESTAMP
                String type = values[5].datum.getString(-1, exceptions);

                // A quoted type name, or one without TIMESTAMP, is treated as a plain type and
                // left to the generic path.
                if (type.charAt(0) == '"') {
                    timestampMode = 2;
                } else {
                    int timestampIndex;
                    if ((timestampIndex = type.indexOf("TIMESTAMP")) == -1) {
                        timestampMode = 2;
                    } else {
                        timestampMode = 1;

                        // Get fractional precision and remove it
                        // from the type string

                        int paren1Index = type.indexOf('(', timestampIndex);
                        int paren2Index;

                        if (paren1Index == -1) {
                            fractionalPrecision = 6;
                            timestampFormat = type;
                        } else {
                            paren2Index = type.indexOf(')', paren1Index);
                            String precision = type.substring(
                                    paren1Index + 1, paren2Index);
                            fractionalPrecision = Integer.parseInt(precision);

                            StringBuilder s = new StringBuilder(type);
                            s.delete(paren1Index, paren2Index + 1);
                            timestampFormat = s.toString();
                        }

                        // && binds tighter, so this means no TIME ZONE and no TZ, or LOCAL
                        // anywhere; such types are TIMESTAMP with length 19, or 20 plus precision,
                        // which is 26 for precision 6.
                        if (type.indexOf("TIME ZONE") == -1
                                && type.indexOf("TZ") == -1
                                || type.indexOf("LOCAL") != -1) {
                            if (fractionalPrecision == 0) {
                                timestampLength = 19;
                            } else {
                                timestampLength = 20 + fractionalPrecision;
                            }
                            timestampType = Types.TIMESTAMP;
                        } else if (statement.connection.timestampTzAsTimestamp) {
                            timestampType = Types.TIMESTAMP;
                            timestampLength = 26;
                        } else {
                            timestampType = Types.VARCHAR;
                            if (fractionalPrecision == 0) {
                                timestampLength = 26;
                            } else {
                                timestampLength = 27 + fractionalPrecision;
                            }
                        }
                    }
                }
            }

            // Columns 5 to 9 are answered from the parsed values and returned at once, skipping
            // the null handling below; the precision columns are null for VARCHAR.
            if (timestampMode == 1) {
                switch (col) {
                case 5:
                    value_obj = valueFactory.createIntValue();
                    value_obj.setInt(timestampType);
                    break;
                case 6:
                    value_obj = valueFactory.createStringValue();
                    value_obj.setString(timestampFormat);
                    break;
                case 7:
                    value_obj = valueFactory.createIntValue();
                    value_obj.setInt(timestampLength);
                    break;
                case 8:
                case 9:
                    if (timestampType == Types.TIMESTAMP) {
                        value_obj = valueFactory.createIntValue();
                        value_obj.setInt(fractionalPrecision);
                    } else {
                        value_obj = valueFactory.createIntValue();
                        value_obj.setNull();
                    }
                    break;
                }
                return value_obj;
            }
        }

        // Null column 1 for the listed functions, and null column 5 for functions 10 to 12, become
        // empty strings rather than nulls.
        if (value.datum.isNull) {
            if (col == 1 && (context.metaDataFunction == 1
                    || context.metaDataFunction == 2
                    || context.metaDataFunction == 5
                    || context.metaDataFunction == 6
                    || context.metaDataFunction == 16
                    || context.metaDataFunction == 9
                    || context.metaDataFunction == 14
                    || context.metaDataFunction == 12
                    || context.metaDataFunction == 11
                    || context.metaDataFunction == 10
                    || context.metaDataFunction == 8
                    || context.metaDataFunction == 13)) {
                value_obj = valueFactory.createStringValue();
                value_obj.setString("");
                return value_obj;
            } else if (col == 5 && (
                    context.metaDataFunction == 12
                    || context.metaDataFunction == 11
                    || context.metaDataFunction == 10)) {
                value_obj = valueFactory.createStringValue();
                value_obj.setString("");
                return value_obj;
            }
        }

        // Replaces the stored column 7 with the privilege chosen by advance.
        if (col == 7 && context.metaDataFunction == 9) {
            value_obj = valueFactory.createStringValue();
            value_obj.setString(privilege);
            return value_obj;
        }

        return super.getColumnValue(col, nullrep);
    }

    /**
     * Function 2 uses columns 5, 6, 7 and 9; function 21 uses 5, 6, 7 and 8; every other function
     * has none.
     */
    final boolean isDateColumn(int col) {

        MetaDataStatement context = statement;
        if (context.metaDataFunction == 2) {
            if (col == 5 || col == 6 || col == 7 || col == 9)
                return true;
        }
        if (context.metaDataFunction == 21) {
            if (col == 5 || col == 6 || col == 7 || col == 8)
                return true;
        }
        return false;
    }

}
