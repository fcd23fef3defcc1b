package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.sql.SQLException;

/**
 * Parses and formats column values for data types encoded
 * using a fixed-length byte representation.
 */
public class BytesColumnValue extends ColumnValue {
    //- PUBLIC

    /**
     * Create a new bytes column.
     */
    public BytesColumnValue(DrdaContext connection) {

        super(connection);

        this.rowCount = 0x3c;

        this.columnCount = 0x1c4;

        this.hasData = false;

        this.isInitialized = false;

        this.isSuspended = false;

        this.isTerminal = true;

        this.isEnabled = false;
    }

    // implementation of abstract base

    @Override
    public void writeRequest(DrdaOutputStream outputStream,
                              DrdaWriteContext parser)
            throws DRDAProtocolException, SQLException {

        String value;

        // Bit and boolean values are sent as "1" or "0".
        if((info.dbInfo.sqlType != java.sql.Types.BIT) &&
                (info.dbInfo.sqlType != java.sql.Types.BOOLEAN)) value = info.dbInfo.getString(-1, connection.errorFactory);
        else value = info.dbInfo.getBoolean(connection.errorFactory)?"1":"0";

        // The value goes out as a fixed field of info.length bytes, padded with the mixed
        // space byte, so its wire size does not depend on the string's length.
        outputStream.writeFixedString(value,
                connection.serverMixedConverter, info.length, connection.mixedSpaceByte);
    }

    @Override
    public void readResponse(DrdaInputReader inputReader, DrdaReadContext context)
            throws DRDAProtocolException, SQLException {
        // The buffer is sized to the length before the read. Later decoding uses only the first
        // length bytes, because a cached buffer can hold data from earlier rows.
        bytes = connection.byteArrayCache.ensureCapacity(bytes, info.length);
        length = inputReader.inputStream.readBytes(bytes, 0, info.length);
    }

    @Override
    public DataValue fetchRow(int offset, DrdaColumn column)
            throws DRDAProtocolException, SQLException {
        DataValue value;
        // Output-only columns keep the raw bytes. Other columns are decoded to a string through
        // the request buffer.
        if(info.outputOnly) {
            value = connection.valueFactory.newBytesValue();
            value.setValue(copyRange(bytes, 0, length));
        }
        else {
            value = connection.valueFactory.newStringValue();
            value.setValue(info.requestBuffer.decode(bytes,
                    0, length));
        }
        return value;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        if(info.outputOnly) {
            info.dbInfo.setValue(copyRange(bytes, 0, length));
        }
        else {
            String value = info.requestBuffer.decode(bytes,
                    0, length);

            info.dbInfo.setValue(value);
        }
    }

    @Override
    public void initCache(IUtilCacheableArgs context) {
        super.initCache(context);
        // Start from the shared empty array so ensureCapacity and release always get a non-null buffer
        // before the first read.
        bytes = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs context) {
        // After release, bytes must not be read again until initCache resets it.
        connection.byteArrayCache.release(bytes);
    }
    //- PRIVATE

    private static String footprint = "$Revision: #2 $";

    byte[] bytes;
    int length;
}
