/*
 * Builds XA transaction request packets and parses the replies. start, end, prepare, commit and
 * rollback each write one packet in a shared frame: a length field, two fixed shorts, an operation
 * byte, the formatted XID with its length header, and a four-byte flags int. recover writes only
 * the operation byte. None of these methods flush or read, so the caller sends the packet and then
 * drives handleReply, which fills xids and expectedCount from a recover reply. Write errors become
 * XAExceptions that carry only the message, and read errors become SQLExceptions.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbcx.db2.DB2Xid;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XaRequest extends DrdaInputReader {
    private static String footprint = "$Revision: #1 $";
    public XaRequest(final DB2ImplConnection connection, final DrdaContext session, final DrdaPacketReader input, final DrdaOutputStream output) {
        super(connection, session, input, output);
    }

    /**
     * The XID length header counts the formatted bytes plus four for its own length and code point
     * shorts. For example, a 20-byte formatted XID gives 24.
     */
    public void start(DB2Xid xid, int flags) throws XAException {
        int packetStart;
        int start;
        try {
            packetStart = output.beginPacket((short) 1, (short) 0, 1);
            start = output.beginLengthField((short) 4181);
            output.writeShort(5);
            output.writeShort(4487);

            output.writeByte(9); // TXSTART
            output.writeShort(xid.formattedLen + 4); // XID len + hdrs
            output.writeShort(6145); // XID
            output.writeBytes(xid.formatted);
            output.writeShort(8); // TM Info len + hdrs
            output.writeShort(6403);
            // TMRESUME and TMJOIN both send the TMJOIN value, while TMNOFLAGS and any other flag
            // send 0.
            switch (flags) {
                case XAResource.TMNOFLAGS:
                    output.writeInt(0);
                    break;
                case XAResource.TMRESUME:
                    output.writeInt(XAResource.TMJOIN);
                    break;
                case XAResource.TMJOIN:
                    output.writeInt(XAResource.TMJOIN);
                    break;
                default:
                    output.writeInt(0);
                    break;
            }
            output.finishLengthField(start);
            output.writeLengthPrefix(packetStart);
        } catch (Exception de) {
            // Every exception is caught here, not only protocol errors, and only its message text
            // is kept in the XAException.
            throw new XAException(de.getMessage());
        }
    }

    /**
     * Writes the end packet for xid in the same frame as start, with operation byte 11.
     */
    public void end(DB2Xid xid, int flags) throws XAException {
        int packetStart;
        int start;
        try {
            packetStart = output.beginPacket((short) 1, (short) 0, 1);
            start = output.beginLengthField((short) 4181);
            output.writeShort(5);
            output.writeShort(4487);

            output.writeByte(11); // TXEND
            output.writeShort(xid.formattedLen + 4); // XID len + hdrs
            output.writeShort(6145); // XID
            output.writeBytes(xid.formatted);
            output.writeShort(8); // TM Info len + hdrs
            output.writeShort(6403);
            // TMSUCCESS and TMSUSPEND write the same value; any other flag (TMFAIL) goes as given.
            switch (flags) {
                case XAResource.TMSUCCESS:
                    output.writeInt(0x04000000);
                    break;
                case XAResource.TMSUSPEND:
                    output.writeInt(0x04000000);
                    break;
                default:
                    output.writeInt(flags);
                    break;
            }
            output.finishLengthField(start);
            output.writeLengthPrefix(packetStart);
        } catch (Exception de) {
            throw new XAException(de.getMessage());
        }
    }

    public void prepare(DB2Xid xid) throws XAException {
        // fm and fs hold the packet start and the length-field start, used the same way as
        // packetStart and start in the other methods.
        int fm = 0;
        int fs = 0;
        try {
            fm = output.beginPacket((short) 1, (short) 0, 1);
            fs = output.beginLengthField((short) 4181);
            output.writeShort(5);
            output.writeShort(4487);

            output.writeByte(1); // prepare2phase

            output.writeShort(xid.formattedLen + 4); // XID len + hdrs
            output.writeShort(6145); // XID
            output.writeBytes(xid.formatted);

            output.writeShort(8); // TM Info len + hdrs
            output.writeShort(6403);
            // Prepare always sends a flags int of 0.
            output.writeInt(0);

            output.finishLengthField(fs);
            output.writeLengthPrefix(fm);
        } catch (com.dalretec.db2util.DRDAProtocolException de) {
            throw new XAException(de.getMessage());
        }
    }

    public void commit(DB2Xid xid, boolean onePhase) throws XAException {
        int packetStart;
        int start;

        try {
            packetStart = output.beginPacket((short) 1, (short) 0, 1);
            start = output.beginLengthField((short) 4181);
            output.writeShort(5);
            output.writeShort(4487);

            output.writeByte(3); // TXCOMMIT
            output.writeShort(xid.formattedLen + 4); // XID len + hdrs
            output.writeShort(6145); // XID
            output.writeBytes(xid.formatted);
            output.writeShort(8); // TM Info len + hdrs
            output.writeShort(6403);

            // onePhase sets bit 30 of the flags int, giving 1073741824. A two-phase commit sends
            // 0.
            if (onePhase)
                output.writeInt(1 << 30);
            else
                output.writeInt(0);
            output.finishLengthField(start);
            output.writeLengthPrefix(packetStart);
        } catch (com.dalretec.db2util.DRDAProtocolException de) {
            throw new XAException(de.getMessage());
        }
    }

    public void rollback(DB2Xid xid) throws XAException {
        int packetStart;
        int start;

        try {
            packetStart = output.beginPacket((short) 1, (short) 0, 1);
            start = output.beginLengthField((short) 4181);
            output.writeShort(5);
            output.writeShort(4487);

            output.writeByte(4); // TXROLLBACK
            output.writeShort(xid.formattedLen + 4); // XID len + hdrs
            output.writeShort(6145); // XID
            output.writeBytes(xid.formatted);
            output.writeShort(8); // TM Info len + hdrs
            output.writeShort(6403);
            output.writeInt(0);
            output.finishLengthField(start);
            output.writeLengthPrefix(packetStart);
        } catch (com.dalretec.db2util.DRDAProtocolException de) {
            throw new XAException(de.getMessage());
        }
    }

    /**
     * Recover sends no XID and no flags. Its reply is read later through handleReply.
     */
    public void recover() throws XAException {
        int packetStart;
        int start;

        try {
            packetStart = output.beginPacket((short) 1, (short) 0, 1);
            start = output.beginLengthField((short) 4181);
            output.writeShort(5);
            output.writeShort(4487);
            output.writeByte(12); // TXRECOVER
            output.finishLengthField(start);
            output.writeLengthPrefix(packetStart);
        } catch (com.dalretec.db2util.DRDAProtocolException de) {
            throw new XAException(de.getMessage());
        }
    }

    /**
     * Count read from code point 6404 and kept for the caller. handleReply does not use it
     * further.
     */
    public int expectedCount;
    /**
     * Sized by a 6406 reply and filled in arrival order by 6145 replies, with xidIndex as the next
     * free slot.
     */
    public DB2Xid[] xids;
    private int xidIndex;

    @Override
    public boolean handleReply(int length, int codePoint, DrdaReadContext readContext) throws SQLException {
        try {
            switch (codePoint) {
                // Code points 4680 and 6405 are accepted with nothing read.
                case 4680:
                case 6405:
                    return true;
                case 6406:
                    // A 6406 reply must come before any XID entry, because it allocates the array
                    // and resets the index. A negative count is rejected before any allocation.
                    int xidCount = inputStream.readShort();
                    if (xidCount < 0)
                        throw new SQLException("Invalid XID count: " + xidCount);
                    xids = new DB2Xid[xidCount];
                    xidIndex = 0;
                    return true;
                case 6404:
                    expectedCount = inputStream.readInt();
                    return true;
                case 6145:
                    // Each XID entry is three ints (format, gtrid length, bqual length) followed
                    // by the two byte strings. Both lengths are checked against the Xid size
                    // limits of 64 before any array is allocated.
                    int format = inputStream.readInt();
                    int gtridLength = inputStream.readInt();
                    int bqualLength = inputStream.readInt();
                    if (gtridLength < 0 || gtridLength > Xid.MAXGTRIDSIZE
                            || bqualLength < 0 || bqualLength > Xid.MAXBQUALSIZE)
                        throw new SQLException("Invalid XID length: " + gtridLength + ", " + bqualLength);
                    byte[] gtrid = new byte[gtridLength];
                    byte[] bqual = new byte[bqualLength];
                    inputStream.readBytes(gtrid, 0, gtrid.length);
                    inputStream.readBytes(bqual, 0, bqual.length);
                    // The gtrid and bqual bytes are read before this check, so an entry with no
                    // free slot is still consumed from the stream before the error is thrown.
                    if (xids == null || xidIndex >= xids.length)
                        throw new SQLException("Unexpected XID in recover reply");
                    xids[xidIndex++] = new DB2Xid(format, gtrid, bqual);
                    return true;
                default:
                    // Code points not listed above go to the base reader's handler.
                    return super.handleReply(length, codePoint, readContext);
            }
        } catch (com.dalretec.db2util.DRDAProtocolException de) {
            throw super.session.errorFactory.toSQLException(de);
        }
    }
}
