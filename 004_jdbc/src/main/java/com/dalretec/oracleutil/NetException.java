package com.dalretec.oracleutil;

import com.dalretec.jdbc.oraclebase.BaseMessages;

import java.sql.SQLException;

/**
 * Error of the Net8 layer: a message number with its text, SQLSTATE 08S01 (communication link
 * failure).
 */
public class NetException extends SQLException {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private static BaseMessages messages = new BaseMessages();

    public NetException(int number) {
        // The cast selects the String[] constructor; a bare null would match both two-argument
        // constructors and not compile.
        this(number, (String[]) null);
    }

    /** The detail, if any, is added to the message text. */
    public NetException(int number, String detail) {
        // The message is built with no argument, then the detail is appended after a space.
        super(detail == null ? messageFor(number, (String) null) : messageFor(number, (String) null) + " " + detail, "08S01", number);
    }

    public NetException(int number, String[] args) {
        super(messages.formatMessage(number, args, false), "08S01", number);
    }

    /** Wraps another exception, keeping its message. */
    public NetException(Throwable cause) {
        // The wrapped form carries vendor code 0, not a message number.
        super(cause.getMessage(), "08S01", cause);
    }

    /** Text of the message number with one optional argument. */
    public static String messageFor(int number, String arg) {
        // A null arg passes no arguments at all rather than an array holding null.
        return messages.formatMessage(number, arg == null ? null : new String[]{arg}, false);
    }
}
