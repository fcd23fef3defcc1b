package com.dalretec.jdbcx.db2;

import javax.transaction.xa.Xid;

/**
 * A transaction branch id as DRDA's XID parameter carries it: the format id, the global
 * transaction id length and the branch qualifier length as 4-byte big endian ints, then the
 * two ids. formatted holds those bytes once, for every request that names the branch.
 */
public class DB2Xid implements Xid {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public final int formatId;
    public final byte[] gtrid;
    public final byte[] bqual;
    public final byte[] formatted;
    public final int formattedLen;

    public DB2Xid(int formatId, byte[] gtrid, byte[] bqual) {
        this.formatId = formatId;
        // The arrays are kept as given; formatted is built from them now and does not follow later
        // changes to them.
        this.gtrid = gtrid;
        this.bqual = bqual;
        // For formatId 1, a 3-byte gtrid and a 2-byte bqual this makes 17 bytes: 00 00 00 01, 00
        // 00 00 03, 00 00 00 02, the gtrid at 12 to 14 and the bqual at 15 and 16.
        formattedLen = 12 + gtrid.length + bqual.length;
        formatted = new byte[formattedLen];
        putInt(0, formatId);
        putInt(4, gtrid.length);
        putInt(8, bqual.length);
        System.arraycopy(gtrid, 0, formatted, 12, gtrid.length);
        System.arraycopy(bqual, 0, formatted, 12 + gtrid.length, bqual.length);
    }

    private void putInt(int at, int value) {
        formatted[at] = (byte) (value >>> 24);
        formatted[at + 1] = (byte) (value >>> 16);
        formatted[at + 2] = (byte) (value >>> 8);
        formatted[at + 3] = (byte) value;
    }

    public int getFormatId() {
        return formatId;
    }

    public byte[] getGlobalTransactionId() {
        // Copies are returned, so callers cannot change the branch's ids.
        return gtrid.clone();
    }

    public byte[] getBranchQualifier() {
        return bqual.clone();
    }
}
