package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A date without time of day; as text yyyy-mm-dd, as an object a java.sql.Date.
 */
public abstract class BaseDateValue extends BaseScaledDateTimeValue
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    protected BaseDateValue(BaseConnection connection, int type, int maxLength)
    {
        super(connection, type, 0, maxLength);
    }

    /** The date at midnight; in calendar's time zone when one is given. */
    protected abstract Date toSqlDate(Calendar calendar) throws SQLException;

    /**
     * The same day at midnight in calendar's zone (toLocal false), or the day of date in calendar's
     * zone at midnight in the default zone (toLocal true).
     */
    protected Date adjustToCalendar(Date date, Calendar calendar, boolean toLocal)
    {
        Calendar from = toLocal ? (Calendar) calendar.clone() : new GregorianCalendar();
        Calendar to = toLocal ? new GregorianCalendar() : (Calendar) calendar.clone();
        from.setTime(date);
        to.clear();
        to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        return new Date(to.getTimeInMillis());
    }

    public String getString() throws SQLException
    {
        return isNull() ? null : toCalendarDate(null).formatDate();
    }

    public Object getValue() throws SQLException
    {
        return isNull() ? null : toSqlDate(null);
    }

    public Date getDateCalendar(int column, Calendar calendar, MessageHolder exceptions) throws SQLException
    {
        return isNull() ? null : toSqlDate(calendar);
    }
}
