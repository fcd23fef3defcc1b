/*
 * Builds DRDA sync control requests for the XA operations and parses the reply objects that carry
 * a recovered XID list. Each write method opens a DSS and a 4181 object and writes a one-byte
 * operation. Every method except recover then adds the formatted XID and a 4-byte flag word before
 * closing the object and the DSS. No method flushes or reads a reply. handleCodePoint fills xids:
 * a 6406 object sizes the array and resets the index, each 6145 object appends one XID, and a 6404
 * object stores xidCount.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.ErrorInfo;
import com.dalretec.jdbcx.db2.DB2Xid;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Writes the sync control requests for XA transactions and reads the XID list of a recover reply.
 */
public class DB2XaRequest extends ConnectionContext {

    private static String footprint =
            "$Revision: #1 $"; //$NON-NLS-1$

    public DB2XaRequest(DB2ImplConnection connection, DrdaConfig config, DrdaReader reader, DrdaWriter writer) {
        super(connection, config, reader, writer);
    }//end constructor

    public void start(DB2Xid xid, int flags) throws XAException {
        try {
            int as = writer.beginDss((short) 1, (short) 0, 1);

            int sync = writer.beginObject((short) 4181);

            writer.writeShort(5);
            writer.writeShort(4487);

            // Operation byte 9 is written as a literal rather than as one of the XAOP_ constants.
            writer.writeByte(9);
            // The XID parameter length is the formatted XID size plus 4 header bytes; for example,
            // a 40-byte formatted XID gives 44.
            writer.writeShort(xid.formattedLen + 4);
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);

            writer.writeShort(8);
            writer.writeShort(6403);
            // Only TMJOIN and TMRESUME send XAFLAG_TMJOIN; TMNOFLAGS and every other flag value
            // send XAFLAG_NOFLAGS.
            switch (flags) {
                case XAResource.TMNOFLAGS:
                    writer.writeInt(XAFLAG_NOFLAGS);
                    break;
                case XAResource.TMJOIN:
                    writer.writeInt(XAFLAG_TMJOIN);
                    break;
                case XAResource.TMRESUME:
                    writer.writeInt(XAFLAG_TMJOIN);
                    break;
                default:
                    writer.writeInt(XAFLAG_NOFLAGS);
            }
            writer.endObject(sync);
            writer.endDss(as);
        } catch (Exception e) {
            // Any exception, runtime ones included, becomes an XAException that carries only the
            // message. prepare, commit, rollback and recover catch only Db2Exception.
            throw new XAException(e.getMessage());
        }
    }

    public void end(DB2Xid xid, int flags) throws XAException {
        try {
            int as = writer.beginDss((short) 1, (short) 0, 1);
            int sync = writer.beginObject((short) 4181);

            writer.writeShort(5);
            writer.writeShort(4487);

            writer.writeByte(XAOP_END);

            writer.writeShort(xid.formattedLen + 4);
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);

            writer.writeShort(8);
            writer.writeShort(6403);
            // Every flag value, TMSUSPEND included, writes XAFLAG_TMSUCCESS.
            switch (flags) {
                case XAResource.TMSUSPEND:
                    writer.writeInt(XAFLAG_TMSUCCESS);
                    break;
                case XAResource.TMSUCCESS:
                    writer.writeInt(XAFLAG_TMSUCCESS);
                    break;
                default:
                    writer.writeInt(XAFLAG_TMSUCCESS);
            }
            writer.endObject(sync);
            writer.endDss(as);
        } catch (Exception e) {
            // As in start, any exception is wrapped, keeping only its message.
            throw new XAException(e.getMessage());
        }
    }

    public void prepare(DB2Xid xid) throws XAException {
        try {
            int as = writer.beginDss((short) 1, (short) 0, 1);
            int sync = writer.beginObject((short) 4181);

            writer.writeShort(5);
            writer.writeShort(4487);

            writer.writeByte(XAOP_PREPARE);

            writer.writeShort(xid.formattedLen + 4);
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);

            writer.writeShort(8);
            writer.writeShort(6403);
            // Prepare always sends the no-flags word, whatever the transaction state.
            writer.writeInt(XAFLAG_NOFLAGS);
            writer.endObject(sync);
            // This closes the DSS through endDss, as the other requests do.
            writer.endDss(as);
        } catch (Db2Exception e) {
            throw new XAException(e.getMessage());
        }
    }

    public void commit(DB2Xid xid, boolean onePhase) throws XAException {
        try {
            int as = writer.beginDss((short) 1, (short) 0, 1);
            int sync = writer.beginObject((short) 4181);

            writer.writeShort(5);
            writer.writeShort(4487);

            writer.writeByte(XAOP_COMMIT);

            writer.writeShort(xid.formattedLen + 4);
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);

            writer.writeShort(8);
            writer.writeShort(6403);
            // A one-phase commit sends XAFLAG_TMONEPHASE; a two-phase commit sends no flags.
            if (onePhase)
                writer.writeInt(XAFLAG_TMONEPHASE);
            else
                writer.writeInt(XAFLAG_NOFLAGS);
            writer.endObject(sync);
            writer.endDss(as);
        } catch (Db2Exception e) {
            throw new XAException(e.getMessage());
        }
    }

    public void rollback(DB2Xid xid) throws XAException {
        try {
            int as = writer.beginDss((short) 1, (short) 0, 1);
            int sync = writer.beginObject((short) 4181);

            writer.writeShort(5);
            writer.writeShort(4487);

            writer.writeByte(XAOP_ROLLBACK);

            writer.writeShort(xid.formattedLen + 4);
            writer.writeShort(6145);
            writer.writeBytes(xid.formatted);

            writer.writeShort(8);
            writer.writeShort(6403);
            // Rollback always sends the no-flags word.
            writer.writeInt(XAFLAG_NOFLAGS);
            writer.endObject(sync);
            writer.endDss(as);
        } catch (Db2Exception e) {
            throw new XAException(e.getMessage());
        }
    }

    public void recover() throws XAException {
        try {
            int as = writer.beginDss((short) 1, (short) 0, 1);
            int sync = writer.beginObject((short) 4181);

            writer.writeShort(5);
            writer.writeShort(4487);

            // Recover sends only the operation byte, with no XID or flag parameter. The XIDs come
            // back as reply objects handled by handleCodePoint.
            writer.writeByte(XAOP_RECOVER);

            writer.endObject(sync);
            writer.endDss(as);
        } catch (Db2Exception e) {
            throw new XAException(e.getMessage());
        }
    }

    /**
     * @see com.dalretec.jdbc.db2.drda.ConnectionContext#handleCodePoint(int, int, com.dalretec.jdbc.db2base.ErrorInfo)
     */
    @Override
    public boolean handleCodePoint(int length, int codePoint, ErrorInfo errorInfo) throws SQLException {
        try {
            switch (codePoint) {
                case 6145: {
                    // Read one XID of the list
                    int formatId = reader.readInt();
                    // The format id and the two lengths are read as 4-byte ints, in that order,
                    // before any identifier bytes.
                    int gtridLength = reader.readInt();
                    int bqualLength = reader.readInt();
                    // Both lengths are checked against the javax.transaction.xa limits of 64 bytes
                    // before any array is allocated. A negative or oversized length therefore
                    // fails with an SQLException rather than forcing an allocation.
                    if (gtridLength < 0 || gtridLength > Xid.MAXGTRIDSIZE
                            || bqualLength < 0 || bqualLength > Xid.MAXBQUALSIZE) {
                        throw new SQLException("Invalid XID length in recover reply"); //$NON-NLS-1$
                    }
                    // An XID is accepted only after a 6406 object has created xids, and only while
                    // the index is still inside that array. An extra XID, or one that arrives with
                    // no count object, is rejected.
                    if (xids == null || xidIndex < 0 || xidIndex >= xids.length) {
                        throw new SQLException("Unexpected XID in recover reply"); //$NON-NLS-1$
                    }
                    byte[] gtrid = new byte[gtridLength];
                    byte[] bqual = new byte[bqualLength];
                    // The gtrid bytes are read first and then the bqual bytes, directly after the
                    // three ints.
                    reader.readBytes(gtrid, 0, gtrid.length);
                    reader.readBytes(bqual, 0, bqual.length);
                    // xidIndex advances by one per XID, so after n objects, entries 0 to n-1 are
                    // filled. If fewer XIDs arrive than were counted, the remaining slots stay
                    // null.
                    xids[xidIndex++] = new DB2Xid(formatId, gtrid, bqual);
                    break;
                }
                case 4680:
                // Code points 4680 and 6405 are consumed without reading their data.
                case 6405: {
                    // We ignore these
                    break;
                }
                case 6404: {
                    // xidCount is stored apart from the array length set by 6406; nothing here
                    // compares the two.
                    xidCount = reader.readInt();
                    break;
                }
                case 6406: {
                    // The count is read as a short, and a negative count fails. Otherwise a new
                    // array replaces any earlier list. A count of 0 gives an empty array, so any
                    // following 6145 object is rejected.
                    int count = reader.readShort();
                    if (count < 0) {
                        throw new SQLException("Invalid XID count in recover reply"); //$NON-NLS-1$
                    }
                    xids = new DB2Xid[count];
                    xidIndex = 0;
                    break;
                }
                default: {
                    return super.handleCodePoint(length, codePoint, errorInfo);
                }

            }
            return true;
        } catch (Db2Exception e) {
            throw connection.exceptions.toSQLException(e);
        }
    }

    // XA ops
    private static final int XAOP_COMMIT = 0x03;
    /**
     * Operation byte values written after the sync type parameter header.
     */
    private static final int XAOP_ROLLBACK = 0x04;
    private static final int XAOP_PREPARE = 0x01;
    private static final int XAOP_RECOVER = 0x0C;
    private static final int XAOP_END = 0x0B;

    // Flags
    private static final int XAFLAG_NOFLAGS = 0x00000000;
    /**
     * Flag words written as the 4-byte data of parameter 6403.
     */
    private static final int XAFLAG_TMJOIN = 0x00200000;
    private static final int XAFLAG_TMSUCCESS = 0x04000000;
    private static final int XAFLAG_TMONEPHASE = 0x40000000;

    /**
     * Replaced by each 6406 object and filled in order by 6145 objects.
     */
    public DB2Xid[] xids;
    /**
     * The next free slot in xids; reset to 0 whenever a new array is made.
     */
    private int xidIndex;
    /**
     * Holds the value from the last 6404 object read.
     */
    public int xidCount;


}
