package com.dalretec.oracleutil;

/**
 * The server-side handle of a LOB, kept with its locator: a copy of the locator bytes, which the
 * connection hands back to the server when the LOB is released (freeDescriptor).
 */
public class LocatorDescriptor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public final byte[] locator;

    public LocatorDescriptor(byte[] data, int length) {
        // Copies the first length bytes, so later changes to data do not reach this descriptor.
        locator = new byte[length];
        System.arraycopy(data, 0, locator, 0, length);
    }

    /** Two descriptors are equal when their locator bytes are. */
    public boolean equals(Object o) {
        // Content equality lets descriptors serve as map or set keys.
        return o instanceof LocatorDescriptor && java.util.Arrays.equals(locator, ((LocatorDescriptor) o).locator);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(locator);
    }
}
