/*
 * Handles a fixed-length character column whose byte length comes from its descriptor rather than
 * from each value. readHeader or setLengths store that length in info and derive precision,
 * display size and scale from it. readResponse then reads exactly info.length bytes into a pooled
 * buffer. fetchRow and finish wrap the buffer in a CharValue with the request's converter, or with
 * the connection default when there is none. writeRequest sends the parameter's string form
 * through writeTimestamp with rowCount and info.precision.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.CharValue;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaCharType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";
    byte[] buffer;

    public DrdaCharType(DrdaContext context) {
        super(context);
        rowCount = 36;
        columnCount = 392;

        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isEnabled = false;
    }

    @Override
    public void writeRequest(DrdaOutputStream writer, DrdaWriteContext context) throws DRDAProtocolException, SQLException {

        String data;
        // Value type 10 is read with the plain getString; other types go through the getter that
        // takes -1 and the error factory.
        if (info.dbInfo.getValueType() == 10) {
            data = info.dbInfo.getString();
        } else {
            data = info.dbInfo.getString(-1, this.connection.errorFactory);
        }
        writer.writeTimestamp(data, rowCount, info.precision);
    }

    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException {
        // The header length is reused as the byte count, so readHeader or setLengths must run
        // before this.
        buffer = this.connection.byteArrayCache.ensureCapacity(buffer, info.length);
        reader.inputStream.readBytes(buffer, 0, info.length);
    }

    @Override
    public void setLengths(int sqlType, int precision, int scale, long length) {
        // The sqlType argument is used as the length, and precision, scale and length are not
        // read. For example, sqlType 26 gives length, precision and display size 26 and scale 6.
        info.length = sqlType;
        info.precision = sqlType;
        info.flags = 0;
        info.displaySize = sqlType;
        // A length of 19 gives scale 0; any other length gives length minus 20, so 23 gives 3.
        if (sqlType == 19) {
            info.scale = 0;
        } else {
            info.scale = sqlType - 20;
        }
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException {
        // This short sets the byte count that readResponse later reads, so the header must come
        // before the value.
        info.length = reader.inputStream.readShort();
        info.precision = info.length;
        info.flags = 0;
        info.displaySize = info.length;
        if (info.length == 19) {
            info.scale = 0;
        } else {
            info.scale = info.length - 20;
        }
    }

    @Override
    public DataValue fetchRow(int maxRows, DrdaColumn metaData) throws DRDAProtocolException, SQLException {
        CharValue u = this.connection.valueFactory.newCharValue();
        // A null requestBuffer falls back to the connection's default converter; the same choice
        // is repeated in finish.
        CcsidConverter converter = (info.requestBuffer != null) ? info.requestBuffer : this.connection.defaultConverter;
        u.init(buffer, converter, info.scale);
        return u;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        CcsidConverter converter = (info.requestBuffer != null) ? info.requestBuffer : this.connection.defaultConverter;
        // finish builds its CharValue with new rather than the factory, and hands it to the
        // parameter.
        CharValue u = new CharValue();
        u.init(buffer, converter, info.scale);
        info.dbInfo.setValue(u);
    }

    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        // Points at the shared default buffer so a later ensureCapacity starts fresh instead of
        // reusing released memory.
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        connection.byteArrayCache.release(buffer);
    }

}
