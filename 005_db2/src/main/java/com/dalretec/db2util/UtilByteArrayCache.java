package com.dalretec.db2util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection's store of byte arrays for reuse: allocate takes a released array of the asked
 * length or makes one, release gives one back, ensureCapacity gives an array of at least a
 * length with the old bytes kept.
 */
public class UtilByteArrayCache
{
    private static String footprint = "$Revision: #1 $";

    /** The empty array a handler holds before it has a buffer of its own. */
    public static final byte[] EMPTY = new byte[0];
    /** Shared scratch space for bytes that are read only to be skipped. */
    public static final byte[] buffer = new byte[32768];

    /** Released arrays kept for each length, and the largest array kept. */
    private static final int KEPT_PER_LENGTH = 8;
    /**
     * 1 << 20 is 1048576 bytes. A larger array is dropped on release and left to the garbage
     * collector.
     */
    private static final int LARGEST_KEPT = 1 << 20;

    private final Map<Integer, ArrayDeque<byte[]>> free = new HashMap<Integer, ArrayDeque<byte[]>>();

    /** An array of exactly length bytes, a released one when there is one (its bytes are stale). */
    public synchronized byte[] allocate(int length)
    {
        // A length of zero or less gives the shared EMPTY array, which release never keeps.
        if (length <= 0)
            return EMPTY;
        ArrayDeque<byte[]> kept = free.get(length);
        byte[] array = kept != null ? kept.poll() : null;
        return array != null ? array : new byte[length];
    }

    /** Gives an array back for a later allocate of its length. */
    public synchronized void release(byte[] array)
    {
        // The shared scratch buffer is never kept, so allocate cannot hand it out as a private
        // array.
        if (array == null || array.length == 0 || array == buffer || array.length > LARGEST_KEPT)
            return;
        ArrayDeque<byte[]> kept = free.get(array.length);
        if (kept == null) {
            kept = new ArrayDeque<byte[]>();
            free.put(array.length, kept);
        }
        // At most 8 arrays are kept per length, and past that the array is dropped. The identity
        // scan stops an array released twice from being handed out twice.
        if (kept.size() < KEPT_PER_LENGTH) {
            for (byte[] k : kept)
                if (k == array)
                    return;
            kept.push(array);
        }
    }

    /**
     * array itself when it holds length bytes already; else a larger array with array's bytes
     * at its start, and array released.
     */
    public byte[] ensureCapacity(byte[] array, int length)
    {
        // This method is not synchronized itself; allocate and release are. Example: a 100-byte
        // array and length 300 give a new 300-byte array holding the 100 bytes, and the old array
        // is kept for length 100.
        if (array != null && array.length >= length)
            return array;
        byte[] larger = allocate(length);
        if (array != null && array.length > 0) {
            System.arraycopy(array, 0, larger, 0, array.length);
            release(array);
        }
        return larger;
    }

}
