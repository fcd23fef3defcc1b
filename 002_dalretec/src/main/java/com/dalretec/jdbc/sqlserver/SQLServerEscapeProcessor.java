/*
 * Turns JDBC escape clauses into SQL Server text. mapEscapeType sorts escape kinds into three
 * numeric categories. buildProcedureCall writes EXEC statements, and convertFunction rewrites the
 * target type of a CONVERT function into an ODBC SQL_ name. formatTimestamp writes date and time
 * literals, choosing between {ts '...'} or {d '...'} escapes and quoted ISO literals from the
 * server version, the connection settings and the value's range. One StringBuilder is shared by
 * every formatTimestamp call and cleared at the start of each.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.EscapeProcessor;
import com.dalretec.jdbc.sqlserverbase.FunctionEscape;
import com.dalretec.jdbc.sqlserverbase.CalendarDate;
import com.dalretec.jdbc.sqlserverbase.TimestampEscape;

import java.sql.Date;

public final class SQLServerEscapeProcessor extends EscapeProcessor {
    private static String footprint = "$Revision: #2 $";

    BaseConnection connection = null;
    /**
     * A reusable output buffer for formatTimestamp. Its contents are only valid until the next
     * call.
     */
    private StringBuilder buffer = new StringBuilder(29);

    SQLServerEscapeProcessor(BaseConnection connection) {
        this.connection = connection;
    }

    @Override
    public int mapEscapeType(int escapeType) {
        int statementType;

        // Time, date, timestamp, function and both call kinds map to 2, LIKE escape maps to 1, and
        // outer join maps to 0. Unknown kinds are logged and also yield 0 rather than failing.
        switch (escapeType) {
            case EscapeProcessor.TIME:
            case EscapeProcessor.DATE:
            case EscapeProcessor.TIMESTAMP:
            case EscapeProcessor.FUNCTION:
            case EscapeProcessor.CALL:
            case EscapeProcessor.CALL_RETURN:
                statementType = 2;
                break;
            case EscapeProcessor.OUTER_JOIN:
                statementType = 0;
                break;
            case EscapeProcessor.LIKE_ESCAPE:
                statementType = 1;
                break;
            default:
                com.dalretec.mysqlutil.PrintWriterHolder.logMessage("Unknown escape type.", false);
                statementType = 0;
                break;
        }
        return statementType;
    }

    @Override
    public String buildProcedureCall(com.dalretec.jdbc.sqlserverbase.ProcedureEscape escape) {
        String callString = new String("EXEC ");
        // A call escape with a return value gets a "? = " prefix, so a procedure p with arguments
        // args becomes "EXEC ? = p args".
        if (escape.getType() == EscapeProcessor.CALL_RETURN) {
            callString += "? = ";
        }
        callString += escape.getName() + " " + escape.getArguments();
        return callString;
    }

    @Override
    public String convertFunction(FunctionEscape escape) {
        String resultString = null;

        // Only function code 12 is rewritten, and every other code returns null. Matching is
        // case-insensitive. "varchar" becomes SQL_varchar and "date" becomes SQL_TYPE_date.
        // "SQL_DATE" becomes SQL_TYPE_DATE, while "SQL_INTEGER" is kept as given. Any name
        // starting with TIME or DATE, including DATETIME, gets the SQL_TYPE_ prefix.
        switch (escape.getFunction()) {
            case 12:
                // The result is still a {fn CONVERT(...)} escape, with only the second argument's
                // type name changed.
                String argString1 = "{fn CONVERT(" + escape.getArgument(1);
                String argString2 = escape.getArgument(2).toString();
                if (argString2.regionMatches(true, 0, "SQL_", 0, 4)) {
                    if ((argString2.regionMatches(true, 4, "TIME", 0, 4))
                            || (argString2.regionMatches(true, 4, "DATE", 0, 4))
                            || (argString2.regionMatches(true, 4, "TIMESTAMP", 0, 9))) {
                        resultString = argString1 + ", SQL_TYPE_" + argString2.substring(4) + ")}";
                    } else {
                        resultString = argString1 + ", " + argString2 + ")}";
                    }
                } else {
                    if ((argString2.regionMatches(true, 0, "TIME", 0, 4))
                            || (argString2.regionMatches(true, 0, "DATE", 0, 4))
                            || (argString2.regionMatches(true, 0, "TIMESTAMP", 0, 9))) {
                        resultString = argString1 + ", SQL_TYPE_" + argString2 + ")}";
                    } else {
                        resultString = argString1 + ", SQL_" + argString2 + ")}";
                    }
                }
                break;
            default:
                break;
        }

        return resultString;
    }

    @Override
    public String formatTimestamp(TimestampEscape escape) {
        buffer.setLength(0);
        // The implementation connection supplies the server version and the two settings that
        // decide the literal form.
        SQLServerImplConnection conn = (SQLServerImplConnection) connection.implConnection;
        // needT: write a quoted ISO 8601 literal ('...T...') instead of a {ts '...'} escape
        boolean needT = false;
        int serverVersion = conn.tdsConnection.getVersion();
        switch (escape.getType()) {
            case EscapeProcessor.TIME:
            case EscapeProcessor.TIMESTAMP:

                com.dalretec.jdbc.sqlserver.tds.CollationCodec codec = conn.tdsConnection;
                // Below server version 10 the ISO form is never chosen. The fraction step below
                // also truncates rather than switching to ISO there.
                if (serverVersion >= 10) {
                    if (conn.alwaysUseIsoTimestamps)
                        needT = true;
                    else if (escape.getType() == EscapeProcessor.TIMESTAMP)
                        if (Integer.parseInt(escape.getYear()) < 1753)
                            needT = true;
                        else {
                            int year = Integer.parseInt(escape.getYear());
                            // The month is lowered by one before it is passed to CalendarDate, so
                            // a month of "03" becomes 2.
                            int month = Integer.parseInt(escape.getMonth()) - 1;
                            int date = Integer.parseInt(escape.getDay());
                            int hours = Integer.parseInt(escape.getHour());
                            int minutes = Integer.parseInt(escape.getMinute());
                            int seconds = Integer.parseInt(escape.getSecond());
                            int accurateMillisPart = 0;
                            String fraction = escape.getFraction();
                            if (fraction != null) {
                                // scale the fractional digits down to milliseconds
                                String digits = fraction.substring(1);
                                if (digits.length() <= 3)
                                    accurateMillisPart = Integer.parseInt(digits);
                                else if (digits.length() == 4)
                                    accurateMillisPart = Integer.parseInt(digits) / 10;
                                else if (digits.length() == 5)
                                    accurateMillisPart = Integer.parseInt(digits) / 100;
                                else if (digits.length() == 6)
                                    accurateMillisPart = Integer.parseInt(digits) / 1000;
                                else if (digits.length() == 7)
                                    accurateMillisPart = Integer.parseInt(digits) / 10000;
                                else if (digits.length() == 8)
                                    accurateMillisPart = Integer.parseInt(digits) / 100000;
                                else
                                    accurateMillisPart = Integer.parseInt(digits) / 1000000;
                            }
                            // The seconds-resolution time from CalendarDate plus the millisecond
                            // part is compared with MAX_FORMATTED_MILLIS. Any larger value is
                            // written in ISO form.
                            long millis =
                                    new CalendarDate(
                                            year,
                                            month,
                                            date,
                                            hours,
                                            minutes,
                                            seconds,
                                            0,
                                            null)
                                            .toMillis()
                                            + accurateMillisPart;
                            if (millis > com.dalretec.jdbc.sqlserver.tds.TdsConstants.MAX_FORMATTED_MILLIS) {
                                needT = true;
                            }
                        }
                }

                String fraction = escape.getFraction();
                if (fraction != null) {
                    // keep at most three fractional digits where truncation applies
                    com.dalretec.jdbc.sqlserver.tds.CollationCodec fractionCodec = conn.tdsConnection;
                    // Because of the separator, a length above 4 means more than three digits. The
                    // fraction is cut to three digits with warning 7008 when the server is older
                    // than version 10, or when truncation is supported and enabled. Otherwise the
                    // full fraction is kept and the ISO form is forced. For example ".1234567"
                    // becomes ".123".
                    if (fraction.length() > 4
                            && ((serverVersion < 10
                            || (conn.supportsFractionTruncation()
                            && conn.truncateFractionalSeconds)))) {
                        fraction = fraction.substring(0, 4);
                        warnings.add(7008);
                    } else if (fraction.length() > 4)
                        needT = true;
                }

                if (!needT)
                    buffer.append("{ts '");
                else
                    buffer.append("'");
                // TIMESTAMP writes its own date parts. TIME borrows a date from the connection's
                // time escape mode: 0 or 2 writes today's local date, 1 writes 1970-01-01, and any
                // other mode writes no date.
                if (escape.getType() == EscapeProcessor.TIMESTAMP)
                    buffer
                            .append(escape.getYear())
                            .append("-")
                            .append(escape.getMonth())
                            .append("-")
                            .append(escape.getDay());
                else
                 switch(connection.getTimeEscapeMode()) {
                  case 0:
                  case 2:
                   Date   date = new Date(System.currentTimeMillis());
                   int    dateField;
                   // The old Date getters count years from 1900 and months from zero. Each field
                   // below 10 gets a leading zero, so March becomes "03".
                   buffer.append(String.valueOf(date.getYear()+1900)).append("-");
                   if ((dateField = date.getMonth()+1) < 10)
                     buffer.append("0");
                   buffer.append(String.valueOf(dateField)).append("-");
                   if ((dateField=date.getDate()) < 10)
                     buffer.append("0");
                   buffer.append(String.valueOf(dateField));
                   break;
                  case 1:
                   buffer.append("1970-01-01");
                   break;
                 }

                // The escape form separates date and time with a space, and the ISO form uses T.
                if (!needT)
                    buffer.append(" ");
                else
                    buffer.append("T");
                buffer
                        .append(escape.getHour())
                        .append(":")
                        .append(escape.getMinute())
                        .append(":")
                        .append(escape.getSecond());
                if (fraction != null)
                    buffer.append(fraction);
                if (!needT)
                    buffer.append("'}");
                else
                    buffer.append("'");
                break;
            case EscapeProcessor.DATE:
                com.dalretec.jdbc.sqlserver.tds.CollationCodec dateCodec = conn.tdsConnection;
                // DATE is written as a plain quoted literal only for server version 10 and above
                // with a year before 1753. Otherwise it becomes a {d '...'} escape.
                if (serverVersion >= 10
                        && Integer.parseInt(escape.getYear()) < 1753) {
                    buffer.append("'");
                    buffer.append(escape.getDateText());
                    buffer.append("'");
                } else {
                    buffer.append("{d '");
                    buffer.append(escape.getDateText());
                    buffer.append("'}");
                }
                break;

            default:
                // Other escape kinds return an empty string, because the buffer was cleared at the
                // start.
                break;
        }
        return buffer.toString();
    }
}
