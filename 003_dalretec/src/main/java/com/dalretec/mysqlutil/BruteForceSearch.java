/*
 * Finds the first occurrence of a pattern in a byte or char array at or after a start index by
 * direct comparison, returning its start index or -1. Both overloads use the same logic: a
 * one-element pattern takes a linear scan, and a longer one restarts one past the previous attempt
 * after a mismatch.
 */
package com.dalretec.mysqlutil;

public class BruteForceSearch implements UtilSearchStrategy
{
    private static String footprint = "$Revision:   3.2.4.0  $";


    public int search(byte[] source, byte[] pattern, int startPos) throws LocalizedException
    {
        if (pattern.length == 1)
        {
            for (int i = startPos; i < source.length; i++)
            {
                if (source[i] == pattern[0])
                    return i;
            }
            return -1;
        }
        int sourcePos = startPos;
        int patternPos = 0;

        while(patternPos < pattern.length && sourcePos < source.length)
        {
            while (sourcePos < source.length && source[sourcePos] != pattern[patternPos])
            {
                // After patternPos matches, stepping back patternPos - 1 lands one past where the
                // failed attempt began; with no partial match it steps forward one.
                sourcePos -= (patternPos - 1);
                patternPos = 0;
            }
            ++patternPos;
            ++sourcePos;
        }
        // sourcePos is one past the last matched element, so "ab" in "aab" ends with sourcePos 3
        // and returns 1.
        return (patternPos == pattern.length ? sourcePos - pattern.length : -1);
    }


    public int search(char[] source, char[] pattern, int startPos) throws LocalizedException
    {
        if (pattern.length == 1)
        {
            for (int i = startPos; i < source.length; i++)
            {
                if (source[i] == pattern[0])
                    return i;
            }
            return -1;
        }
        int sourcePos = startPos;
        int patternPos = 0;

        while(patternPos < pattern.length && sourcePos < source.length)
        {
            while (sourcePos < source.length && source[sourcePos] != pattern[patternPos])
            {
                sourcePos -= (patternPos - 1);
                patternPos = 0;
            }
            ++patternPos;
            ++sourcePos;
        }
        return (patternPos == pattern.length ? sourcePos - pattern.length : -1);
    }
}
