package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.mysqlutil.LocalizedException;
import com.dalretec.sqlserverutil.Collation;
import com.dalretec.sqlserverutil.UtilDataProvider;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * The characters of a large text value, read in whole: from a reader, or as bytes from the session
 * decoded a work buffer at a time. It grows from its initial size as needed.
 */
public class LobBuffer
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private char[] chars;
    private int count;
    private final MessageHolder exceptions;

    public LobBuffer(int initialSize, MessageHolder exceptions)
    {
        // A size of zero or less falls back to 2048 chars.
        this.chars = new char[initialSize > 0 ? initialSize : 2048];
        this.exceptions = exceptions;
    }

    public void reset()
    {
        count = 0;
    }

    private void ensureRoom(int more)
    {
        if (count + more > chars.length) {
            // Doubles, or grows to exactly what is needed when that is more. A full 2048 chars
            // plus 5000 more gives 7048.
            char[] bigger = new char[Math.max(chars.length << 1, count + more)];
            System.arraycopy(chars, 0, bigger, 0, count);
            chars = bigger;
        }
    }

    /** Appends everything reader gives. */
    public void readFromReader(Reader reader) throws SQLException
    {
        try {
            while (true) {
                // At least 1024 free chars before each read, so read is never asked for zero chars
                // and so never returns 0 for that reason.
                ensureRoom(1024);
                int n = reader.read(chars, count, chars.length - count);
                // -1 is the end of the stream, and nothing is counted for it.
                if (n < 0)
                    break;
                count += n;
            }
        } catch (IOException e) {
            // The holder turns the IOException into the SQLException thrown.
            throw exceptions.wrap(e);
        }
    }

    /** Appends length bytes read from source and decoded with collation, a work buffer at a time. */
    public void readFromSession(UtilDataProvider source, Collation collation, int length, byte[] work) throws LocalizedException
    {
        while (length > 0) {
            int n = Math.min(length, work.length);
            // Example: with a work buffer of 4095 and 10000 bytes left, 4094 are read. On the last
            // piece, where n equals length, an odd count is kept.
            if (collation.b() == 2 && n < length && (n & 1) != 0)
                n--;                                    // keep a two-byte character whole
            source.readBytes(work, 0, n);
            // Reserves one char for each byte read.
            ensureRoom(n);
            // Advances by the count decodeChars returns, not by n.
            count += collation.decodeChars(work, 0, n, chars, count);
            length -= n;
        }
    }

    public int length()
    {
        return count;
    }

    public String toString()
    {
        return new String(chars, 0, count);
    }
}
