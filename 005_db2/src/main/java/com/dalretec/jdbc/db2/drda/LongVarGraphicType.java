package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Long variable graphic column. The count read from the wire is doubled to give the number of
 * bytes held.
 */
public class LongVarGraphicType extends ColumnValue {

    private static String footprint = "$Revision: #2 $";

    byte[] buffer;
    int length;

    public LongVarGraphicType(DrdaContext context) {
        super(context);
        super.rowCount = 58;
        super.columnCount = 472;
        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isClosed = true;
        isTerminal = true;
        isEnabled = false;
    }

    /**
     * Encode a value before passing it to the target server.
     **/
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext ctx) throws DRDAProtocolException, SQLException {

        String string;
        // Booleans go out as the strings "1" and "0" rather than their text form.
        if (info.dbInfo.sqlType == Types.BIT || info.dbInfo.sqlType == Types.BOOLEAN) {
            string = info.dbInfo.getBoolean(connection.errorFactory) ? "1" : "0";
        } else {
            string = info.dbInfo.getString(-1, connection.errorFactory);
        }

        out.writeVarchar4WithConverter(string, connection.serverDbcsConverter);
    }

    /**
     * Fill the local buffer with a value retrieved from the target server.
     **/
    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        length = reader.inputStream.readShort();
        // This doubles the count, e.g. a prefix of 5 reads 10 bytes.
        length += length;

        buffer = connection.byteArrayCache.ensureCapacity(buffer, length);
        reader.inputStream.readBytes(buffer, 0, length);
    }

    /**
     * Return an end user result value for the current fetch.
     **/
    @Override
    public DataValue fetchRow(int rowCount, DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        DataValue value = connection.valueFactory.newStringValue();
        // A fresh stream is decoded over the first length bytes. Bytes past length are left over
        // from earlier rows.
        value.setValue(info.requestBuffer.decodeStream(new ByteArrayInputStream(buffer, 0, length)));

        return value;
    }

    /**
     * Pass the current fetch value to the output buffer.
     **/
    @Override
    public void finish()
            throws DRDAProtocolException, SQLException {

        info.dbInfo.setValue(info.requestBuffer.decodeStream(new ByteArrayInputStream(buffer, 0, length)));
    }

    @Override
    public void initCache(IUtilCacheableArgs callArgs) {
        super.initCache(callArgs);
        // Starting from the shared default array lets the first ensureCapacity supply a real
        // buffer.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs callArgs) {
        // This returns the buffer to the cache, so it must not be read again until initCache.
        connection.byteArrayCache.release(buffer);
    }
}
