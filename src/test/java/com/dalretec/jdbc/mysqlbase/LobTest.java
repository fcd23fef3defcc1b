/*
 * Exercises the LOB wrappers over stream-backed sources: BlobWrapper, BlobSearch, BlobCache and
 * BlobChunker for binary data, ClobImpl over ClobStream, ClobCache and ClobChunker for text, and
 * NClobImpl. Each test builds a source from a literal string, writes or reads through a wrapper
 * using 1-based JDBC positions, and compares bytes or characters. All tests share one
 * MessageHolder for the MySQL message bundle, and the last one checks the error code and text
 * raised when a cache cannot hold the data.
 */
package com.dalretec.jdbc.mysqlbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.junit.Test;

public class LobTest {

    private static final MessageHolder ERRORS = new MessageHolder("MySQL");

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static BlobStream stream(String s) throws SQLException {
        return new BlobStream(ERRORS, new ByteArrayInputStream(ascii(s)));
    }

    @Test
    public void blobIsWrittenReadInPartTruncatedAndSearched() throws SQLException {
        BlobWrapper blob = new BlobWrapper(stream("hello world"));
        // Position 7 is the 'w' of world: the 6 kept bytes plus 11 new ones make 17, and
        // getBytes(1, 100) returns all 17 because a length past the end gives only what exists.
        assertEquals(11, blob.setBytes(7, ascii("there, blob")));
        assertEquals("hello there, blob", new String(blob.getBytes(1, 100), StandardCharsets.US_ASCII));
        assertArrayEquals(ascii("there"), blob.getBytes(7, 5));
        // Positions are 1-based and -1 means not found; world was overwritten by the setBytes
        // call.
        assertEquals(7, blob.position(ascii("there"), 1));
        assertEquals(-1, blob.position(ascii("world"), 1));
        // After truncate(5), asking for 10 bytes from position 1 yields only the 5 that remain.
        blob.truncate(5);
        assertEquals(5, blob.length());
        assertArrayEquals(ascii("hello"), blob.getBytes(1, 10));
    }

    @Test
    public void horspoolOverTheCacheFindsWhatTheStreamFinds() throws SQLException {
        String text = "abracadabra, a cabbage abacus";
        BlobWrapper plain = new BlobWrapper(stream(text));
        // Each pattern is searched from starts 1, 5, 9 ... 29 in both wrappers, and the cached
        // search must agree every time, including -1 for absent patterns and for patterns that
        // occur only before the start.
        BlobWrapper cached = new BlobSearch(stream(text), ERRORS);
        String[] patterns = {"abra", "cab", "a", "us", "abacus", "zebra", "ss"};
        for (String p : patterns)
            for (long start = 1; start <= text.length(); start += 4)
                assertEquals(p + " from " + start, plain.position(ascii(p), start), cached.position(ascii(p), start));
        // The text has 29 characters and ends with the 6-character abacus, so its 1-based position
        // is 29 - 5 = 24.
        assertEquals(text.length() - 5, cached.position(ascii("abacus"), 1));
        assertEquals(-1, cached.position(ascii("zebra"), 1));
    }

    @Test
    public void cachedAndChunkedBlobsPassTheBytesThrough() throws SQLException {
        BlobStream source = stream("0123456789");
        // The two reads overlap (6 to 8, then 3 to 10), so the cache must also serve positions
        // before an earlier read.
        BlobWrapper cache = new BlobCache(source, ERRORS);
        assertArrayEquals(ascii("567"), cache.getBytes(6, 3));
        assertArrayEquals(ascii("23456789"), cache.getBytes(3, 8));

        // The same source object is reused; the 8 bytes written at position 2 replace positions 2
        // to 9 of the 10 digits, leaving only 0 and 9.
        BlobWrapper chunks = new BlobChunker(3, source, ERRORS);
        chunks.setBytes(2, ascii("abcdefgh"));
        assertArrayEquals(ascii("0abcdefgh9"), chunks.getBytes(1, 10));
    }

    @Test
    public void clobIsWrittenReadInPartTruncatedAndSearched() throws SQLException {
        // Same steps as the blob test, counted in characters: writing at 7 replaces world and
        // grows the text to 17 characters.
        ClobImpl clob = new ClobImpl(new ClobStream(ERRORS, "hello world"), null, ERRORS);
        clob.setString(7, "there, clob");
        assertEquals("hello there, clob", clob.getSubString(1, 100));
        assertEquals("there", clob.getSubString(7, 5));
        assertEquals(7, clob.position("there", 1));
        // In "hello there", 'e' is at 2; a search starting at 3 skips it and finds the next one at
        // 9.
        assertEquals(2, clob.position("e", 1));
        assertEquals(9, clob.position("e", 3));
        assertEquals(-1, clob.position("world", 1));
        clob.truncate(5);
        assertEquals("hello", clob.getSubString(1, 10));
    }

    @Test
    public void cachedAndChunkedClobsPassTheCharsThrough() throws SQLException {
        ClobStream source = new ClobStream(ERRORS, "0123456789");
        ClobImpl cache = new ClobImpl(new ClobCache(source, ERRORS), null, ERRORS);
        assertEquals("567", cache.getSubString(6, 3));
        assertEquals("23456789", cache.getSubString(3, 8));

        ClobImpl chunks = new ClobImpl(new ClobChunker(3, source, ERRORS), null, ERRORS);
        chunks.setString(2, "abcdefgh");
        assertEquals("0abcdefgh9", chunks.getSubString(1, 10));
    }

    @Test
    public void nclobReadsBackWhatWasSet() throws SQLException {
        NClobImpl nclob = new NClobImpl(new ClobStream(ERRORS, ""), null, ERRORS);
        // The string has 8 characters, two of them outside Latin-1; length counts characters, not
        // encoded bytes, so positions 7 and 8 are the last two.
        nclob.setString(1, "gr\u00fc\u00dfe \u4e16\u754c");
        assertEquals(8, nclob.length());
        assertEquals("\u4e16\u754c", nclob.getSubString(7, 2));
    }

    @Test
    public void cachingPastTheIntRangeFailsWithTheBundleText() throws SQLException {
        try {
            // Integer.MAX_VALUE as the third argument pushes the cache past the int range, which
            // must raise error 6066 with the bundle's text.
            new BlobCache(stream("abc"), ERRORS).readBytes(new byte[2], 0, Integer.MAX_VALUE, 2);
        } catch (SQLException e) {
            assertEquals(6066, e.getErrorCode());
            assertEquals("The LOB cannot be held in memory: it is too long or its length cannot be read.", e.getMessage());
            return;
        }
        // Reached only if readBytes returned normally; on success the return inside the catch ends
        // the test.
        throw new AssertionError("no exception");
    }
}
