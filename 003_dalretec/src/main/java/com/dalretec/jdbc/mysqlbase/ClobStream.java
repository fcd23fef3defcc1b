package com.dalretec.jdbc.mysqlbase;

import com.dalretec.mysqlutil.BoyerMooreHorspoolSearch;
import com.dalretec.mysqlutil.BruteForceSearch;
import com.dalretec.mysqlutil.LocalizedException;
import com.dalretec.mysqlutil.UtilSearchStrategy;

import java.sql.SQLException;

/**
 * Holds the whole clob in memory. Public positions are 1-based, and the buffer is 0-based.
 */
public class ClobStream extends ClobBase
{

    public ClobStream(MessageHolder messageholder, String s)
    {
        super(messageholder);
        buffer = new StringBuilder(s);
    }

    public boolean isStreamBacked()
    {
        return true;
    }

    /**
     * Searches from 1-based position l by Boyer-Moore-Horspool (brute force for one char) and
     * returns the 1-based start of the first match, or -1.
     */
    public long findString(String s, long l)
        throws SQLException
    {
        UtilSearchStrategy utilsearchstrategy = s.length() == 1 ? (UtilSearchStrategy)new BruteForceSearch() : new BoyerMooreHorspoolSearch();
        // Each search copies the whole buffer into a new char array.
        char ac[] = new char[buffer.length()];
        buffer.getChars(0, ac.length, ac, 0);
        try
        {
            // l - 1 turns the 1-based start into the 0-based index the search takes. A match is
            // turned back to 1-based, and -1 passes through unchanged.
            int i = utilsearchstrategy.search(ac, s.toCharArray(), (int)(l - 1L));
            return i == -1 ? -1L : (long)i + 1L;
        }
        catch(LocalizedException localizedexception)
        {
            // A LocalizedException from the search reaches the caller as an SQLException through
            // exceptionGenerator.
            throw exceptionGenerator.createException(localizedexception);
        }
    }

    /**
     * Copies up to j chars from position l and returns how many were copied.
     */
    public int readChars(char ac[], int i, long l, int j)
        throws SQLException
    {
        // k counts the chars from l to the end. For a length of 10, l 8 and j 5 give 3.
        int k = (int)Math.min((long)j, ((long)buffer.length() - l) + 1L);
        buffer.getChars((int)l - 1, ((int)l - 1) + k, ac, i);
        return k;
    }

    /**
     * Overwrites from position l on and grows the clob when the chars run past its end.
     */
    public int writeChars(long l, char ac[], int i, int j)
        throws SQLException
    {
        int k = (int)l - 1;
        if(buffer.length() < k + j)
            buffer.setLength(k + j);
        for(int i1 = 0; i1 < j; i1++)
            buffer.setCharAt(k + i1, ac[i + i1]);
        return j;
    }

    public void truncate(long l)
        throws SQLException
    {
        buffer.setLength((int)l);
    }

    public long length()
        throws SQLException
    {
        return (long)buffer.length();
    }

    public void free()
        throws SQLException
    {
        // After free the clob reads as empty, with a length of 0.
        buffer = new StringBuilder();
    }

    private static String footprint = "$Revision:   1.0.0.0  $";
    private StringBuilder buffer;

}
