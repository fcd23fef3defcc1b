package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.CallSyntax;
import com.dalretec.jdbc.oraclebase.DateTimeLiteral;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.SqlFunction;
import com.dalretec.jdbc.oraclebase.SqlToken;
import com.dalretec.jdbc.oraclebase.SqlTokenizer;
import com.dalretec.jdbc.oraclebase.SqlTranslator;

/**
 * Rewrites escape syntax, date literals and outer joins into Oracle SQL text. Several results
 * depend on connection.serverVersion.
 */
public class OracleSqlTranslator extends SqlTranslator {
    private static String footprint = "$Revision: #2 $";

    // the implemented connection
    private OracleImplConnection connection = null;

    // the constructor
    public OracleSqlTranslator(OracleImplConnection connection) {
        super();
        this.connection = connection;
    }

    /**
     * determines the bind type according to the datatype
     */
    @Override
    public int getBindType(int cType) {
        // Every type gets bind type 2 except 8212, and 8208 when the server version is outside the
        // range tested below.
        int bindType = 0;

        // this here determines the bindtype of a sql data type
        switch (cType) {
        case 8193:
        case 8194:
        case 8196:
            bindType = 2;
            break;
        case 8200:
            bindType = 2;
            break;
        case 8208:
            // the bind type depends on whether the server is an Oracle 8.x
            if (connection.serverVersion >= 800000000 && connection.serverVersion < 900000000)
                bindType = 2;
            else
                bindType = 1;
            break;
        case 8209:
            bindType = 2;
            break;
        case 8210:
            bindType = 2;
            break;
        case 8212:
            bindType = 1;
            break;
        default:
            bindType = 2;
            break;
        }
        return bindType;
    }

    /**
     * This function inserts the Oracle outer join marker (+) into the
     * where clause according to the passed join type.
     */
    @Override
    public void appendOuterJoinMarker(StringBuilder where, int clauseOpcode) {
        SqlToken token;
        SqlTokenizer parser;
        int pos = 0;

        // Let's see if this one is easy.
        if (clauseOpcode == INNER_JOIN) {
            // All good, no markers needed
            return;
        }

        // The tokenizer reads a snapshot of the clause. Inserts into the builder do not move the
        // tokens, so pos has to be kept in step by hand.
        parser = new SqlTokenizer();
        parser.setInput(where.toString(),
                    '\'',
                    '"');

        // Since we're modifying, we have to track the
        // position in our string builder.  The NEXT
        // unread token when we see a column is at pos + +(token length)
        for (;;) {
            token = parser.nextToken();
            // Scanning stops at the first token starting with ')', so a marker never goes past the
            // closing parenthesis.
            if (token.type == SqlToken.END ||
                token.text.charAt(0) == ')') {
                // Done now
                break;
            } else {
                pos += token.text.length();
                if (token.text.charAt(0) == '=' && clauseOpcode == RIGHT_JOIN) {
                    //
                    // For this type of join, we need to go one back to insert the operator
                    // hence substract 1
                    where.insert(pos - 1, " (+) ");
                    // The five inserted characters shift everything after them, so every later
                    // token position moves by 5.
                    pos += 5;
                }
            }
        }

        // Stick a (+) at end of result
        if (clauseOpcode == LEFT_JOIN)
        where.insert(pos, " (+)");
        return;
    }

    /**
     * This function builds the statement to be sent to the backend
     * for the execution the stored procedure with input and output
     * parameters.
     */
    @Override
    public String buildCallStatement(CallSyntax callSyntax) {
        String result = new String("BEGIN ");

        // Build begin block

        // Is there an output parameter (parameter 1) ?
        if (callSyntax.getCallType() == 8210) {
            result += " ? := ";
        }

        // Call now
        result += callSyntax.getProcedureName() + " (" + callSyntax.getArguments() + ") ; ";
        result += "END;";

        return result;
    }

