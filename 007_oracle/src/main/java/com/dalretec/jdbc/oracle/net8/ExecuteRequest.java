/*
 * Writes an execute request for a statement on a cursor and reads back a list of integer results.
 * write lays out a header of option bits, the cursor id and pointer/length pairs that announce
 * each later section. It then writes those sections in the same order: the encoded SQL when option
 * bit 1 is set, the seven executeParams, column definitions when bit 16 is set, and bind
 * definitions when a bind list is present. Column definitions are filled by setColumnCount and
 * then storeBindDescriptor for each column, and resetState clears the count so the object can be
 * reused.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.BindDescriptor;
import com.dalretec.jdbc.oracle.ColumnDescriptor;
import com.dalretec.jdbc.oracle.ObjectType;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.jdbc.oraclebase.BaseImplConnection;
import com.dalretec.oracleutil.StreamException;

import java.sql.SQLException;

public class ExecuteRequest extends SqlRequestBase {
    private static String footprint = "$Revision: #1 $";
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Seven integers written after the SQL. Entry 1 is the prefetch row count set by
     * setPrefetchRows and reset to 1 by resetState; the constructor sets entry 0 to 1 and the rest
     * to 0.
     */
    private int[] executeParams;

    private int[] columnCharsets;

    private int[] columnCharsetForms;

    private int[] columnTypes;

    private int[] columnScales;

    private int[] columnMaxLengths;

    private int[] columnPrecisions;

    private byte[][] columnTypeIds;

    private int columnCount;

    public ExecuteRequest(OracleImplConnection connection) {
        super(connection);
        this.packetType = 71;
        this.executeParams = new int[7];
        this.executeParams[0] = 1;
        this.executeParams[1] = 1;
        for (int i = 2; i < this.executeParams.length; i++) {
            this.executeParams[i] = 0;
        }
        this.resultCounts = new int[2];
        this.columnCount = 0;
        this.columnTypes = null;
    }

    @Override
    public void resetState(short id) {
        super.resetState(id);
        this.executeParams[1] = 1;
        this.columnCount = 0;
    }

    @Override
    public void setPrefetchRows(int rows) {
        this.executeParams[1] = rows;
    }

    @Override
    public void setColumnCount(int count) {
        this.columnCount = count;
        // The arrays are reallocated only when the count grows, so a smaller count reuses them.
        // Entries past columnCount may hold old values, but write reads only the first
        // columnCount.
        if (this.columnTypes == null || count > this.columnTypes.length) {
            this.columnTypes = new int[this.columnCount];
            this.columnPrecisions = new int[this.columnCount];
            this.columnScales = new int[this.columnCount];
            this.columnMaxLengths = new int[this.columnCount];
            this.columnCharsets = new int[this.columnCount];
            this.columnCharsetForms = new int[this.columnCount];
            this.columnTypeIds = new byte[this.columnCount][];
        }
    }

    /**
     * colNumber is 1-based and must not exceed the count last passed to setColumnCount, or the
     * array store throws; precision is always stored as 0.
     */
    public void storeBindDescriptor(int colNumber, ColumnDescriptor d) {
        this.columnTypes[colNumber - 1] = d.type;
        // object columns (type 109) also carry their type id
        if (d.type == 109) {
            if (d.typeObject != null) {
                this.columnTypeIds[colNumber - 1] = ((ObjectType) d.typeObject).typeId;
            } else {
                // A type-109 column without a type object has no type id to send, so it fails with
                // an unchecked exception.
                throw new RuntimeException("Oops");
            }
        }
        this.columnPrecisions[colNumber - 1] = 0;
        this.columnScales[colNumber - 1] = d.scale;
        this.columnMaxLengths[colNumber - 1] = d.maxLength;
        this.columnCharsets[colNumber - 1] = d.charsetId;
        this.columnCharsetForms[colNumber - 1] = d.charsetForm;
    }

    @Override
    public void write(PacketWriter stream) throws StreamException {
        if (this.bindInfo == null || this.bindInfo.size() == 0) {
            // With no binds, 65527 clears the 8 bit and any bits above the low sixteen; for
            // example, 32809 becomes 32801.
            this.options &= 65527;
        }
        // 256 is added only when extendedOptions is on and there is no returning clause; the
        // options field itself is left unchanged.
        if (!((BaseImplConnection) this.connection).settings.extendedOptions || this.hasReturning) {
            stream.writeInt(this.options);
        } else {
            stream.writeInt(this.options + 256);
        }
        stream.writeShort(this.cursorId);
        byte[] encPlSql = EMPTY_BYTES;
        int plSqlLength = 0;
        // The length is a byte count when useByteLengths is set and otherwise the character count
        // of the SQL; it stays 0 when bit 1 is off.
        if ((this.options & 1) != 0) {
            encPlSql = encodeSql(stream);
            if (this.connection.useByteLengths) {
                plSqlLength = encPlSql.length;
            } else {
                plSqlLength = this.sql.length();
            }
        }
        stream.writePointer(plSqlLength > 0);
        stream.writeInt(plSqlLength);
        stream.writeZeros(2);
        // Each pointer/length pair announces a section written further down, so the order here
        // must match the order of the sections below.
        stream.writePointer(this.executeParams.length > 0);
        stream.writeInt(this.executeParams.length);
        if (this.resultCounts == null || this.resultCounts.length <= 0) {
            stream.writeZeros(2);
        } else {
            stream.writePointer(true);
            stream.writeInt(this.resultCounts.length);
        }
        stream.writeZero();
        if ((this.options & 16) != 0) {
            stream.writePointer(this.columnCount > 0);
            stream.writeInt(this.columnCount);
        } else {
            stream.writeZeros(2);
        }
        if (this.bindInfo == null || this.bindInfo.size() <= 0) {
            stream.writeZeros(2);
        } else {
            stream.writePointer(true);
            stream.writeInt(this.bindInfo.size());
        }
        // With useByteLengths the SQL is written in chunked form even when it is empty; otherwise
        // raw bytes are written only if there are any.
        if (this.connection.useByteLengths) {
            stream.writeChunked(encPlSql, 0, encPlSql.length);
        } else if (encPlSql.length > 0) {
            stream.writeBytes(encPlSql, 0, encPlSql.length);
        }
        for (int i = 0; i < this.executeParams.length; i++) {
            stream.writeInt(this.executeParams[i]);
        }
        if ((this.options & 16) != 0) {
            for (int i2 = 0; i2 < this.columnCount; i2++) {
                stream.writeByte((byte) this.columnTypes[i2]);
                stream.writeByte((byte) 1);
                stream.writeByte((byte) this.columnPrecisions[i2]);
                stream.writeByte((byte) this.columnScales[i2]);
                stream.writeInt(this.columnMaxLengths[i2]);
                stream.writeZeros(2);
                // Type-109 columns write their type id with a length prefix instead of the zero
                // pair, then a 1, the charset id and a zero in place of the charset form.
                if (this.columnTypes[i2] == 109) {
                    stream.writeInt(this.columnTypeIds[i2].length);
                    stream.writeBytes(this.columnTypeIds[i2], 0, this.columnTypeIds[i2].length);
                    stream.writeShort((short) 1);
                    stream.writeShort((short) this.columnCharsets[i2]);
                    stream.writeZero();
                } else {
                    stream.writeZeros(2);
                    stream.writeShort((short) this.columnCharsets[i2]);
                    stream.writeByte((byte) this.columnCharsetForms[i2]);
                }
                // Adds one zero per entry at or above this serverVersion threshold; the bind loop
                // below follows the same rule.
                if (this.connection.serverVersion >= 900000000L) {
                    stream.writeZero();
                }
            }
        }
        if (this.bindInfo != null && this.bindInfo.size() > 0) {
            for (int i3 = 0; i3 < this.bindInfo.size(); i3++) {
                BindDescriptor bind = this.bindInfo.descriptors[i3];
                stream.writeByte((byte) bind.type);
                // The second byte is 3 for type-109 binds and 1 otherwise; bind entries send the
                // max length as a short, where column entries use an int.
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
        // The reply gives a count and then that many ints; the array is replaced only when the
        // count differs and is otherwise overwritten in place.
        short num = stream.readShort();
        if (this.resultCounts == null || num != this.resultCounts.length) {
            this.resultCounts = new int[num];
        }
        for (int i = 0; i < num; i++) {
            this.resultCounts[i] = stream.readInt();
        }
    }
}
