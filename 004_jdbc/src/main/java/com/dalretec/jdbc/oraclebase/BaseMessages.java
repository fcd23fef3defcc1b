package com.dalretec.jdbc.oraclebase;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the Oracle driver, looked up by error number in the OracleMessages bundle.
 * Arguments replace {0}, {1}, ... in the text.
 */
public class BaseMessages {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private static ResourceBundle bundle;

    /**
     * Return the text for the given number, with the arguments filled in. With addNumber, the
     * text is prefixed by "[number] ".
     */
    public String formatMessage(int number, String[] args, boolean addNumber) {
        String text;
        try {
            if (bundle == null) {
                bundle = ResourceBundle.getBundle("com.dalretec.jdbc.oraclebase.OracleMessages");
            }
            text = bundle.getString(Integer.toString(number));
        } catch (MissingResourceException e) {
            // Texts shared with the other drivers are in the driver's list bundle; an unknown
            // number still gives a message that names it.
            try {
                text = ResourceBundle.getBundle("com.dalretec.jdbc.oracle.OracleLocalMessages").getString(Integer.toString(number));
            } catch (MissingResourceException e2) {
                text = "Error " + number;
            }
        }
        if (args != null && args.length > 0) {
            text = new MessageFormat(text.replace("'", "''")).format(args);
        }
        return addNumber ? "[" + number + "] " + text : text;
    }
}
