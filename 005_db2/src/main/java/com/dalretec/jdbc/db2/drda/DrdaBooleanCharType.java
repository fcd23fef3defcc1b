/*
 * Sends a parameter as text through the server's double-byte converter and decodes the reply bytes
 * into a string. writeRequest uses writeVarchar4WithConverter. readResponse treats the short it
 * reads as a count of two-byte units and reads twice that many bytes into a pooled buffer.
 * fetchRow and finish always decode those bytes with info.requestBuffer. Both need readResponse to
 * have set buffer and length first.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;
import java.sql.Types;

public class DrdaBooleanCharType extends ColumnValue {

    private static String footprint = "$Revision: #2 $";
    byte[] buffer;
    /**
     * Length in bytes, not in characters; it is already doubled from the count on the wire.
     */
    int length;

    public DrdaBooleanCharType(DrdaContext connection) {
        super(connection);
        rowCount = 56;
        columnCount = 464;

        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isClosed = true;
        isTerminal = true;
        isEnabled = false;
    }

    @Override
    public void writeRequest(DrdaOutputStream writer, DrdaWriteContext context) throws DRDAProtocolException, SQLException {
        String data;
        if (info.dbInfo.sqlType == Types.BIT || info.dbInfo.sqlType == Types.BOOLEAN) {
            // BIT and BOOLEAN values go out as "1" or "0" so the server gets text, not a boolean.
            data = info.dbInfo.getBoolean(this.connection.errorFactory) ? "1" : "0";
        } else {
            data = info.dbInfo.getString(-1, this.connection.errorFactory);
        }
        writer.writeVarchar4WithConverter(data, this.connection.serverDbcsConverter);
    }

    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException {
        // The shift doubles the count; for example, a count of 5 gives 10 bytes to read.
        length = reader.inputStream.readShort() << 1;
        buffer = this.connection.byteArrayCache.ensureCapacity(buffer, length);
        reader.inputStream.readBytes(this.buffer, 0, length);
    }

    @Override
    public DataValue fetchRow(int maxRows, DrdaColumn metaData) throws DRDAProtocolException, SQLException {
        // Unlike the bit-character handlers, this one has no outputOnly branch, so the result is
        // always text.
        DataValue u = connection.valueFactory.newStringValue();
        u.setValue(info.requestBuffer.decode(buffer, 0, length));
        return u;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        // Decodes the same range as fetchRow, so a parameter and a fetched row see equal text.
        String data = info.requestBuffer.decode(buffer, 0, length);
        info.dbInfo.setValue(data);
    }

    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        this.connection.byteArrayCache.release(buffer);
    }

}
