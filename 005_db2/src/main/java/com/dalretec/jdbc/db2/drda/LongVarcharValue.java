package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilByteOutput;
import com.dalretec.db2util.UtilException;
import com.dalretec.db2util.UtilLocator;
import com.dalretec.jdbc.db2.ColumnData;
import com.dalretec.jdbc.db2base.DataCodec;
import com.dalretec.jdbc.db2base.DbValue;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.LobSource;
import com.dalretec.jdbc.db2base.StreamedBytes;

import java.sql.SQLException;

/**
 * Long text column that arrives either inline (value type 1), as an 8-byte locator (type 3), or as
 * a stream; the value type is only read when the descriptor length is 0x8009.
 */
public class LongVarcharValue extends ColumnValue
{

    private static String footprint = "$Revision: #2 $";

    int valueType;
    long valueLength;

    byte[] textBytes;

    byte[] binaryBytes;

    public UtilLocator locator;

    char[] charBuffer;
    int charCount;

    /**
    * Constructor
    **/
    public LongVarcharValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        drdaType = 206;
        sqlType = 408;
        nullable = false;
        settable = false;
        writable = false;
        published = true;
        streamable = true;
        named = false;
        typed = true;
        dataKind = 2;
    }

    /**
     * Writes the type descriptor to the DRDA network.
     * 
     * @param netStream DRDA network output stream
     * @param drdaCodec DRDA data translation codec
     **/
    @Override
    public void writeDescriptor(DrdaOutputStream netStream,
                           DataCodec drdaCodec)
                           throws  UtilException,
                                   SQLException
    {
        netStream.writeByte(drdaType);
        if (context.protocolLevel >= 8) {
            // The length marker must agree with the protocol level, because readValue chooses its
            // length format by comparing info.length with 0x8009.
            netStream.writeShort(0x8009);
        } else {
            netStream.writeShort(0x8004);
        }

    }

    /**
     * Writes the value length to the DRDA network.
     * @param netStream DRDA network output stream
     * @param drdaCodec DRDA data translation codec
     **/
    @Override
    public void writeValue(DrdaOutputStream netStream,
                           DataCodec drdaCodec)
                           throws  UtilException,
                                   SQLException
    {
        if (context.protocolLevel >= 8)
        {
            netStream.writeByte(2);
            
            switch (info.value.getType()) 
            {
            // Stream-like value types are drained into memory first, so the length written out
            // matches the bytes actually held.
            case 14:
            case 15:
            case 17:
            case 18:
            case 20:
            {
                // copy the stream into a buffer and keep it as type 16
                UtilByteOutput drdaStream = new UtilByteOutput();
                LobSource source = (LobSource) info.value.getStream(-1, ((DrdaCodecSettings)context.valueFactory).conversionMode, context.session);
                long length = source.length();
                // The stream is fetched a second time here because the first one was consumed only
                // to read its length.
                context.textEncoding.transcode(info.value.getStream(-1, ((DrdaCodecSettings)context.valueFactory).conversionMode, context.session), (int)length, drdaStream.getStream());
                drdaStream.size();
                info.value.setValue(16, new StreamedBytes(drdaStream.getBuffer(), drdaStream.size(), ((DrdaCodecSettings)context.valueFactory).conversionMode, drdaCodec));
                // Casting through int truncates any length above 2^31-1 before it is widened to
                // long.
                netStream.writeLong((long)(int)((StreamedBytes)info.value.getData()).getLength());
                break;
            }
            case 16:
            {
                netStream.writeLong((long)(int)((StreamedBytes)info.value.getData()).getLength()); 
                break;
            }
            default:
            {
                // pass in the encoding
                // reset the dbval to hold the bytes
                info.value.setValue(DbValue.encode(info.value.getString(-1, context.session), context.textEncoding, context.session));
                netStream.writeLong((long) info.value.getBytes(-1, context.session).length);
            }
            }
            
        }  else
        {
            // pass in the encoding
            // reset the dbval to hold the bytes
            info.value.setValue(DbValue.encode(info.value.getString(-1, context.session), context.textEncoding, context.session));
            
            netStream.writeInt( info.value.getBytes(-1, context.session).length);
        }
    }

    /**
    * Reads the value from the DRDA network.
     * @param drdaStream DRDA network input stream
     * @param rdx DRDA read context
    **/
    @Override
    public void readValue(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  UtilException,
                                    SQLException
    {
        // In a chained read only the length arrives; a positive length means the data follows as a
        // stream, zero means there is no data.
        if (context.isChainedRead())
        {
            this.valueLength = drdaStream.input.readLong();
            if (valueLength > 0)
            {
                info.streamed = true;
                info.hasData = false;
                return ;
            }

            info.streamed = false;
            info.hasData = false;
            return ;

        }
        
        if ((short) info.length == (short) 0x8009)
        {
            valueType = drdaStream.input.readUnsignedByte();
            // An unsigned 4-byte length is cast to int, so lengths of 2^31 and above turn negative
            // and are rejected by the range check below.
            this.valueLength = (int)drdaStream.input.readUnsignedInt();
        }
        else
        {
            this.valueLength = drdaStream.input.readLong();
        }

        // If the descriptor was not 0x8009, valueType keeps whatever value it held before.
        if (valueType == 1)
        {
            // The check runs before the cast so the buffer is never sized from a negative or
            // wrapped length.
            if (valueLength < 0 || valueLength > java.lang.Integer.MAX_VALUE)
            {
                throw new SQLException("Invalid value length: " + valueLength);
            }
            int tmpLength = (int) valueLength;
            this.textBytes  = context.byteCache.ensureCapacity(this.textBytes, tmpLength);
            drdaStream.input.readFully(this.textBytes, 0, tmpLength);
            info.streamed = false;
            info.hasData = true;
            return ;
        }
        else if (valueType == 3)
        {
            // a LOB value is maintained by the binaryBytes value
            if (this.binaryBytes  == null)
            {
                // The locator buffer is allocated once and then reused for every row.
                this.binaryBytes  = context.byteCache.allocate(8);  // always 8 for LOB types
            }
            drdaStream.input.readFully(this.binaryBytes, 0, 8); // always 8
            info.streamed = true;
            info.hasData = false;
            info.cached = false;

            return ;
        }
        else
        {
            info.streamed = true;
            info.hasData = false;
        }
    }

    /**
     * Sets the column length.
     * @param byteType length attribute
     * @param precision precision
     * @param scale scale
     * @param valueMax Maximum number of bytes in the value
    **/
    @Override
    public void setDescription(int byteType, int precision, int scale, long valueMax)
    {
        // A zero valueMax falls back to the descriptor length as the precision.
        if (precision == 0 && byteType == 0x8009) {
            info.precision = java.lang.Integer.MAX_VALUE;
            info.displaySize = java.lang.Integer.MAX_VALUE;
        } else if (valueMax > java.lang.Integer.MAX_VALUE) {
            info.precision = java.lang.Integer.MAX_VALUE;
            info.displaySize = java.lang.Integer.MAX_VALUE;
        } else {
            if (valueMax == 0) {
                info.precision = byteType;
                info.displaySize = byteType;
            } else {
                info.precision = (int)valueMax;
                info.displaySize = info.precision;
            }
        }
        this.valueLength = valueMax;
        info.length = byteType;
        info.scale = 0;
        info.flags = 0;
    }
    
    /**
    * Reads the type descriptor from the DRDA network.
     * @param drdaStream DRDA network input stream
     * @param rdx DRDA read context
    **/
    @Override
    public void readDescriptor(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  UtilException,
                                    SQLException
    {
        info.length = drdaStream.input.readUnsignedShort();
        if  (info.precision == 0) {
            if ((short) info.length == (short) 0x8009) {
                info.precision = java.lang.Integer.MAX_VALUE;
                info.displaySize = java.lang.Integer.MAX_VALUE;
            } else {
                info.precision = info.length;
                info.displaySize = info.precision;
            }
        }
        info.scale = 0;
        info.flags = 0;
    }


    /**
    * Returns the value length.
    **/
    @Override
    public long getLength()
    {
        return this.valueLength;
    }


    /**
     * getLocator
    **/
    @Override
    public UtilLocator getLocator()
    {
        return this.locator;
    }

    /**
     * set Locator 
    **/
    @Override
    public void setLocator(UtilLocator locator)
    {
        this.locator = locator;
    }
    
    /**
    * Builds a value holder for this column.
     * @param _protocolType requested type; 20 decodes into a character buffer
     * @return value holder with the value set
     * @param dumpColumn Target column output (optional)
    **/
    @Override
    public DbValue createValue(int _protocolType,
        DrdaColumn dumpColumn)
        throws  UtilException,
        SQLException
    {
        DbValue value = context.valueFactory.newValue();
        switch (valueType)
        {
        // textbytes were valid
        case 1:
        {
            if (_protocolType == 20) {
                int cWidth = info.converter.charWidth();
                // The byte length is multiplied by the converter's character width; for example
                // 100 bytes at width 2 needs 200 chars. The result is range-checked before it is
                // used as an array size.
                long maxLenLong = valueLength * (long) cWidth;
                if (maxLenLong < 0 || maxLenLong > java.lang.Integer.MAX_VALUE) {
                    throw new SQLException("Invalid value length: " + valueLength);
                }
                int maxLen = (int) maxLenLong;
                // The char buffer is reused only while reuseBuffer is set, and it is cleared after
                // every decode.
                if (charBuffer  == null || !reuseBuffer || charBuffer .length < maxLen) {
                        charBuffer  = new char[maxLen];
                }

                charCount = info.converter.decode(textBytes, 0, (int) valueLength,charBuffer ,0);
                value.setValue(new ColumnData( context.valueFactory, charBuffer , charCount, info));
                reuseBuffer = false;
            } else {
                value = context.valueFactory.newStringValue();
                String textValue = info.converter.decode(textBytes,0,
                    (int)valueLength);
                
                value.setValue(textValue);
            }
            break;
        }

        case  3:
        {
            value.setValue( new ColumnData( context.valueFactory,  info, dumpColumn));
            break;

        }
        default:
        {
            // Any other value type is served through the locator, which may still be null at this
            // point.
            value.setValue( new ColumnData( context.valueFactory, locator));
        }
        }
        return value;
    }


    @Override
    public void storeValue() throws  UtilException,
                                   SQLException
    {
        if (valueType == 1)
        {
            if (info.returnBytes)
            {
                // The bytes are copied so the stored value does not alias textBytes, which the
                // next row overwrites.
                info.value.setValue(this.copyBytes(textBytes,0, (int) valueLength));
            }
            else
            {
                String s = info.converter.decode(textBytes,0, (int) valueLength);
                info.value.setValue(s);
            }
        }
        else
            info.value.setNull(20);
    }

    /**
    * Internal use ..
    **/
    @Override
    public int getValueType()
    {
        return this.valueType;
    }

    /**
    * Internal use ..
    **/
    @Override
    public byte[] getLocatorBytes()
    {
        return this.binaryBytes;
    }

   /**
    * Internal use ..
    **/
    @Override
    public void setLocatorBytes(byte[] bytes)
    {
        this.binaryBytes = bytes;
    }


    /**
    * Internal use ..
    **/
    @Override
    public void reset(IUtilCacheableArgs cacheArgs)
    {
        super.reset(cacheArgs);
        // Pointing at the shared empty array drops the row data without releasing the buffer to
        // the cache.
        textBytes =  UtilByteArrayCache.EMPTY;
    }
/**
* Internal use ..
**/
@Override
public void close(IUtilCacheableArgs cacheArgs)
{
  // free the locator; drop it if that fails
  if (locator != null) {
    try{
      locator.free();
    } catch (UtilException ee) {
      // If free fails the locator is dropped; when free succeeds the reference is kept.
      locator = null;
    }
  }
}
    /**
    * Internal use ..
    **/
    @Override
    public void releaseBuffers(IUtilCacheableArgs cacheArgs)
    {
        // Both buffers are handed back to the cache; binaryBytes may still be null if no locator
        // was ever read.
        context.byteCache.release(this.textBytes);
        context.byteCache.release(this.binaryBytes );
    }

}
