/*
 * Parses the literal of a JDBC date, time or timestamp escape into string fields by locating
 * dashes, the first space, colons and a period. The fields keep their written text with no numeric
 * checks. The fields of a part that the type lacks stay null.
 */
package com.dalretec.jdbc.sqlserverbase;

/**
 * A date/time escape: {d 'yyyy-mm-dd'} (type 8194), {t 'hh:mm:ss'} (8193) or
 * {ts 'yyyy-mm-dd hh:mm:ss[.f]'} (8196), split into its fields as written. The fraction keeps its
 * leading period; it is null when there is none.
 */
public class TimestampEscape
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private final int type;
    private String year, month, day, hour, minute, second, fraction;

    public TimestampEscape(int type, String literal)
    {
        this.type = type;
        String text = literal.trim();
        // Every type but a pure time has a date part that runs up to the first space. The trimmed
        // rest is left as the time text, which is empty for a pure date.
        if (type != 8193) {
            int dash1 = text.indexOf('-'), dash2 = text.indexOf('-', dash1 + 1);
            int end = text.indexOf(' ');
            if (end < 0) end = text.length();
            year = text.substring(0, dash1);
            month = text.substring(dash1 + 1, dash2);
            day = text.substring(dash2 + 1, end);
            text = text.substring(end).trim();
        }
        if (type != 8194) {
            int colon1 = text.indexOf(':'), colon2 = text.indexOf(':', colon1 + 1);
            // The period is searched from the second colon on, so "hh:mm:ss.fff" gives second "ss"
            // and fraction ".fff".
            int dot = text.indexOf('.', colon2);
            hour = text.substring(0, colon1);
            minute = text.substring(colon1 + 1, colon2);
            second = text.substring(colon2 + 1, dot < 0 ? text.length() : dot);
            fraction = dot < 0 ? null : text.substring(dot);
        }
    }

    public int getType() { return type; }
    public String getYear() { return year; }
    public String getMonth() { return month; }
    public String getDay() { return day; }
    public String getHour() { return hour; }
    public String getMinute() { return minute; }
    public String getSecond() { return second; }
    public String getFraction() { return fraction; }

    /** yyyy-mm-dd as written. */
    public String getDateText()
    {
        // Meaningful only for types 8194 and 8196, the two that fill the date fields.
        return year + "-" + month + "-" + day;
    }
}
