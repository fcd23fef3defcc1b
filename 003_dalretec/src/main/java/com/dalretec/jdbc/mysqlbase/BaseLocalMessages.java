/*
 * Supplies the driver's message texts as a ListResourceBundle whose keys are message numbers
 * written as strings. BaseMessages looks a number up with Integer.toString and, when arguments are
 * given, fills the {0} and {1} placeholders with MessageFormat.
 */
package com.dalretec.jdbc.mysqlbase;

import java.util.ListResourceBundle;

/**
 * The driver's message texts, keyed by message number. A driver's own bundle class extends this
 * one and inherits every text.
 */
public class BaseLocalMessages extends ListResourceBundle
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * The array is built anew on each call; the order of its entries does not affect lookup.
     */
    protected Object[][] getContents()
    {
        // Each key must be the decimal form of a number, e.g. formatMessage(6005, {"abc",
        // "INTEGER"}) gives: The value "abc" cannot be converted to INTEGER. When args is null the
        // text is returned with its placeholders as they are, and when args are given
        // MessageFormat treats a single quote as a quoting character.
        return new Object[][] {
            {"6003", "This operation is not supported."},
            {"6005", "The value \"{0}\" cannot be converted to {1}."},
            {"6006", "A value of type {0} cannot be converted to {1}."},
            {"6066", "The LOB cannot be held in memory: it is too long or its length cannot be read."},
            {"6068", "The search start position must not exceed 2147483647."},
            {"6161", "The operation timed out."},
            {"6164", "Bulk load needs a connection; none was given."},
            {"6165", "This connection does not support bulk load."},
            {"6166", "The connection is closed."},
            {"6175", "The bulk load operation terminated with errors."},
            {"7001", "The CONVERT escape does not support this target type."},
            {"7003", "Internal error in {0}: there is no reader for the result."},
            {"7008", "The result set failed earlier; no more rows can be read."},
            {"7009", "Unsupported column type {0}."},
            {"7011", "The date or time value \"{0}\" cannot be read."},
            {"6024", "The value cannot be converted."},
            {"6042", "There is no current row for this operation."},
            {"6102", "Column {0} cannot be read any more: the row was moved past."},
            {"7013", "The value {0} has more digits than a decimal can hold."},
            {"7021", "The parameters of procedure \"{0}\" could not be read."},
        };
    }
}