    /**
     * This function encodes a dateTime string suitable for shipping
     * to the server.
     */
    @Override
    public String formatDateLiteral(DateTimeLiteral dateTime) {
        String result = null;

        switch (dateTime.getSqlType()) {

        case 8194:
            result = "to_date('" + dateTime.getDate() +"','YYYY-MM-DD')";
            break;
        case 8193:
            // Mappings 0 and 2 attach the time to today's date and mapping 1 attaches it to
            // 1970-01-01. Any other value leaves the result null.
            switch (((OracleConnection)connection).baseConnection.getTimestampMapping()) {
            case 0:
            case 2:

                result = "to_date(to_char(sysdate,'YYYY-MM-DD') || ' ' || '"
                         + dateTime.getTime() + "','YYYY-MM-DD HH24:MI:SS')";
                break;
            case 1:
                result = "to_date('1970-01-01 ' || '"
                         + dateTime.getTime() + "','YYYY-MM-DD HH24:MI:SS')";
                break;
            default:
                break;
            }
            break;

            // timestamp
        default:
            // with fractional seconds
            String fraction = dateTime.getFraction();
            if (fraction != null && fraction.length() > 0) {
                // From 900000000 on, the fraction is kept with to_timestamp and the FF format.
                if (connection.serverVersion >= 900000000) {
                    result = "to_timestamp('"
                             + dateTime.getTimestamp()
                             + "','YYYY-MM-DD HH24:MI:SS.FF')";
                } else {
                    // older servers get a warning and the fraction is dropped
                    warnings.add(7005);
                    String stringDate = dateTime.getTimestamp();
                    // Everything from the last '.' is cut off. "... 04:05:06.789" becomes "...
                    // 04:05:06". A non-empty fraction is assumed to mean the text contains a '.'.
                    stringDate = stringDate.substring(0,stringDate.lastIndexOf("."));
                    result = "to_date('"
                             + stringDate
                             + "','YYYY-MM-DD HH24:MI:SS')";
                }
            } else {
                result = "to_date('" +
                         (dateTime.getTimestamp()) +
                         "','YYYY-MM-DD HH24:MI:SS')";
            }
        }

        return result;
    }

