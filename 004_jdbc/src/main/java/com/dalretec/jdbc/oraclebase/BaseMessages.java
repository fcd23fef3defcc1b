package com.dalretec.jdbc.oraclebase;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the Oracle driver, looked up by error number in the OracleMessages bundle;
 * the texts shared with the other drivers come from the driver's list bundle
 * (OracleLocalMessages) through the shared BaseMessages. Arguments replace {0}, {1}, ... in the
 * text.
 */
public class BaseMessages extends com.dalretec.jdbc.mysqlbase.BaseMessages {
    /**
     * Revision text held in the class; none of the code here reads it.
     */
    private static String footprint = "$Revision:   1.0.0.0  $";

    private static ResourceBundle bundle;

    public BaseMessages() {
        super(ResourceBundle.getBundle("com.dalretec.jdbc.oracle.OracleLocalMessages"));
    }

    /** The shared factory (MessageHolder) asks for texts in this form. */
    public String formatMessage(int number, String[] args) {
        return formatMessage(number, args, false);
    }

    /**
     * Return the text for the given number, with the arguments filled in. With addNumber, the
     * text is prefixed by "[number] ".
     */
    public String formatMessage(int number, String[] args, boolean addNumber) {
        String text;
        try {
            if (bundle == null) {
                // Loaded on the first lookup and kept in a static field, so every instance shares
                // one bundle.
                bundle = ResourceBundle.getBundle("com.dalretec.jdbc.oraclebase.OracleMessages");
            }
            text = bundle.getString(Integer.toString(number));
            if (args != null && args.length > 0) {
                // MessageFormat treats a single quote as a quoting mark, so quotes are doubled to
                // keep apostrophes in the output. Texts without arguments are returned as stored.
                text = new MessageFormat(text.replace("'", "''")).format(args);
            }
        } catch (MissingResourceException e) {
            // Texts shared with the other drivers; an unknown number still gives a message that
            // names it.
            text = super.formatMessage(number, args);
        }
        // For example, number 6024 with text "x" gives "[6024] x".
        return addNumber ? "[" + number + "] " + text : text;
    }
}
