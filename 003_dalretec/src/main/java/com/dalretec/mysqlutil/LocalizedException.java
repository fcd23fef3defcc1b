package com.dalretec.mysqlutil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Exception whose message is looked up by key in the localized message bundle.
 */
public class LocalizedException extends Exception {
    private static String footprint = "$Revision:   3.5.4.0  $";

    /**
     * Loaded once at class initialization; if the bundle is missing, getBundle throws and this
     * class cannot be initialized.
     */
    private static UtilLocalMessages messages;

    /**
     * Kept apart from Throwable's own cause.
     */
    private LocalizedException cause;
    private int errorCode;
    private boolean ioError;


    static {
        String defaultBundle = "com.dalretec.mysqlutil.UtilLocal";

        ResourceBundle localBundle = ResourceBundle.getBundle(defaultBundle);
        messages = new UtilLocalMessages();
        messages.loadBundle(localBundle);
    }


    /**
     * This constructor takes a key and parameters.  Look up the message in the resource bundle.
     */
    public LocalizedException(int key, String[] parms)
    {
        super(formatMessage(key, parms));
        errorCode = key;
        cause = null;
    }


    /**
     * This constructor only takes a key and a parameter.  Look up the message in the resource bundle.
     */
    public LocalizedException(int key, String parms)
    {
        super(formatMessage(key, parms));
        errorCode = key;
        cause = null;
    }


    /**
     * This constructor takes only a key, no parameters.  Look up the message in the resource bundle.
     */
    public LocalizedException(int key)
    {
        super(formatMessage(key, (String[]) null));
        errorCode = key;
        cause = null;
    }


    /**
     * This constructor marks the exception as an I/O error, whatever the value of ioException.
     */
    public LocalizedException(int key, boolean ioException)
    {
        // errorCode stays 0 here, and ioError is true even when ioException is false.
        super(formatMessage(key, (String[]) null));
        ioError = true;
    }


    /**
     * An I/O error whose message takes one parameter, e.g. the text of the socket failure.
     */
    public LocalizedException(int key, String parms, boolean ioException)
    {
        super(formatMessage(key, parms));
        errorCode = key;
        ioError = ioException;
    }


    /**
     * Format a message with a key code and a parameterized array.
     *
     * @param key                The key code in the message file
     * @param parms               The parameterized array of the message
     * @return The formatted message
     */
    public static String formatMessage(int key, String[] parms) {
        String formatted;

        try {
            // Any lookup failure falls back to a generic text with the key substituted for {0}.
            formatted = messages.getMessage(key, parms);
        } catch (Exception e) {
            formatted = "Utility Internal Error - Could not load localized message for key: {0}";
            // When parms is given, its first element is overwritten in the caller's array.
            if (parms == null)
                parms = new String[1];
            parms[0] = new String();
            parms[0] = Integer.toString(key);
        }

        // MessageFormat runs only when parms is non-null; then single quotes act as escapes and
        // braces as placeholders.
        if (parms!= null) {
            formatted = MessageFormat.format(formatted, parms);
        }

        return formatted;
    }

    /**
     * Preformat a message with a key code and a string parameter.
     *
     * @param key         The key code in the message file
     * @param parm        A string to substitute in the parameter slot
     * @return The formatted message.
     */
    public static String formatMessage(int key, String parm) {
        String[] stringArray = new String[1];
        // A null parm stays one null element, which MessageFormat prints as "null".
        stringArray[0] = parm;

        return formatMessage(key, stringArray);
    }


    /**
     * Convert the given String into a LocalizedException
     * @param aMessage    String containing the message about the exception
     * @return The Localized Error generated from Message
     * @exception LocalizedException
     */
    static LocalizedException fromMessage(String aMessage)
    throws LocalizedException
    {
        // A null message becomes "unknown" so the parameter slot is always filled.
        if (aMessage == null)
            aMessage = "unknown";
        return new LocalizedException(1009, aMessage);
    }


    public int getErrorCode() {
        return errorCode;
    }


    public boolean isIoError()
    {
        return ioError;
    }


    /**
     * Get a properly formatted IOException.
     * @return IOException - if value of ioError is true.  Otherwise, a normal IOException
     */
    public IOException toIOException()
    {
        IOException ioException;
        // The message for key 1046 replaces this exception's own message.
        if (ioError)
            ioException = new IOException(messages.getMessage(1046, (String[]) null));
        else
            ioException = new IOException(getMessage());
        return ioException;
    }
}
