package com.dalretec.jdbc.oraclebase;

/**
 * A {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'} or {ts 'yyyy-mm-dd hh:mm:ss[.f...]'} escape: its kind and
 * its text without the quotes.
 */
public class DateTimeLiteral {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private int sqlType;
    private String text;

    /** sqlType is 8194 for a date, 8193 for a time, 8196 for a timestamp. */
    public DateTimeLiteral(int sqlType, String text) {
        this.sqlType = sqlType;
        // text must not be null; surrounding spaces are dropped.
        this.text = text.trim();
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getDate() {
        // The date, time and timestamp getters all return the same text, whatever sqlType is.
        return text;
    }

    public String getTime() {
        return text;
    }

    public String getTimestamp() {
        return text;
    }

    /** The digits after the point of the seconds, or "" when there are none. */
    public String getFraction() {
        int dot = text.lastIndexOf('.');
        // "2024-01-02 10:11:12.345" gives "345", and "10:11:12" gives "". Without a colon, a dot
        // is not taken as a fraction.
        return dot < 0 || text.indexOf(':') < 0 ? "" : text.substring(dot + 1);
    }
}
