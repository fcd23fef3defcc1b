/*
 * Holds one column value whose wire length is counted in two-byte characters. readResponse reads a
 * null indicator and, if the value is not null, a two-byte character count. It doubles that count
 * into a byte count and fills the cached data buffer. fetchRow and finish decode those bytes with
 * info.requestBuffer into a string, or produce a null. writeRequest sends the parameter as text,
 * and initCache and releaseCache manage the data buffer.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;
import java.sql.Types;

// Value class whose length on the wire is counted in double-byte characters
public class BinaryValue extends ColumnValue {

    private static String footprint = "$Revision: #2 $";

    /**
     * Buffer taken from the connection's byte-array cache; it can be longer than the value, so
     * only the first length bytes are used.
     */
    byte[] data;
    int length;

    public BinaryValue(DrdaContext context) {
        super(context);
        rowCount = 0x39;
        columnCount = 465;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
        isClosed = true;
        isTerminal = true;
        isEnabled = false;

    }


    @Override
    public void writeRequest(DrdaOutputStream os, DrdaWriteContext rs) throws DRDAProtocolException, SQLException {
        String data;


        // BIT and BOOLEAN parameters are sent as the text "1" or "0" instead of their string form.
        if (info.dbInfo.sqlType == Types.BIT || info.dbInfo.sqlType == Types.BOOLEAN)
            data = info.dbInfo.getBoolean(connection.errorFactory) ? "1" : "0";
        else
            data = info.dbInfo.getString(-1, connection.errorFactory);

        // Written with the double-byte converter and a length in characters, matching the
        // double-byte length counted on read.
        os.writeVarchar4WithConverter(data, connection.serverDbcsConverter);

    }


    @Override
    public void readResponse(DrdaInputReader is, DrdaReadContext st) throws DRDAProtocolException, SQLException {

        // A nonzero indicator byte means null; in that case nothing more is read and data and
        // length keep their earlier contents.
        isSuspended = (is.inputStream.readByte() != 0);
        if (!isSuspended) {
            // Shifting left by one turns characters into bytes: a count of 5 reads 10 bytes, and
            // the largest count, 65535, reads 131070 bytes.
            length = is.inputStream.readUnsignedShort() << 1;
            data = connection.byteArrayCache.ensureCapacity(data, length);
            is.inputStream.readBytes(data, 0, length);
        }

    }


    @Override
    public DataValue fetchRow(int resultType, DrdaColumn column) throws DRDAProtocolException, SQLException {

        DataValue v = connection.valueFactory.newStringValue();

        if (isSuspended)
            v.setNull();
        else
            v.setValue(info.requestBuffer.decode(data, 0, length));

        return v;
    }


    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        if (isSuspended)
            info.dbInfo.setNull(10);
        else
            info.dbInfo.setValue(info.requestBuffer.decode(data, 0, length));
    }


    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        // Resets to the shared empty array so a cached buffer is not reused after initCache;
        // releaseCache releases whatever data holds at that time.
        data = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        // Returns the current buffer to the connection's cache; after initCache this is only the
        // shared empty array.
        connection.byteArrayCache.release(data);
    }

}
