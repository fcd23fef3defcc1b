/*
 * Handles a numeric column carried as character bytes, with scale and wire lengths computed from a
 * type code kept in info.length. readHeader or setLengths store that code and derive precision,
 * display size and scale from it. writeHeader maps the code to the length it sends. writeRequest
 * maps info.precision to the length argument it passes to writeTimestamp with the value's string
 * form. readResponse reads a short-prefixed byte run into a pooled buffer. fetchRow and finish
 * wrap that buffer in a CharValue with the converter, the scale and the connection's bitData
 * setting.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.CharValue;

import java.sql.SQLException;

public class DrdaNumericType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";
    byte[] buffer;
    boolean flag = false;

    public DrdaNumericType(DrdaContext context) {
        super(context);
        rowCount = 182;
        columnCount = 2448;

        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isEnabled = false;

        flag = this.connection.connection.bitData;
    }

    @Override
    public void writeHeader(DrdaOutputStream writer, DrdaWriteContext context) throws DRDAProtocolException, SQLException {

        // The header is a single byte holding rowCount, followed by a short length.
        writer.writeByte(rowCount);
        int type = info.length;
        // Codes 147 and 160 map to 25 and 38; any other code sends the code minus 122, so 130
        // sends 8.
        int length = (type == 147) ? 25 : (type == 160) ? 38 : (type - 122);
        writer.writeShort(length);
    }

    @Override
    public void writeRequest(DrdaOutputStream writer, DrdaWriteContext context) throws DRDAProtocolException, SQLException {

        String data;
        if (info.dbInfo.getValueType() == 10) {
            data = info.dbInfo.getString();
        } else {
            data = info.dbInfo.getString(-1, this.connection.errorFactory);
        }
        int resultType = info.precision;
        // A precision of 25 passes 0; any other precision passes precision minus 122, so 130
        // passes 8.
        int length = (resultType == 25) ? 0 : (resultType - 122);
        writer.writeTimestamp(data, rowCount, length);
    }

    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException {
        // The length stays local, so fetchRow and finish get the whole pooled array rather than a
        // counted range.
        int length = reader.inputStream.readShort();
        buffer = this.connection.byteArrayCache.ensureCapacity(buffer, length);
        reader.inputStream.readBytes(buffer, 0, length);
    }

    @Override
    public void setLengths(int sqlType, int precision, int scale, long length) {
        info.length = sqlType;
        info.precision = sqlType;
        info.flags = 0;
        info.displaySize = sqlType;
        // Code 147 gives scale 0; any other code gives the code minus 148, so 150 gives scale 2.
        if (sqlType == 147) {
            info.scale = 0;
        } else {
            info.scale = sqlType - 121 - 27;
        }
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException {
        // The short read here becomes length, precision and display size; the scale comes from it
        // as in setLengths.
        info.length = reader.inputStream.readShort();
        info.precision = info.length;
        info.flags = 0;
        info.displaySize = info.length;
        if (info.length == 147) {
            info.scale = 0;
        } else {
            info.scale = info.length - 121 - 27;
        }
    }

    @Override
    public DataValue fetchRow(int maxRows, DrdaColumn metaData) throws DRDAProtocolException, SQLException {
        CharValue u = this.connection.valueFactory.newCharValue();
        CcsidConverter converter = (info.requestBuffer != null) ? info.requestBuffer : this.connection.defaultConverter;
        // The bitData setting is read from the connection each time, so a change there affects
        // values built later.
        u.init(buffer, converter, info.scale, connection.connection.bitData);
        return u;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        CcsidConverter converter = (info.requestBuffer != null) ? info.requestBuffer : this.connection.defaultConverter;
        CharValue u = new CharValue();
        u.init(buffer, converter, info.scale, connection.connection.bitData);
        info.dbInfo.setValue(u);
    }


    @Override
    public void initCache(IUtilCacheableArgs args) {
        super.initCache(args);
        buffer = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        connection.byteArrayCache.release(buffer);
    }

}
