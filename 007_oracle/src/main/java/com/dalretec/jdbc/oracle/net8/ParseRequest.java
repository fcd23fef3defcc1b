/*
 * Writes a parse request for a SQL statement and reads the reply that assigns its cursor id. write
 * sends the option bits, the cursor id, the SQL length, a fixed block and the bind count, then
 * padding that depends on the version. After that come the encoded SQL, a trailer of ints that
 * includes prefetchRows and the returning flag, and one definition per bind. read stores the
 * reply's integer list in resultCounts, takes the new cursor id from it and skips the remaining
 * fields.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.BindDescriptor;
import com.dalretec.jdbc.oracle.ObjectType;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.jdbc.oraclebase.BaseImplConnection;
import com.dalretec.oracleutil.StreamException;

import java.sql.SQLException;

public class ParseRequest extends SqlRequestBase {
    private static String footprint = "$Revision: #1 $";

    public ParseRequest(OracleImplConnection connection) {
        super(connection);
        this.packetType = 94;
    }

    @Override
    public void setPrefetchRows(int rows) {
        // The row count goes into the base field and is sent in the trailer after the SQL, not in
        // an execute parameter array.
        this.prefetchRows = rows;
    }

    @Override
    public void write(PacketWriter stream) throws StreamException {
        // With no binds, 65527 clears the 8 bit and any bits above the low sixteen, the same as in
        // ExecuteRequest.
        if (this.bindInfo == null || this.bindInfo.size() == 0) {
            this.options &= 65527;
        }
        if (!((BaseImplConnection) this.connection).settings.extendedOptions || this.hasReturning) {
            stream.writeInt(this.options);
        } else {
            stream.writeInt(this.options + 256);
        }
        // Here the cursor id is widened to an int on the wire.
        stream.writeInt(this.cursorId);
        byte[] buf = null;
        String plSql = "";
        if ((this.options & 1) != 0) {
            plSql = this.sql;
            buf = encodeSql(stream);
        }
        // The pointer follows the character length, so empty SQL, or bit 1 turned off, gives no
        // pointer.
        stream.writePointer(plSql.length() > 0);
        if (this.connection.useByteLengths) {
            stream.writeInt(buf != null ? buf.length : 0);
        } else {
            stream.writeInt(plSql.length());
        }
        stream.writePointer(true);
        stream.writeInt(13);
        stream.writeByte((byte) 0);
        stream.writeByte((byte) 0);
        stream.writeInt(0);
        stream.writeInt(0);
        // Sends 32760 for fetch-only statements and Integer.MAX_VALUE otherwise.
        if (this.fetchOnly) {
            stream.writeInt(32760);
        } else {
            stream.writeInt(Integer.MAX_VALUE);
        }
        if (this.bindInfo == null || this.bindInfo.size() <= 0) {
            stream.writeZeros(2);
        } else {
            stream.writePointer(true);
            stream.writeInt(this.bindInfo.size());
        }
        // padding length depends on protocol and server version
        if (this.connection.ttcVersion == 11) {
            if (this.connection.serverVersion >= 1100000000L) {
                stream.writeZeros(9);
                stream.writeByte((byte) 1);
                stream.writeZeros(5);
            } else {
                stream.writeZeros(9);
                stream.writeByte((byte) 1);
            }
        } else if (this.connection.ttcVersion == 10) {
            if (this.connection.serverVersion >= 1100000000L) {
                stream.writeZeros(9);
                stream.writeByte((byte) 1);
                stream.writeZeros(5);
            } else if (this.connection.serverVersion >= 1002000000L) {
                stream.writeZeros(9);
                stream.writeByte((byte) 1);
            } else {
                stream.writeZeros(7);
            }
        } else if (this.connection.serverVersion >= 1002000000L) {
            stream.writeZeros(9);
            stream.writeByte((byte) 1);
        } else if (this.connection.serverVersion >= 900000000L) {
            stream.writeZeros(7);
        } else {
            stream.writeZeros(5);
        }
        if (this.connection.useByteLengths) {
            if (buf != null) {
                stream.writeChunked(buf, 0, buf.length);
            }
        } else if (buf != null && buf.length > 0) {
            stream.writeBytes(buf, 0, buf.length);
        }
        // 1 when option bit 1 put the SQL into this request, otherwise 0.
        stream.writeInt((this.options & 1) != 0 ? 1 : 0);
        stream.writeInt(this.prefetchRows);
        stream.writeZeros(5);
        stream.writeInt(this.hasReturning ? 1 : 0);
        stream.writeZeros(5);
        if (this.bindInfo != null && this.bindInfo.size() > 0) {
            for (int i = 0; i < this.bindInfo.size(); i++) {
                BindDescriptor bind = this.bindInfo.descriptors[i];
                stream.writeByte((byte) bind.type);
                stream.writeByte((byte) (bind.type == 109 ? 3 : 1));
                stream.writeByte((byte) bind.precision);
                stream.writeByte((byte) bind.scale);
                stream.writeShort(bind.maxLength);
                stream.writeZeros(2);
                if (bind.type == 109) {
                    stream.writeInt(((ObjectType) bind.typeObject).typeId.length);
                    stream.writeBytes(((ObjectType) bind.typeObject).typeId, 0, ((ObjectType) bind.typeObject).typeId.length);
                    stream.writeShort((short) 1);
                } else {
                    stream.writeZeros(2);
                }
                stream.writeShort((short) bind.charsetId);
                stream.writeByte((byte) bind.charsetForm);
                if (this.connection.serverVersion >= 900000000L) {
                    stream.writeZero();
                }
            }
        }
    }

    @Override
    public void read(PacketReader stream) throws StreamException, SQLException {
        // The same result list as in ExecuteRequest.read; entry 2 becomes the cursor id, so the
        // reply must carry at least three ints.
        short num = stream.readShort();
        if (this.resultCounts == null || num != this.resultCounts.length) {
            this.resultCounts = new int[num];
        }
        for (int i = 0; i < num; i++) {
            this.resultCounts[i] = stream.readInt();
        }
        this.cursorId = (short) this.resultCounts[2];
        // A short length, followed by that many bytes that are skipped when the length is
        // positive.
        short varPtr = stream.readShort();
        if (varPtr > 0) {
            stream.readBytes(varPtr);
        }
        // Each entry has two optional chunks, each present when its short header is nonzero,
        // followed by a short; all of it is discarded.
        short num2 = stream.readShort();
        for (int i2 = 0; i2 < num2; i2++) {
            if (stream.readShort() != 0) {
                stream.readChunk();
            }
            if (stream.readShort() != 0) {
                stream.readChunk();
            }
            stream.readShort();
        }
        // At or above this serverVersion threshold, one more int-prefixed block is read and
        // discarded.
        if (this.connection.serverVersion >= 1002000000L) {
            int rpaSize = stream.readInt();
            if (rpaSize != 0) {
                stream.readBytes(rpaSize);
            }
        }
    }
}
