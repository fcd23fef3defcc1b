/*
 * Exercises three parts of the DB2 support code: the cache that hands out and reuses
 * IUtilCacheable objects, byte arrays and buffers that grow while keeping their bytes, and
 * SqlErrorFactory turning protocol and server errors into SQLExceptions. Each test builds its
 * objects directly, with no connection or server.
 */
package com.dalretec.db2util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.dalretec.jdbc.db2base.SqlErrorFactory;

import java.sql.SQLException;

import org.junit.Test;

/**
 * A connection's caches and buffers, and its protocol errors turned into SQLExceptions.
 */
public class CacheTest
{
    /**
     * Serves both as the cached object and as the args passed to it; it records its owner and
     * counts releases so the test can see which cache callbacks ran.
     */
    static class Handler implements IUtilCacheable, IUtilCacheableArgs
    {
        IUtilCacheableArgs owner;
        int released;

        public void initCache(IUtilCacheableArgs args) { owner = args; }
        public void releaseCache(IUtilCacheableArgs args) { released++; owner = null; }
        /**
         * -1 marks that closeSources ran, apart from any release count.
         */
        public void closeSources(IUtilCacheableArgs args) { released = -1; }
    }

    @Test
    public void cachedObjectReleasedAndTakenAgain()
    {
        UtilCacheableObjectCacheManager cache = new UtilCacheableObjectCacheManager();
        int[] made = new int[1];
        // The creator counts each Handler it makes, so the test can tell a reused object from a
        // new one.
        cache.registerCreator(Handler.class, args -> { made[0]++; return new Handler(); });
        IUtilCacheableArgs first = new Handler();
        IUtilCacheableArgs second = new Handler();

        // Nothing is cached yet, so the creator makes a Handler and initCache binds it to first.
        Handler h = cache.acquire(Handler.class, first);
        assertSame(first, h.owner);
        cache.release(h, null);
        assertEquals(1, h.released);
        // The released Handler is handed out again and initialized with the new args, without
        // calling the creator.
        assertSame(h, cache.acquire(Handler.class, second));
        assertSame(second, h.owner);
        // h is now taken, so this acquire needs a second Handler from the creator, bringing
        // made[0] to 2.
        assertNotSame(h, cache.acquire(Handler.class, first));
        assertEquals(2, made[0]);

        // discard ends the object through closeSources, seen as released turning to -1.
        cache.discard(h);
        assertEquals(-1, h.released);
        try {
            cache.acquire(String.class);
            fail();
        }
        catch (IllegalStateException e) {
            // no creator for the class
        }
    }

    @Test
    public void buffersGrowKeepingTheirBytes() throws Exception
    {
        UtilByteArrayCache arrays = new UtilByteArrayCache();
        byte[] small = arrays.allocate(4);
        small[0] = 7;
        small[3] = 9;
        // Growing from 4 to 10 bytes returns a new array with the first 4 bytes copied; asking for
        // 6 of a 10-byte array returns the same array.
        byte[] large = arrays.ensureCapacity(small, 10);
        assertEquals(10, large.length);
        assertEquals(7, large[0]);
        assertEquals(9, large[3]);
        assertSame(large, arrays.ensureCapacity(large, 6));
        // allocate(4) returns the 4-byte array that was replaced when it grew.
        assertSame(small, arrays.allocate(4));

        ByteBuffer buffer = new ByteBuffer(2);
        // The buffer starts with room for 2 bytes and grows to take these 3; the write at offset 5
        // leaves offsets 3 and 4 zero and makes the length 6.
        buffer.writeAt(0, new byte[] {1, 2, 3}, 0, 3);
        buffer.writeAt(5, new byte[] {6}, 0, 1);
        byte[] read = new byte[8];
        assertEquals(6, buffer.length());
        // readAt returns the 6 bytes present, not the 8 asked for, so the last two slots of read
        // stay zero.
        assertEquals(6, buffer.readAt(0, read, 0, 8));
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 6, 0, 0}, read);
        // After truncating to 2 bytes, index 2 is past the end, so byteAt raises error code 1047.
        buffer.truncate(2);
        assertEquals(2, buffer.getInputStream().available());
        try {
            buffer.byteAt(2);
            fail();
        }
        catch (DRDAProtocolException e) {
            assertEquals(1047, e.getErrorCode());
        }
    }

    @Test
    public void protocolErrorBecomesSQLException()
    {
        SqlErrorFactory errors = new SqlErrorFactory();
        // wrapWithState keeps the protocol exception as the cause and 1018 as the error code, uses
        // the given SQLSTATE, and puts the text for 1018 before the exception's own message.
        SQLException e = errors.wrapWithState(new DRDAProtocolException(1018, "Connection reset"), "08001");
        assertEquals("08001", e.getSQLState());
        assertEquals(1018, e.getErrorCode());
        assertEquals("The server could not be written to: Connection reset", e.getMessage());
        assertEquals(DRDAProtocolException.class, e.getCause().getClass());

        // a server error: the DB2 text, the SQLSTATE and SQLCODE it came with
        e = errors.createError(7035, new String[] {"SAMPLE"}, "08000", -1403);
        assertEquals("Not authorized to database SAMPLE (RDBATHRM).", e.getMessage());
        assertEquals("08000", e.getSQLState());
        assertEquals(-1403, e.getErrorCode());
        // A negative number, an SQLCODE here, has no text of its own, so the message is built from
        // the SQLCODE, the SQLSTATE and the argument.
        e = errors.createError(-204, new String[] {"APP.T1"}, "42704", -204);
        assertEquals("SQLCODE -204, SQLSTATE 42704: APP.T1", e.getMessage());
        assertEquals("42704", e.getSQLState());
        // a DB2 number that BaseLocalMessages also has takes the DB2 text
        assertEquals("Permanent agent error (AGNPRMRM), severity 0x08.", errors.createError(7001, new String[] {"0x08"}).getMessage());
    }
}
