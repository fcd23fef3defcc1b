package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Character column sent at a fixed width of length through the server DBCS converter, and
 * received into a cached buffer.
 */
public class VarCharType extends ColumnValue {
    private static String footprint = "$Revision: #2 $";

    byte[] bytes;
    int byteCount;


    public VarCharType(final DrdaContext connection) {
        super(connection);
        super.rowCount = 54;
        super.columnCount = 468;
        this.hasData = false;
        this.isInitialized = false;
        this.isSuspended = false;
        this.isClosed = true;
        this.isTerminal = true;
        this.isEnabled = false;
    }

    @Override
    public void writeRequest(DrdaOutputStream output, DrdaWriteContext columnType) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        String toWrite;

        // boolean values are sent as "1" or "0"
        if ((super.info.dbInfo.sqlType != Types.BIT) && (super.info.dbInfo.sqlType != Types.BOOLEAN)) {
            toWrite = super.info.dbInfo.getString(-1, super.connection.errorFactory);
        } else {
            toWrite = super.info.dbInfo.getBoolean(super.connection.errorFactory) ? "1" : "0";
        }
        // length and dbcsSpaceByte are passed as the width and fill for the converted string.
        output.writeFixedString(toWrite,
                super.connection.serverDbcsConverter,
                super.info.length,
                super.connection.dbcsSpaceByte);
    }

    @Override
    public void readResponse(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // Up to twice length bytes are requested, so a length of 20 allows 40 bytes.
        // byteCount keeps the number actually read.
        bytes = super.connection.byteArrayCache.ensureCapacity(this.bytes, super.info.length << 1);
        byteCount = inputReader.inputStream.readBytes(bytes, 0, super.info.length << 1);
    }

    @Override
    public DataValue fetchRow(int row, DrdaColumn columnInfo) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        DataValue data = super.connection.valueFactory.newStringValue();
        // Only byteCount bytes are decoded, so buffer bytes past the last read are ignored.
        data.setValue(super.info.requestBuffer.decode(bytes, 0, byteCount));
        return data;
    }

    @Override
    public void finish() throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        String toWrite = super.info.requestBuffer.decode(bytes, 0, byteCount);
        super.info.dbInfo.setValue(toWrite);
    }

    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        // Starting from the shared empty array makes the first readResponse obtain a buffer of the
        // required size.
        bytes = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        super.connection.byteArrayCache.release(bytes);
    }
}
