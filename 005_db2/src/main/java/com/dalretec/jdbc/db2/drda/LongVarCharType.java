package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Long variable character column kept as raw bytes. Decoding to characters waits until fetchRow or
 * finish.
 */
public class LongVarCharType extends ColumnValue {

    private static String footprint = "$Revision: #2 $";

    byte[] buffer;
    int length;

    public LongVarCharType(DrdaContext context) {
        super(context);
        super.rowCount = 64;
        super.columnCount = 456;
        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isTerminal = true;
        isEnabled = false;
    }

    /**
     * Encode a value before passing it to the target server.
     **/
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext ctx) throws DRDAProtocolException, SQLException {
        if (info.dbInfo.sqlType == Types.BIT || info.dbInfo.sqlType == Types.BOOLEAN) {
            // Booleans go out as "1" or "0" through the mixed converter. Every other value goes
            // through writeColumn.
            out.writeVarchar2WithConverter(info.dbInfo.getBoolean(connection.errorFactory) ? "1" : "0", connection.serverMixedConverter);
        } else {
            writeColumn(info.dbInfo, out, ctx);
        }
    }

    /**
     * Fill the local buffer with a value retrieved from the target server.
     **/
    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        length = reader.inputStream.readShort();
        // The buffer may exceed the value after ensureCapacity, so only the first length bytes are
        // valid.
        buffer = connection.byteArrayCache.ensureCapacity(buffer, length);
        reader.inputStream.readBytes(buffer, 0, length);
    }

    /**
     * Return a string object as an end user reader value.
     **/
    private final Reader asReader()
            throws DRDAProtocolException {

        // Each call builds a new reader over the same buffer, so a later row read into that array
        // changes what it returns.
        return info.requestBuffer.decodeStream(new ByteArrayInputStream(buffer, 0, length));
    }

    /**
     * Return an end user result value for the current fetch.
     **/
    @Override
    public DataValue fetchRow(int rowCount, DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        DataValue value;
        // Output-only columns come back as raw bytes, and all others as a decoded reader.
        if (info.outputOnly) {
            value = connection.valueFactory.newBytesValue();
            value.setValue(copyRange(buffer, 0, length));
        } else {
            value = connection.valueFactory.newStringValue();
            value.setValue(asReader());
        }

        return value;
    }

    /**
     * Pass the current fetch value to the output buffer.
     **/
    @Override
    public void finish()
            throws DRDAProtocolException, SQLException {

        if (info.outputOnly) {
            info.dbInfo.setValue(copyRange(buffer, 0, length));
        } else {
            info.dbInfo.setValue(asReader());
        }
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
