package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * Binary value sent and received with a 2-byte unsigned length prefix.
 */
public class FixedBinaryValue extends ColumnValue
{

    private static String footprint = "$Revision: #1 $";
    
    
    byte[] valueBytes;
    private int valueLength;

    /**
    * Constructor
    **/
    public FixedBinaryValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        rowCount = 30;
        columnCount = 904;
        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isEnabled = false;
        blockSize = 1;
    }

    /**
    * Writes the value with its length to the DRDA network.
     * @param netStream DRDA network output stream
     * @param drdaCodec DRDA data translation codec
    **/
    @Override
    public void writeRequest(DrdaOutputStream netStream,
                           DrdaWriteContext drdaCodec)
                           throws  DRDAProtocolException,
                                   SQLException
    {
        // The length is written as a short, so arrays longer than 65535 bytes cannot be described
        // in the prefix.
        byte[] value = info.dbInfo.getBytes( -1, ( connection.errorFactory));
        // send length
        netStream.writeShort(value.length);
        netStream.writeBytes(value);
    }

     /**
     * Reads the length and value from the DRDA network.
     *
     * @param drdaStream DRDA network input stream
     * @param rdx DRDA read context
     **/
    @Override
    public void readResponse(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  DRDAProtocolException,
                                    SQLException
    {
        valueLength = drdaStream.inputStream.readUnsignedShort();
        // The buffer only grows when needed, so reads of 0 to 65535 bytes reuse it across rows.
        valueBytes  = connection.byteArrayCache.ensureCapacity(valueBytes, valueLength);
        drdaStream.inputStream.readBytes(valueBytes, 0, valueLength);
    }


    /**
     * Sets the column length.
     * @param fixbType
     * @param precision
     * @param scale
     * @param valueMax
    **/
    @Override
    public void setLengths(int fixbType, int precision, int scale, long valueMax)
    {
        info.length = fixbType;
        info.precision = fixbType;
        info.scale = 0;
        info.flags = 0;
        // display size is twice the length
        info.displaySize  = fixbType << 1;
    }


    @Override
    public void readHeader(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  DRDAProtocolException,
                                    SQLException
    {
        info.length = drdaStream.inputStream.readUnsignedShort();
        info.precision = info.length;
        info.scale = 0;
        info.flags = 0;
        // display size is twice the length
        info.displaySize  = info.length << 1;
    }


    @Override
    public DataValue fetchRow(int byteType,
        DrdaColumn dumpColumn)
        throws  DRDAProtocolException,
        SQLException
    {
        DataValue value = connection.valueFactory.newBytesValue();
        // A copy is returned so callers are not affected when the next read overwrites valueBytes.
        value.setValue(this.copyRange(valueBytes, 0, valueLength));
        return value;
    }


    @Override
    public void finish() throws  DRDAProtocolException,
                                   SQLException
    {
        info.dbInfo.setValue(this.copyRange(valueBytes, 0, valueLength));
    }

    /**
    * Internal use ..
    **/
    @Override
    public void initCache(IUtilCacheableArgs cacheArgs)
    {
        super.initCache(cacheArgs);
        // Drops the row bytes without releasing them to the cache; releaseCache does that.
        valueBytes =  UtilByteArrayCache.EMPTY;
    }

    /**
    * Internal use ..
    **/
    @Override
    public void releaseCache(IUtilCacheableArgs cacheArgs)
    {
        connection.byteArrayCache.release(valueBytes);
    }

}
