/*
 * Finds the first occurrence of a pattern in a byte or char array at or after a start index using
 * the Boyer-Moore-Horspool method, returning its start index or -1. Each call builds a new shift
 * table from the pattern. It then compares right to left and, on a mismatch, jumps forward by the
 * table value or the distance already matched, whichever is larger.
 */
package com.dalretec.mysqlutil;

public class BoyerMooreHorspoolSearch implements UtilSearchStrategy
{
    private static String footprint = "$Revision:   3.2.5.0  $";

    public int search(byte[] source, byte[] pattern, int startPos) throws LocalizedException
    {
        int[] shiftTable = new int[256];
        // sourcePos starts at the last index of the first window, so an empty pattern returns
        // startPos unchanged.
        int sourcePos = startPos + pattern.length - 1;
        int patternPos;
        int shift;

        if (sourcePos >= source.length)
            return -1;
        buildShiftTable(shiftTable, pattern);
        for (patternPos = pattern.length - 1; patternPos >= 0; patternPos--)
        {
            while ((source[sourcePos] != pattern[patternPos]))
            {
                // Example: pattern "abc", source "xxabc", start 0: 'c' meets 'a' at index 2, the
                // jump is max(1, table['a']=2)=2, then index 4 matches 'c', 3 matches 'b', 2
                // matches 'a', and 2 is returned.
                shift = shiftTable[toUnsignedIndex(source[sourcePos])];
                sourcePos += ((pattern.length - patternPos) > shift
                              ? (pattern.length - patternPos) : shift);
                if (sourcePos >= source.length)
                    return -1;
                patternPos = pattern.length - 1;
            }
            sourcePos--;
        }
        return sourcePos + 1;
    }


    public int search(char[] source, char[] pattern, int startPos) throws LocalizedException
    {
        // One slot per char value, so every char search allocates 65536 ints.
        int[] shiftTable = new int[65536];
        int sourcePos = startPos + pattern.length - 1;
        int patternPos;
        int shift;

        if (sourcePos >= source.length)
            return -1;
        buildShiftTable(shiftTable, pattern);
        for (patternPos = pattern.length - 1; patternPos >= 0; patternPos--)
        {
            while ((source[sourcePos] != pattern[patternPos]))
            {
                shift = shiftTable[charIndex(source[sourcePos])];
                sourcePos += ((pattern.length - patternPos) > shift
                              ? (pattern.length - patternPos) : shift);
                if (sourcePos >= source.length)
                    return -1;
                patternPos = pattern.length - 1;
            }
            sourcePos--;
        }
        return sourcePos + 1;
    }


    private final void buildShiftTable(int[] shiftTable, byte[] pattern)
    {
        for (int i = 0; i < shiftTable.length; i++)
            shiftTable[i] = pattern.length;
        // Later occurrences overwrite earlier ones, so each value maps to its distance from its
        // last occurrence to the pattern end (0 for the last element); absent values keep the full
        // length.
        for (int i = 0; i < pattern.length; i++)
            shiftTable[toUnsignedIndex(pattern[i])] = pattern.length - i - 1;
    }
    private final void buildShiftTable(int[] shiftTable, char[] pattern)
    {
        for (int i = 0; i < shiftTable.length; i++)
            shiftTable[i] = pattern.length;
        for (int i=0; i < pattern.length; i++)
            shiftTable[charIndex(pattern[i])] = pattern.length - i - 1;
    }

    private final int toUnsignedIndex(byte b)
    {
        return ((int)b) + 128;
    }
    private final int charIndex(char b)
    {
        return (int)b;
    }
}
