package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.db2.DB2LocalMessages;
import com.dalretec.jdbc.mysqlbase.BaseMessages;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.sql.SQLException;
import java.util.ResourceBundle;

/**
 * The DB2 driver's name for the one error factory of all the drivers (MessageHolder), with the
 * texts of DB2LocalMessages; the vendor code is the message number unless a server error gives
 * its own SQLCODE. The methods here are the other spellings the DB2 classes call it by.
 */
public class SqlErrorFactory extends MessageHolder
{
    private static String footprint = "$Revision: #1 $";

    private final DB2LocalMessages messages;

    public SqlErrorFactory()
    {
        // The bundle must be the DB2LocalMessages class; a bundle of another class fails the cast,
        // and a missing one throws MissingResourceException.
        this((DB2LocalMessages) ResourceBundle.getBundle("com.dalretec.jdbc.db2.DB2LocalMessages"));
    }

    private SqlErrorFactory(DB2LocalMessages messages)
    {
        super(new BaseMessages(messages), false);
        this.messages = messages;
    }

    /** The factory that owns the texts: this one (getOwner().getMessages()). */
    public SqlErrorFactory getOwner()
    {
        return this;
    }

    /** Same as getOwner() (getResources().getMessages()). */
    public SqlErrorFactory getResources()
    {
        return this;
    }

    public DB2LocalMessages getMessages()
    {
        return messages;
    }

    /**
     * Exception for the given number, message arguments, SQLSTATE and vendor code. A server
     * error's SQLCODE (negative) that has no text of the driver's is told by its code, SQLSTATE
     * and message tokens: "SQLCODE -204, SQLSTATE 42704: APP.T1".
     */
    public SQLException createError(int number, String[] args, String state, int vendorCode)
    {
        // Only negative numbers with no text of their own take this branch; a number with a text,
        // or a positive one, goes through newException.
        if (number < 0 && !messages.containsKey(Integer.toString(number))) {
            StringBuilder text = new StringBuilder("SQLCODE ").append(number).append(", SQLSTATE ").append(state);
            String separator = ": ";
            // Null and empty tokens are skipped, so args {"APP", "", "T1"} with -204 and 42704
            // gives "SQLCODE -204, SQLSTATE 42704: APP, T1"; with no tokens there is no colon.
            for (int i = 0; args != null && i < args.length; i++) {
                if (args[i] != null && args[i].length() > 0) {
                    text.append(separator).append(args[i]);
                    separator = ", ";
                }
            }
            return new SQLException(text.toString(), state, vendorCode);
        }
        SQLException e = newException(number, args, state);
        // The exception is rebuilt so the vendor code is the one given, not the message number
        // newException sets.
        return new SQLException(e.getMessage(), e.getSQLState(), vendorCode);
    }

    /** Same as createError(number, args, state, vendorCode). */
    public SQLException createException(int number, String[] args, String state, int vendorCode)
    {
        return createError(number, args, state, vendorCode);
    }

    /** Same as newException(number, args, state). */
    public SQLException create(int number, String[] args, String state)
    {
        return newException(number, args, state);
    }

    /** Same as newException(number, args, state). */
    public SQLException createError(int number, String[] args, String state)
    {
        return newException(number, args, state);
    }

    /** Same as newException(number, args). */
    public SQLException createError(int number, String[] args)
    {
        return newException(number, args);
    }

    /** Same as newException(number, args). */
    public SQLException createException(int number, String[] args)
    {
        return newException(number, args);
    }

    /** Exception for the given number with one message argument. */
    public SQLException newException(int number, String arg)
    {
        return newException(number, new String[] { arg });
    }

    /** Same as createException(number, state). */
    public SQLException createError(int number, String state)
    {
        return createException(number, state);
    }

    /** Same as createException(number). */
    public SQLException create(int number)
    {
        return createException(number);
    }

    /**
     * A message the caller goes on after (a reply it skips): the exception is built and handed
     * back, and nothing is thrown.
     */
    public SQLException reportError(int number)
    {
        return createException(number);
    }

    /** The exception as an SQLException: itself when it is one, else with its text and number. */
    public SQLException createError(Exception e)
    {
        return createException(e);
    }

    /** Same as createError(e). */
    public SQLException create(Exception e)
    {
        return createException(e);
    }

    /** Same as createError(e). */
    public SQLException newException(Exception e)
    {
        return createException(e);
    }

    /** Same as createError(e). */
    public SQLException toSQLException(Exception e)
    {
        return createException(e);
    }

    /** Same as createError(e). */
    public SQLException toSqlException(Exception e)
    {
        return createException(e);
    }

    /** Same as createError(e). */
    public SQLException wrap(Exception e)
    {
        return createException(e);
    }

    /** Same as createError(e). */
    public SQLException fromUtilException(Exception e)
    {
        return createException(e);
    }

    /** The exception's text and number with the given SQLSTATE. */
    public SQLException wrapWithState(Exception e, String state)
    {
        SQLException plain = createException(e);
        // An SQLException passed in comes back as it is, keeping its own SQLSTATE; any result is
        // also returned unchanged when state is null.
        if (plain == e || state == null)
            return plain;
        SQLException result = new SQLException(plain.getMessage(), state, plain.getErrorCode());
        // The new exception was made without a cause, so initCause may be called on it this once.
        if (plain.getCause() != null)
            result.initCause(plain.getCause());
        return result;
    }

    /** Same as wrapWithState(e, state). */
    public SQLException create(Exception e, String state)
    {
        return wrapWithState(e, state);
    }
}
