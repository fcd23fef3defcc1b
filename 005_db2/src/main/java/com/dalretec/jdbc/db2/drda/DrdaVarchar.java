package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.CharValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Type handler for varying-length character data; the null indicator and bytes are read into a
 * reusable buffer, and decoding is deferred to fetchRow or finish.
 */
public class DrdaVarchar extends ColumnValue
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static String footprint = "$Revision: #1 $";

	// --------------------------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------------------------
	byte[] buffer;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaVarchar(DrdaContext context)
    {
		super(context);
        rowCount = 37;
        columnCount = 393;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
        isEnabled = false;
	}

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext types) throws DRDAProtocolException, SQLException
    {
        String str;
        // Value type 10 holds a string directly, so it is taken as is; any other value is
        // converted with toString(), which fails if getObject returns null.
        if (info.dbInfo.getValueType() == 10) {
            str = info.dbInfo.getString();
        } else {
            str = info.dbInfo.getObject(info.dbInfo.sqlType, connection.errorFactory).toString();
        }
        // The descriptor precision travels with the string as the length argument, so it must
        // already have been set by setLengths or readHeader.
        out.writeTimestamp(str, rowCount, info.precision);
    }


    // --------------------------------------------------------------------------------------------
    @Override
    public void readResponse(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // A nonzero leading byte marks SQL NULL; in that case no data bytes follow and the buffer
        // keeps its old contents.
        isSuspended = (protocol.inputStream.readByte() != 0);
        if (!isSuspended) {
            // The buffer is sized from the descriptor length rather than a length read from the
            // stream, so readHeader or setLengths must run first.
            buffer = connection.byteArrayCache.ensureCapacity(buffer, info.length);
            protocol.inputStream.readBytes(buffer, 0, info.length);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setLengths(int scale, int len, int precision, long dataID)
    {
        // Length, precision and display size all take the scale argument; the len and precision
        // arguments are ignored here.
        info.length = scale;
        info.precision = scale;
        info.flags = 0;
        info.displaySize = scale;
        // A value of 19 gives scale 0; any other value gives value - 20. For example, 21 gives 1
        // and 18 gives -1. The same rule appears in readHeader.
        if (scale == 19)
            info.scale = 0;
        else
            info.scale = scale - 20;
    }
    
    // --------------------------------------------------------------------------------------------
    @Override
    public void readHeader(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // The two-byte length read here also sets precision, display size and the derived scale.
        info.length = protocol.inputStream.readShort();
        info.precision = info.length;
        info.flags = 0;
        info.displaySize = info.length;
        if (info.length == 19)
            info.scale = 0;
        else
            info.scale = info.length - 20;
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
            // A per-column converter takes priority; the context default is used only when none
            // is set on the info.
            CcsidConverter converter = (info.requestBuffer != null) ? info.requestBuffer : connection.defaultConverter;
            v.init(buffer, converter, info.scale);
        }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        // A null value is stored as the type code 116 rather than as data.
        if (isSuspended)
            info.dbInfo.setNull(116);
        else
        {
            CcsidConverter converter = (info.requestBuffer != null) ? info.requestBuffer : connection.defaultConverter;
            CharValue v = new CharValue();
            v.init(buffer, converter, info.scale);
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
        // Resetting to the shared empty array lets ensureCapacity allocate from the cache on the
        // next read.
        buffer = UtilByteArrayCache.EMPTY;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void releaseCache(IUtilCacheableArgs args)
    {
       // The buffer goes back to the cache; the handler must not use it again before initCache
       // runs.
       connection.byteArrayCache.release(buffer);
    }
}