    /**
     * This function returns a version of the passed-in
     * function which is mapped to vendor specific syntax.
     */
    @Override
    public String translateFunction(SqlFunction function) {
        String result;

        // Convert fn expresions to Oracle functions
        switch (function.getFunctionId()) {
        // These ids have the same name in Oracle. The name is lowercased and the argument list is
        // passed through unchanged.
        case 0:
        case 2:
        case 13:
        case 27:
        case 29:
        case 39:
        case 41:
        case 48:
        case 55:
        case 56:
        case 58:
        case 59:
        case 60:
        case 62:
        case 64:
            // same function in Oracle, passed on in lower case
            result = function.getName().toLowerCase() + "(" + function.getArguments() + ")";
            break;

        case 7:
            // CEILING becomes CEIL
            result = "ceil(" + function.getArguments() + ")";
            break;

        case 12:
            // CONVERT becomes partial TO_ i.e. TO_CHAR
            {
                // Argument 1 is the value and argument 2 is the target type name. Numbering starts
                // at 1.
                String sqlType = function.getArgument(2).toString();

                // The unbraced else belongs to the version check, so DATE and TIMESTAMP never
                // reach the CHAR test.
                if (sqlType.equals("DATE") || sqlType.equals("TIMESTAMP"))
                    if (connection.serverVersion >= 900000000 )
                        result = "TO_TIMESTAMP(" + function.getArgument(1) +",'YYYY-MM-DD HH24:MI:SS.FF')";
                    else
                        result = "TO_DATE(" + function.getArgument(1) + "," + "'YYYY-MM-DD')";
                else if (sqlType.equals("CHAR") || sqlType.equals("VARCHAR"))
                    result = "TO_CHAR(" + function.getArgument(1) + ")";
                else if ( sqlType.equals("BINARY") ||
                          sqlType.equals("VARBINARY") ||
                          sqlType.equals("LONGVARBINARY") ||
                          sqlType.equals("TIME") ||
                          sqlType.equals("WCHAR") ||
                          sqlType.equals("WVARCHAR") ||
                          sqlType.equals("WLONGVARCHAR") ||
                          sqlType.equals("LONGVARCHAR")) {
                    // These types stay a convert call, with the type name lowercased.
                    result = "convert(" +
                             function.getArgument(1) +
                             "," +
                             sqlType.toLowerCase() +
                             ")";
                }
                else
                    result = "TO_NUMBER(" + function.getArgument(1) + ")";
            }
            break;

        case 14:
            // COT becomes 1/TAN
            result = "(1/tan(" + function.getArguments() + "))";
            break;

        case 46:
            // PI returns value of pi
            result = 3.14159265358979 + "";
            break;

        case 67:
            // TRUNCATE becomes TRUNC
            result = "trunc(" + function.getArguments() + ")";
            break;

        case 8:
            // CHAR becomes CHR
            result = "chr(" + function.getArguments() + ")";
            break;

        case 11:
            // CONCAT becomes ||
            result = function.getArgument(1) + " || " + function.getArgument(2);
            break;

        case 33:
            // LCASE becomes LOWER
            result = "lower(" + function.getArguments() + ")";
            break;

        case 34:
            // LEFT becomes SUBSTR
            result = "substr(" + function.getArgument(1) + ",1," + function.getArgument(2) + ")";
            break;

        case 35:
            // LENGTH gets a little complicated to mimic result
            result = "length(rtrim(" + function.getArguments() + "))";
            break;

        case 36:
            // LOCATE becomes INSTR
            {
                String startPos;

                // LOCATE(needle, haystack[, start]) becomes instr(haystack, needle, start). The
                // first two arguments swap places and the start defaults to 1.
                if (function.getArgumentCount() < 3)
                    startPos = "1";
                else
                    startPos = function.getArgument(3).toString();
                result = "instr(" + function.getArgument(2) + "," + function.getArgument(1) + "," + startPos + ")";
            }
            break;

        case 53:
            // REPLACE
            result = "replace(" + function.getArguments() + ")";
            break;

        case 61:
            // SPACE becomes RPAD of ' '
            result = "rpad(' '," + function.getArguments() + ")";
            break;

        case 63:
            // SUBSTRING becomes SUBSTR
            result = "substr(" + function.getArguments() + ")";
            break;

        case 68:
            // UCASE becomes UPPER
            result = "upper(" + function.getArguments() + ")";
            break;

        case 31:
            // IFNULL becomes NVL
            result = "nvl(" + function.getArguments() + ")";
            break;

        case 69:
            // SYSTEM_USER becomes USER
            result = "user";
            break;

        case 30:
            // ODBC datepart HOUR (HOUR_OF_DAY in ODBC 2.0) becomes TO_NUMBER ('HH24') i.e.
            result = "to_number(to_char(" + function.getArguments() + ",'HH24'))";
            break;

        case 40:
            // ODBC datepart MINUTE becomes TO_NUMBER('MI')
            result = "to_number(to_char(" + function.getArguments() + ",'MI'))";
            break;

        case 57:
            // ODBC datepart SECOND becomes TO_NUMBER ('SS')
            result = "to_number(to_char(" + function.getArguments() + ",'SS'))";
            break;

        case 70:
            // ODBC datepart WEEK_OF_YEAR(WEEK in ODBC 2.0) becomes TO_NUMBER ('WW')
            result = "to_number(to_char(" + function.getArguments() + ",'WW'))";
            break;

        case 22:
            // ODBC datepart DAY_OF_MONTH (DAY in ODBC 2.0) becomes TO_NUMBER ('DD')
            result = "to_number(to_char(" + function.getArguments() + ",'DD'))";
            break;

        case 23:
            // ODBC datepart DAY_OF_WEEK becomes TO_NUMBER ('D')
            result = "to_number(to_char(" + function.getArguments() + ",'D'))";
            break;

        case 24:
            // ODBC datepart DAY_OF_YEAR becomes TO_NUMBER ('DDD')
            result = "to_number(to_char(" + function.getArguments() + ",'DDD'))";
            break;

        case 49:
            // ODBC datepart QUARTER becomes TO_NUMBER ('Q')
            result = "to_number(to_char(" + function.getArguments() + ",'Q'))";
            break;

        case 42:
            // ODBC datepart MONTH becomes TO_NUMBER ('MM')
            result = "to_number(to_char(" + function.getArguments() + ",'MM'))";
            break;

        case 71:
            // ODBC datepart YEAR becomes TO_NUMBER ('SYYYY')
            result = "to_number(to_char(" + function.getArguments() + ",'SYYYY'))";
            break;

        case 21:
            // day name becomes TO_CHAR ('fmDay')
            result = "to_char(" + function.getArguments() + ",'fmDay')";
            break;

        case 43:
            // month name becomes TO_CHAR ('fmMonth')
            result = "to_char(" + function.getArguments() + ",'fmMonth')";
            break;

        case 15:
            // becomes TRUNC(Sysdate, 'J') i.e. Julian date
            result = "trunc(sysdate,'J')";
            break;

        case 16:
            // becomes TRUNC(Sysdate, 'J') i.e. Julian date
            result = "trunc(sysdate,'J')";
            break;

        case 18:
            // becomes SYSDATE
            result = "sysdate";
            break;

        case 44:
            // becomes SYSDATE
            result = "sysdate";
            break;

        case 37:
            // natural logarithm becomes LN
            result = "ln(" + function.getArguments() + ")";
            break;

        case 38:

            // ODBC LOG10
            result = "log(10," + function.getArguments() + ")";
            break;

        case 32:
            // ODBC INSERT
            result = "substr(" + function.getArgument(1) + ",1,(" + function.getArgument(2) + ")-1)" + " || " + function.getArgument(4) + " || " + "substr(" + function.getArgument(1) + ", (" + function.getArgument(2) + ")+(" + function.getArgument(3) + "))" ;
            break;

        case 52:
            // ODBC REPEAT
            result = "rpad(" + function.getArgument(1) + ",(" + function.getArgument(2) + "*length(rtrim(" + function.getArgument(1) + ")))," + function.getArgument(1) + ")" ;
            break;

        case 54:
            //ODBC RIGHT
            result = "substr(" + function.getArgument(1) + ", -(" + function.getArgument(2) + "))";
            break;

        default:
            // Ids not listed here are sent as their original escape text, untranslated.
            result = function.getEscapeText();
        }
        return result;
    }
}
