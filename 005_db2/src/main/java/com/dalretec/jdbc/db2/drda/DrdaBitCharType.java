/*
 * Carries one character column value between a bound parameter and the wire, and back into a
 * result value. writeRequest sends the parameter as text through the server's mixed converter.
 * readResponse reads a short length and then that many bytes into a pooled buffer. fetchRow and
 * finish then turn the first length bytes into either a bytes value or a decoded string. The
 * buffer and length are shared state, so readResponse has to run before fetchRow or finish.
 * initCache and releaseCache bracket the buffer's life in the connection's byte-array cache.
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

public class DrdaBitCharType extends ColumnValue {

    private static String footprint = "$Revision: #2 $";
    /**
     * Pooled scratch array from the connection's cache; after a read, only indexes 0 to length-1
     * hold the current value.
     */
    byte[] buffer;
    private int length;

    public DrdaBitCharType(DrdaContext connection) {
        super(connection);
        rowCount = 62;
        columnCount = 448;

        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isTerminal = true;
        isEnabled = false;
    }

    @Override
    public void writeRequest(DrdaOutputStream writer, DrdaWriteContext context) throws DRDAProtocolException, SQLException {
        String data;
        // BIT and BOOLEAN parameters are sent as the one-character text "1" or "0"; every other
        // type is sent as its string form.
        if (info.dbInfo.sqlType == Types.BIT || info.dbInfo.sqlType == Types.BOOLEAN) {
            data = info.dbInfo.getBoolean(this.connection.errorFactory) ? "1" : "0";
        } else {
            data = info.dbInfo.getString(-1, this.connection.errorFactory);
        }
        // Uses the server's mixed converter (a CCSID 1208 column); code 50 uses the single-byte one.
        writer.writeVarchar2WithConverter(data, this.connection.serverMixedConverter);
    }

    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException {
        length = reader.inputStream.readShort();
        // Makes sure the array can hold length bytes before readBytes fills it, so one array can
        // serve many rows.
        buffer = this.connection.byteArrayCache.ensureCapacity(buffer, length);
        reader.inputStream.readBytes(this.buffer, 0, length);
    }

    @Override
    public DataValue fetchRow(int maxRows, DrdaColumn metaData) throws DRDAProtocolException, SQLException {
        DataValue u;
        // The binary setting chooses raw bytes or decoded text; finish must make the same
        // choice.
        if (info.outputOnly) {
            u = connection.valueFactory.newBytesValue();
            // Only the range 0 to length is taken, because the pooled array can be longer than the
            // value just read.
            u.setValue(copyRange(this.buffer, 0, length));
        } else {
            u = connection.valueFactory.newStringValue();
            u.setValue(info.requestBuffer.decode(buffer, 0, length));
        }
        return u;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        if (info.outputOnly) {
            info.dbInfo.setValue(copyRange(this.buffer, 0, length));
        } else {
            String data = info.requestBuffer.decode(buffer, 0, length);
            info.dbInfo.setValue(data);
        }
    }

    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        // Starts from the shared empty array, so the first readResponse gets its storage from the
        // cache.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        // Gives the array back to the cache; the field is set again only by initCache or
        // readResponse.
        this.connection.byteArrayCache.release(buffer);
    }

}
