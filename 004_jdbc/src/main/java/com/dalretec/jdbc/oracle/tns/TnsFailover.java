package com.dalretec.jdbc.oracle.tns;

import java.util.ArrayList;

/**
 * The FAILOVER_MODE of a CONNECT_DATA: TYPE (SESSION, SELECT or NONE), METHOD (BASIC or
 * PRECONNECT), BACKUP, RETRIES and DELAY.
 */
public class TnsFailover {
    private static String footprint = "$Revision:   1.0.0.0  $";

    private String type = "NONE";
    private String method = "BASIC";
    private String backup = "";
    private int retries = 0;
    private int delay = 0;

    /** Unrecognised names are skipped; a non-numeric RETRIES or DELAY keeps 0. */
    TnsFailover(TnsEntry mode) {
        ArrayList values = mode.getValues();
        for (int i = 0; i < values.size(); i++) {
            TnsEntry next = new TnsEntry((String) values.get(i));
            if (next.isName("TYPE")) {
                // Upper-cased so that "session" and "SESSION" compare the same; BACKUP keeps its
                // case.
                type = next.getFirstValue().toUpperCase();
            } else if (next.isName("METHOD")) {
                method = next.getFirstValue().toUpperCase();
            } else if (next.isName("BACKUP")) {
                backup = next.getFirstValue();
            } else if (next.isName("RETRIES")) {
                retries = parse(next.getFirstValue());
            } else if (next.isName("DELAY")) {
                delay = parse(next.getFirstValue());
            }
        }
    }

    /**
     * Leading and trailing blanks are allowed, and negative numbers pass through unchanged. A
     * number too large for an int, such as 99999999999, gives 0, the same as text that is not a
     * number.
     */
    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
