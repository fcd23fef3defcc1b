/*
 * Reads and writes fixed-width character data as a one-byte null indicator followed by a short
 * length and the bytes. writeHeader and writeRequest send rowCount with a code derived from
 * info.length or info.precision. readResponse reads the indicator and then the bytes into a buffer
 * taken from the connection's byte-array cache. setLengths and readHeader derive precision,
 * display size and scale from one length value. fetchRow and finish decode the buffered bytes into
 * a CharValue, or report NULL when the indicator was nonzero, and initCache and releaseCache
 * bracket the buffer's time in the cache.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.jdbc.db2base.CharValue;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

public class DrdaChar extends ColumnValue
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static String footprint = "$Revision: #1 $";

    // --------------------------------------------------------------------------------------------
    // Variables
    // --------------------------------------------------------------------------------------------
    byte[] buffer;
    /**
     * The connection's bitData setting is copied at construction time; fetchRow and
     * finish read the connection flag again instead of using this copy.
     */
    boolean bitFlag = false;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
    public DrdaChar(DrdaContext context)
    {
        super(context);
        rowCount = 183;
        columnCount = 2449;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
        isEnabled = false;
        bitFlag = this.connection.connection.bitData;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeHeader(DrdaOutputStream protocol, DrdaWriteContext types) throws DRDAProtocolException, SQLException
    {
        // The leading byte is the rowCount set in the constructor.
        protocol.writeByte(rowCount);
        int type = info.length;
        int subType;

        // Trace: 147 gives 25, 160 gives 38, and any other length has 122 subtracted, so 150 gives
        // 28.
        switch (type) {
			case 147:
				subType = 25;
				break;
			case 160:
				subType = 38;
				break;
            default:
                subType = type - 122;
                break;
        }
        protocol.writeShort(subType);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeRequest(DrdaOutputStream protocol, DrdaWriteContext types) throws DRDAProtocolException, SQLException
    {
        String str;

        // Value type 10 supplies the string directly; any other type is fetched with getObject for
        // the declared SQL type and then converted with toString.
        if (info.dbInfo.getValueType() == 10) {
            str = info.dbInfo.getString();
        } else {
            str = info.dbInfo.getObject(info.dbInfo.sqlType, connection.errorFactory).toString();
        }
        // The code here is taken from precision, not from length as in writeHeader: 25 maps to 0,
        // and any other value v maps to v - 122, so 130 gives 8.
        int type = info.precision;
        int subType;

        switch (type) {
            case 25:
                subType = 0;
                break;
            default:
                subType = type - 122;
                break;
        }
        protocol.writeTimestamp(str, rowCount, subType);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readResponse(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // A nonzero indicator marks NULL, and then no length or data is read. The buffer keeps the
        // previous row's bytes, but fetchRow and finish test isSuspended before they touch it.
        isSuspended = (protocol.inputStream.readByte() != 0);
        if (!isSuspended) {
            short len = protocol.inputStream.readShort();
            // ensureCapacity may return a different array, so its result must replace the field
            // before the bytes are read into it.
            buffer = connection.byteArrayCache.ensureCapacity(buffer, len);
            protocol.inputStream.readBytes(buffer, 0, len);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setLengths(int scale, int len, int precision, long dataID)
    {
        // The first argument serves as length, precision and display size at once; len, precision
        // and dataID are ignored.
        info.length = scale;
        info.precision = scale;
        info.flags = 0;
        info.displaySize = info.length;
        // 147 gives scale 0; any other value v gives v - 148, so 150 gives 2. The same mapping
        // appears in readHeader.
        switch (scale) {
            case 147:
                info.scale = 0;
                break;
            default:
                info.scale = scale - 121 - 27;
                break;
        }
    }


    // --------------------------------------------------------------------------------------------
    @Override
    public void readHeader(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        info.length = protocol.inputStream.readShort();
        info.precision = info.length;
        info.flags = 0;
        info.displaySize = info.length;
        switch (info.length) {
            case 147:
                info.scale = 0;
                break;
            default:
                info.scale = info.length - 121 - 27;
                break;
        }
    }


    // --------------------------------------------------------------------------------------------
    @Override
    public DataValue fetchRow(int row, DrdaColumn result) throws DRDAProtocolException, SQLException
    {
        CharValue v = connection.valueFactory.newCharValue();
        if (isSuspended)
            v.setNull();
        else
        {
            CcsidConverter converter = (info.requestBuffer != null) ? info.requestBuffer : connection.defaultConverter;
            // The connection's bitData flag decides how the bytes are interpreted, with the same
            // converter fallback used in finish.
            v.init(buffer, converter, info.scale, connection.connection.bitData);
        }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        // NULL is stored with 116. Otherwise a new CharValue is built directly instead of through
        // the value factory, and it is given to the parameter.
        if (isSuspended)
            info.dbInfo.setNull(116);
        else
        {
            CcsidConverter converter = (info.requestBuffer != null) ? info.requestBuffer : connection.defaultConverter;
            CharValue v = new CharValue();
            v.init(buffer, converter, info.scale, connection.connection.bitData);
            info.dbInfo.setValue(v);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------------------------
    @Override
    public void initCache(IUtilCacheableArgs args)
    {
        super.initCache(args);
        // The buffer is reset to the shared empty array, so the first ensureCapacity after this
        // call starts from nothing.
        buffer = UtilByteArrayCache.EMPTY;

    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void releaseCache(IUtilCacheableArgs args)
    {
        // The buffer goes back to the connection's cache, but the field keeps its reference until
        // initCache runs again, so it must not be used in between.
        connection.byteArrayCache.release(buffer);
    }
}
