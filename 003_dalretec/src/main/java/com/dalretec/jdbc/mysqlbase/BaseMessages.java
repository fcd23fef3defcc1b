package com.dalretec.jdbc.mysqlbase;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks message numbers up in a driver's bundle and fills in their arguments.
 */
public class BaseMessages
{
    /**
     * The whole number is the bundle key in decimal: message 1005 is looked up as the key "1005".
     */
    private static String footprint = "$Revision:   1.0.0.0  $";
    private ResourceBundle bundle;

    public BaseMessages(ResourceBundle bundle)
    {
        this.bundle = bundle;
    }


    /**
     * A number the bundle lacks gives a text that still names it.
     */
    public String formatMessage(int number, String[] args)
    {
        String text;
        try
        {
            text = bundle.getString(Integer.toString(number));
        }
        catch (MissingResourceException e)
        {
            // A missing key gives this text rather than an exception, so the caller always gets a
            // message.
            return "Message " + number + " is not in the bundle.";
        }
        // With null args the text comes back as it is, so quotes and braces in it are not read as
        // MessageFormat syntax.
        return args == null ? text : MessageFormat.format(text, (Object[]) args);
    }
}
