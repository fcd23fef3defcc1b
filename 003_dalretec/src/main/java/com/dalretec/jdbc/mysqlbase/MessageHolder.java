package com.dalretec.jdbc.mysqlbase;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ResourceBundle;

import com.dalretec.mysqlutil.LocalizedException;

/**
 * The driver's one error factory: builds SQLExceptions from message numbers of the driver's bundle
 * (the message number is the vendor code, the SQLState defaults to HY000) and turns other
 * exceptions into SQLExceptions. Callers name it exceptions, errors or exceptionGenerator and use
 * the several spellings below.
 */
public class MessageHolder
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    private BaseMessages messages;
    /**
     * True unless the holder was built with clear. Exceptions made from other exceptions then keep
     * the original as their cause.
     */
    private boolean chainCauses;

    /**
     * For driver "MySQL" the bundle is com.dalretec.jdbc.mysql.MySQLLocalMessages.
     */
    public MessageHolder(String toParse)
    {
        init(toParse);
    }


    /**
     * clear: the exceptions made from other exceptions do not carry them as their cause.
     */
    public MessageHolder(BaseMessages baseMessages, boolean clear)
    {
        init(baseMessages, clear);
    }


    /** For ReflectiveClassCreator, which builds it empty and then calls init. */
    public MessageHolder()
    {
    }


    public void init(String toParse)
    {
        // The driver name picks both the package and the class: MySQL gives
        // com.dalretec.jdbc.mysql.MySQLLocalMessages. A missing bundle throws
        // MissingResourceException. Causes are chained.
        init(new BaseMessages(ResourceBundle.getBundle(
            "com.dalretec.jdbc." + toParse.toLowerCase() + "." + toParse + "LocalMessages")), false);
    }


    public void init(BaseMessages baseMessages, boolean clear)
    {
        messages = baseMessages;
        chainCauses = !clear;
    }


    public SQLException newException(int number, String[] args, String sqlState)
    {
        // The message number doubles as the vendor error code. A null state becomes HY000.
        return new SQLException(messages.formatMessage(number, args),
            sqlState != null ? sqlState : "HY000", number);
    }


    public SQLException newException(int number, String[] args)
    {
        return newException(number, args, null);
    }


    public SQLException newException(int number)
    {
        return newException(number, null, null);
    }


    public SQLException createException(int number)
    {
        return newException(number, null, null);
    }


    public SQLException createException(int number, String sqlState)
    {
        return newException(number, null, sqlState);
    }


    public SQLException createError(int number)
    {
        return newException(number, null, null);
    }


    /**
     * An SQLException is passed on as it is; a LocalizedException keeps its text and number.
     */
    public SQLException createException(Exception exception)
    {
        if (exception instanceof SQLException)
            return (SQLException) exception;
        // Only a LocalizedException brings an error code. Any other exception gets 0.
        int code = exception instanceof LocalizedException
            ? ((LocalizedException) exception).getErrorCode() : 0;
        // An exception without a message falls back to its toString, so the text is never null.
        String text = exception.getMessage() != null ? exception.getMessage() : exception.toString();
        SQLException result = new SQLException(text, "HY000", code);
        if (chainCauses)
            result.initCause(exception);
        return result;
    }


    /**
     * An I/O failure is a broken link to the server: SQLState 08S01.
     */
    public SQLException wrap(IOException exception)
    {
        // The message may be null here. State 08S01 marks the link as lost rather than the
        // statement as failed.
        SQLException result = new SQLException(exception.getMessage(), "08S01");
        if (chainCauses)
            result.initCause(exception);
        return result;
    }
}
