package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2.ColumnData;
import com.dalretec.jdbc.db2base.DataCodec;
import com.dalretec.jdbc.db2base.DbValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.StreamedBytes;

import java.sql.SQLException;

/**
 * Column value whose wire form is a fixed 4-byte field, read into a buffer taken from the context
 * byte cache at construction.
 */
public class DecimalPrecisionValue extends ColumnValue
{

    private static String footprint = "$Revision: #1 $";
    
        
    byte[] dataBuffer;


    /**
    * Constructor
    **/
    public DecimalPrecisionValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        drdaType = 26;
        sqlType = 964;
        nullable = false;
        settable = false;
        writable = false;
        published = true;
        streamable = true;
        named = false;
        typed = true;
        dataKind = 1;
        this.isActive  = true;
        // The buffer is sized to the 4 bytes readValue always reads; releaseBuffers hands it back
        // to the same cache.
        dataBuffer  = context.byteCache.allocate(4);
    }



    /**
    * Writes the value to the DRDA network.
    * @param netStream DRDA network output stream
    * @param drdaCodec DRDA data translation codec
    **/
    @Override
    public void writeValue(DrdaOutputStream netStream,
                           DataCodec drdaCodec)
                           throws  UtilException,
                                   SQLException
    {
        netStream.writeByte(0);
        // At protocol level 8 and above the length goes out as a marker byte plus an 8-byte long;
        // below that it is a plain 4-byte int.
        if (context.protocolLevel >= 8)
        {
            netStream.writeByte(0x2);
            // half of the stored length is sent as the scale
            int scale = (int) ((StreamedBytes)info.value.getData()).getLength()/2;
            netStream.writeLong((long) scale);
        } else
        {
            netStream.writeInt((int) ((StreamedBytes)info.value.getData()).getLength()/2);
        }
    }

    @Override
    public void readValue(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  UtilException,
                                    SQLException
    {
        drdaStream.input.readFully(dataBuffer,0,4);
        drdaStream.valueCount++;
        info.streamed = false;
    }

    @Override
    public void writeDescriptor(DrdaOutputStream netStream,
        DataCodec drdaCodec)
        throws  UtilException,
        SQLException
    {
        netStream.writeByte(drdaType);
        netStream.writeShort( 4);
    }

    @Override
    public void setDescription(int prec, int scale, int columnWidth, long valueMax)
    {
        // A descriptor length of 0x8009 with zero scale marks an unbounded column, so precision is
        // pinned at Integer.MAX_VALUE.
        if ((scale == 0) &&
            (prec == 0x8009)) {
            info.precision = java.lang.Integer.MAX_VALUE;
            info.displaySize = info.precision;
        } else if (valueMax > java.lang.Integer.MAX_VALUE) {
            info.precision = java.lang.Integer.MAX_VALUE;
            info.displaySize = info.precision;
        } else {
            info.precision = (int)valueMax;
            info.displaySize =  info.precision;
        }
        info.length = prec;
        info.scale = 0;
        info.flags = 0;
    }
    
    @Override
    public void readDescriptor(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  UtilException,
                                    SQLException
    {
        info.length = drdaStream.input.readUnsignedShort();
        if  (info.precision == 0) {
            // Both sides are cast to short so the unsigned 0x8009 read from the wire still matches
            // once stored as a signed value.
            if ((short) info.length == (short) 0x8009) 
            {
                info.precision = java.lang.Integer.MAX_VALUE;
                info.displaySize = info.precision;
            } else {
                info.precision = info.length;
                info.displaySize = info.precision;
            }
        }
        info.scale = 0;
        info.flags = 0;
    }

    @Override
    public DbValue createValue(int byteType,
        DrdaColumn dumpColumn)
        throws  UtilException,
        SQLException
    {
        DbValue value = context.valueFactory.newValue();
        ColumnData xVal = null;
        
        try {
            xVal = new ColumnData(dataBuffer, context.valueFactory, dumpColumn, info.converter);
            value.setValue(xVal);
        }
        catch(Exception e) {
            value.setNull();
        }
        return value;
    }
    
    @Override
    public void storeValue() throws UtilException, SQLException
    {
        context.valueFactory.newValue();
        ColumnData xVal = null;
        try {
            xVal = new ColumnData(dataBuffer, context.valueFactory, null, info.converter);
            info.value.setValue(xVal);        
        }
        catch(Exception e) {
            info.value.setNull(20);
        }
    }

    @Override
    public void releaseBuffers(IUtilCacheableArgs cacheArgs)
    {
        context.byteCache.release(dataBuffer);
    }
}
