package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.DataCodec;
import com.dalretec.jdbc.db2base.DbValue;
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
        drdaType = 30;
        sqlType = 904;
        nullable = false;
        settable = false;
        writable = false;
        named = false;
        dataKind = 1;
    }

    /**
    * Writes the value with its length to the DRDA network.
     * @param netStream DRDA network output stream
     * @param drdaCodec DRDA data translation codec
    **/
    @Override
    public void writeValue(DrdaOutputStream netStream,
                           DataCodec drdaCodec)
                           throws  UtilException,
                                   SQLException
    {
        // The length is written as a short, so arrays longer than 65535 bytes cannot be described
        // in the prefix.
        byte[] value = info.value.getBytes( -1, ( context.session));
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
    public void readValue(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  UtilException,
                                    SQLException
    {
        valueLength = drdaStream.input.readUnsignedShort();
        // The buffer only grows when needed, so reads of 0 to 65535 bytes reuse it across rows.
        valueBytes  = context.byteCache.ensureCapacity(valueBytes, valueLength);
        drdaStream.input.readFully(valueBytes, 0, valueLength);
    }


    /**
     * Sets the column length.
     * @param fixbType
     * @param precision
     * @param scale
     * @param valueMax
    **/
    @Override
    public void setDescription(int fixbType, int precision, int scale, long valueMax)
    {
        info.length = fixbType;
        info.precision = fixbType;
        info.scale = 0;
        info.flags = 0;
        // display size is twice the length
        info.displaySize  = fixbType << 1;
    }


    @Override
    public void readDescriptor(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  UtilException,
                                    SQLException
    {
        info.length = drdaStream.input.readUnsignedShort();
        info.precision = info.length;
        info.scale = 0;
        info.flags = 0;
        // display size is twice the length
        info.displaySize  = info.length << 1;
    }


    @Override
    public DbValue createValue(int byteType,
        DrdaColumn dumpColumn)
        throws  UtilException,
        SQLException
    {
        DbValue value = context.valueFactory.newBytesValue();
        // A copy is returned so callers are not affected when the next read overwrites valueBytes.
        value.setValue(this.copyBytes(valueBytes, 0, valueLength));
        return value;
    }


    @Override
    public void storeValue() throws  UtilException,
                                   SQLException
    {
        info.value.setValue(this.copyBytes(valueBytes, 0, valueLength));
    }

    /**
    * Internal use ..
    **/
    @Override
    public void reset(IUtilCacheableArgs cacheArgs)
    {
        super.reset(cacheArgs);
        // Drops the row bytes without releasing them to the cache; releaseBuffers does that.
        valueBytes =  UtilByteArrayCache.EMPTY;
    }

    /**
    * Internal use ..
    **/
    @Override
    public void releaseBuffers(IUtilCacheableArgs cacheArgs)
    {
        context.byteCache.release(valueBytes);
    }

}
