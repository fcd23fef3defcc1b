/*
 * Bundles digest working storage, allocated on construction: four int state words, two int count
 * words and a 64-byte buffer.
 */
package com.dalretec.mysqlutil.encrypt;

public class MD4Context {

    public int state[] = null;
    public int count[] = null;
    byte buffer[] = null;

    public MD4Context() {
        state = new int[4];
        count = new int[2];
        buffer = new byte[64];
    }
}
