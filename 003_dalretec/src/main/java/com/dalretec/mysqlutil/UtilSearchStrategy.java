package com.dalretec.mysqlutil;

/**
 * A way of finding a pattern in bytes or chars: returns the index of the first match at or after
 * startPos, or -1.
 */
public interface UtilSearchStrategy
{
    /**
     * Both forms keep the same contract, so callers choose one by whether the data is bytes or
     * decoded chars.
     */
    public int search(byte[] source, byte[] pattern, int startPos) throws LocalizedException;

    public int search(char[] source, char[] pattern, int startPos) throws LocalizedException;
}
