/*
 * Adds pattern search on top of the byte cache. findBytes loads everything from the start position
 * to the end of the blob, then hands the array to a search strategy that starts at the index equal
 * to that position.
 */
package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.BoyerMooreHorspoolSearch;
import com.dalretec.mysqlutil.BruteForceSearch;
import com.dalretec.mysqlutil.LocalizedException;
import com.dalretec.mysqlutil.UtilSearchStrategy;

import java.sql.SQLException;

public class BlobSearch extends BlobCache
{

    public BlobSearch(BlobBase blobbase, MessageHolder messageholder)
    {
        super(blobbase, messageholder);
        searchStrategy = new BoyerMooreHorspoolSearch();
    }

    public long findBytes(byte abyte0[], long l)
        throws SQLException
    {
        UtilSearchStrategy utilsearchstrategy = searchStrategy;
        // A one-byte pattern uses brute force in a local variable, so the shared
        // Boyer-Moore-Horspool instance stays in place for later calls.
        if(abyte0.length == 1)
            utilsearchstrategy = new BruteForceSearch();
        if(l > Integer.MAX_VALUE)
            throw exceptionGenerator.createException(6068);
        // With length 100 and start 40, this loads 61 bytes, positions 40 through 100.
        fillCache(l, (new Long((length() - l) + 1L)).intValue());
        try
        {
            return utilsearchstrategy.search(getCache(), abyte0, (new Long(l)).intValue());
        }
        catch(LocalizedException localizedexception)
        {
            throw exceptionGenerator.createException(localizedexception);
        }
    }

    public boolean isStreamBacked()
    {
        return true;
    }

    private static String footprint = "$Revision:   3.0.12.0  $";
    private UtilSearchStrategy searchStrategy;

}
