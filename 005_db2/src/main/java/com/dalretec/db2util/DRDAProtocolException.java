package com.dalretec.db2util;

import com.dalretec.mysqlutil.LocalizedException;

/**
 * The DB2 driver's protocol exception: an error of the DRDA data stream or of the socket under it,
 * with the message number of the utility bundle as its error code (1001 the reply ended early,
 * 1002 a stream shorter than its stated length, 1018 the server could not be written to ...).
 * It is the shared LocalizedException under the name the DB2 files use; the error factory
 * (SqlErrorFactory) turns it into an SQLException with the same text and number.
 */
public class DRDAProtocolException extends LocalizedException
{
    private static String footprint = "$Revision: #1 $";

    public DRDAProtocolException(int key)
    {
        super(key);
    }

    /**
     * parm fills the message's one placeholder, {0}.
     */
    public DRDAProtocolException(int key, String parm)
    {
        super(key, parm);
    }

    /**
     * parms fill the message's placeholders in order: outOfRange of DrdaClobHandle passes the
     * position as {0} and the held length as {1}.
     */
    public DRDAProtocolException(int key, String[] parms)
    {
        super(key, parms);
    }
}
