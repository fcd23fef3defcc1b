package com.dalretec.mysqlutil;

import java.util.ResourceBundle;

/**
 * Message texts of the utilities, looked up by message number in a loaded bundle.
 */
public class UtilLocalMessages
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    private ResourceBundle bundle;

    public void loadBundle(ResourceBundle newBundle)
    {
        bundle = newBundle;
    }


    /**
     * Returns the text for key as the bundle holds it; the caller fills in the parameters. A key
     * the bundle lacks throws MissingResourceException.
     */
    public String getMessage(int key, String[] parms)
    {
        // The key is looked up as its decimal text, 1047 as "1047"; before loadBundle the bundle
        // is null and this throws NullPointerException.
        return bundle.getString(Integer.toString(key));
    }
}
