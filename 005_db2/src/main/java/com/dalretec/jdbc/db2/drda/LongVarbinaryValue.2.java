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
 * Long binary column using the same inline, locator or stream layout as the long text column, but
 * encoding with the server encoding.
 */
public class LongVarbinaryValue extends ColumnValue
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
    public LongVarbinaryValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        drdaType = 202;
        sqlType = 408;
        nullable = false;
        settable = false;
        writable = false;
        published = true;
        streamable = true;
        named = false;
        typed = true;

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
            // The length marker must agree with the protocol level, because readValue tests for
            // 0x8009 to choose the length format.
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
            netStream.writeByte( 2);
            
            switch (info.value.getType()) 
            {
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
                // The stream is opened again because the first one was only used to get its
                // length.
                context.textEncoding.transcode(info.value.getStream(-1, ((DrdaCodecSettings)context.valueFactory).conversionMode, context.session), (int)length, drdaStream.getStream());
                drdaStream.size();
                info.value.setValue(16, new StreamedBytes(drdaStream.getBuffer(), drdaStream.size(), ((DrdaCodecSettings)context.valueFactory).conversionMode, drdaCodec));
                // Casting to int first truncates any length that does not fit in 31 bits.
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
                info.value.setValue(DbValue.encode(info.value.getString(-1, context.session), context.serverEncoding, context.session));
                netStream.writeLong((long) info.value.getBytes(-1, context.session).length);
            }
            }
            
        }  else
        {
            // pass in the encoding
            // reset the dbval to hold the bytes
            info.value.setValue(DbValue.encode(info.value.getString(-1, context.session),  context.serverEncoding, context.session));
            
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
        // In a chained read only the length is read; a positive length marks the value as
        // streamed.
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
            // Unsigned lengths of 2^31 and above wrap negative when cast to int, and the check
            // below then rejects them.
            this.valueLength = (int)drdaStream.input.readUnsignedInt();
        }
        else
        {
            this.valueLength = drdaStream.input.readLong();
        }

        if (valueType == 1)
        {
            // Negative or oversized lengths are rejected before any buffer is sized from them.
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
                // The 8-byte locator buffer is allocated on first use and then reused.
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
                info.displaySize =  info.precision;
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

        case 1:
        {
            if (_protocolType == 20) {
                // This buffer is sized by the byte count alone, with no character-width factor.
                if (charBuffer  == null || !reuseBuffer || charBuffer .length < ((int) valueLength)) {
                        charBuffer  = new char[(int) valueLength];
                }

                charCount = info.converter.decode(textBytes, 0, (int) valueLength,charBuffer ,0);
                value.setValue(new ColumnData( context.valueFactory, charBuffer , charCount, info));
                reuseBuffer = false;
            }
            else {
                value = context.valueFactory.newStringValue();
                String textValue = info.converter.decode(textBytes,0,
                    (int)valueLength);
                value.setValue(textValue);
            }
            break;
        }

        case 3:
        {
            value.setValue( new ColumnData( context.valueFactory,  info, dumpColumn));
            break;

        }
        default:
        {
            // Value types other than 1 and 3 wrap the locator, which may still be null.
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
                // A copy is stored because textBytes is overwritten when the next row is read.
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
      // The reference is cleared only when free throws.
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
        context.byteCache.release(this.textBytes);
        context.byteCache.release(this.binaryBytes );
    }

}
