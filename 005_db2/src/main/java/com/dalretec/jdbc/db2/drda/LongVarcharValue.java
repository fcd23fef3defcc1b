package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.jdbc.db2.DB2Clob;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaLengthedReader;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;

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

    public DrdaClobHandle locator;

    char[] charBuffer;
    int charCount;

    /**
    * Constructor
    **/
    public LongVarcharValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        rowCount = 206;
        columnCount = 408;
        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isLast = true;
        isCompressed = true;
        isEnabled = false;
        isRetried = true;
        blockSize = 2;
    }

    /**
     * Writes the type descriptor to the DRDA network.
     * 
     * @param netStream DRDA network output stream
     * @param drdaCodec DRDA data translation codec
     **/
    @Override
    public void writeHeader(DrdaOutputStream netStream,
                           DrdaWriteContext drdaCodec)
                           throws  DRDAProtocolException,
                                   SQLException
    {
        netStream.writeByte(rowCount);
        if (connection.protocolVersion >= 8) {
            // The length marker must agree with the protocol level, because readResponse chooses
            // its length format by comparing info.length with 0x8009.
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
    public void writeRequest(DrdaOutputStream netStream,
                           DrdaWriteContext drdaCodec)
                           throws  DRDAProtocolException,
                                   SQLException
    {
        if (connection.protocolVersion >= 8)
        {
            netStream.writeByte(2);
            
            switch (info.dbInfo.getValueType()) 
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
                ByteBuffer drdaStream = new ByteBuffer();
                DrdaLengthedReader source = (DrdaLengthedReader) info.dbInfo.getStream(-1, ((DrdaCodecSettings)connection.connection).codepage, connection.errorFactory);
                long length = source.getLength();
                // The stream is fetched a second time here because the first one was consumed only
                // to read its length.
                connection.serverMixedConverter.convert(info.dbInfo.getStream(-1, ((DrdaCodecSettings)connection.connection).codepage, connection.errorFactory), (int)length, drdaStream.getOutputStream());
                drdaStream.length();
                info.dbInfo.setValue(16, new DrdaLengthedStream(drdaStream.array(), drdaStream.length(), ((DrdaCodecSettings)connection.connection).codepage, drdaCodec));
                // Casting through int truncates any length above 2^31-1 before it is widened to
                // long.
                netStream.writeLong((long)(int)((DrdaLengthedStream)info.dbInfo.getObject()).getLength());
                break;
            }
            case 16:
            {
                netStream.writeLong((long)(int)((DrdaLengthedStream)info.dbInfo.getObject()).getLength()); 
                break;
            }
            default:
            {
                // pass in the encoding
                // reset the dbval to hold the bytes
                info.dbInfo.setValue(DataValue.convert(info.dbInfo.getString(-1, connection.errorFactory), connection.serverMixedConverter, connection.errorFactory));
                netStream.writeLong((long) info.dbInfo.getBytes(-1, connection.errorFactory).length);
            }
            }
            
        }  else
        {
            // pass in the encoding
            // reset the dbval to hold the bytes
            info.dbInfo.setValue(DataValue.convert(info.dbInfo.getString(-1, connection.errorFactory), connection.serverMixedConverter, connection.errorFactory));
            
            netStream.writeInt( info.dbInfo.getBytes(-1, connection.errorFactory).length);
        }
    }

    /**
    * Reads the value from the DRDA network.
     * @param drdaStream DRDA network input stream
     * @param rdx DRDA read context
    **/
    @Override
    public void readResponse(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  DRDAProtocolException,
                                    SQLException
    {
        // In a chained read only the length arrives; a positive length means the data follows as a
        // stream, zero means there is no data.
        if (connection.isAlignmentRequired())
        {
            this.valueLength = drdaStream.inputStream.readLong();
            if (valueLength > 0)
            {
                info.hasParameters = true;
                info.describeOnly = false;
                return ;
            }

            info.hasParameters = false;
            info.describeOnly = false;
            return ;

        }
        
        if ((short) info.length == (short) 0x8009)
        {
            valueType = drdaStream.inputStream.readUnsignedByte();
            this.valueLength = drdaStream.inputStream.readLong();
        }
        else
        {
            // A 4-byte length (0x8004)
            this.valueLength = drdaStream.inputStream.readInt();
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
            this.textBytes  = connection.byteArrayCache.ensureCapacity(this.textBytes, tmpLength);
            drdaStream.inputStream.readBytes(this.textBytes, 0, tmpLength);
            info.hasParameters = false;
            info.describeOnly = true;
            return ;
        }
        else if (valueType == 3)
        {
            // a LOB value is maintained by the binaryBytes value
            if (this.binaryBytes  == null)
            {
                // The locator buffer is allocated once and then reused for every row.
                this.binaryBytes  = connection.byteArrayCache.allocate(8);  // always 8 for LOB types
            }
            drdaStream.inputStream.readBytes(this.binaryBytes, 0, 8); // always 8
            info.hasParameters = true;
            info.describeOnly = false;
            info.cached = false;

            return ;
        }
        else
        {
            info.hasParameters = true;
            info.describeOnly = false;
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
    public void setLengths(int byteType, int precision, int scale, long valueMax)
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
    public void readHeader(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  DRDAProtocolException,
                                    SQLException
    {
        info.length = drdaStream.inputStream.readUnsignedShort();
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
    public long getMaxLength()
    {
        return this.valueLength;
    }


    /**
     * getStreamHandle
    **/
    @Override
    public DrdaClobHandle getStreamHandle()
    {
        return this.locator;
    }

    /**
     * set Locator 
    **/
    @Override
    public void setStreamHandle(DrdaClobHandle locator)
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
    public DataValue fetchRow(int _protocolType,
        DrdaColumn dumpColumn)
        throws  DRDAProtocolException,
        SQLException
    {
        DataValue value = connection.valueFactory.newClobValue();
        switch (valueType)
        {
        // textbytes were valid
        case 1:
        {
            if (_protocolType == 20) {
                int cWidth = info.requestBuffer.bytesPerChar();
                // The byte length is multiplied by the converter's character width; for example
                // 100 bytes at width 2 needs 200 chars. The result is range-checked before it is
                // used as an array size.
                long maxLenLong = valueLength * (long) cWidth;
                if (maxLenLong < 0 || maxLenLong > java.lang.Integer.MAX_VALUE) {
                    throw new SQLException("Invalid value length: " + valueLength);
                }
                int maxLen = (int) maxLenLong;
                // The char buffer is reused only while isStreaming is set, and it is cleared after
                // every decode.
                if (charBuffer  == null || !isStreaming || charBuffer .length < maxLen) {
                        charBuffer  = new char[maxLen];
                }

                charCount = info.requestBuffer.decodeChars(textBytes, 0, (int) valueLength,charBuffer ,0);
                value.setValue(new DB2Clob(connection.connection, charBuffer , charCount, info));
                isStreaming = false;
            } else {
                value = connection.valueFactory.newStringValue();
                String textValue = info.requestBuffer.decode(textBytes,0,
                    (int)valueLength);
                
                value.setValue(textValue);
            }
            break;
        }

        case  3:
        {
            value.setValue( new DB2Clob(connection.connection,  info, dumpColumn));
            break;

        }
        default:
        {
            // Any other value type is served through the locator, which may still be null at this
            // point.
            value.setValue( new DB2Clob(connection.connection, locator));
        }
        }
        return value;
    }


    @Override
    public void finish() throws  DRDAProtocolException,
                                   SQLException
    {
        if (valueType == 1)
        {
            if (info.outputOnly)
            {
                // The bytes are copied so the stored value does not alias textBytes, which the
                // next row overwrites.
                info.dbInfo.setValue(this.copyRange(textBytes,0, (int) valueLength));
            }
            else
            {
                String s = info.requestBuffer.decode(textBytes,0, (int) valueLength);
                info.dbInfo.setValue(s);
            }
        }
        else
            info.dbInfo.setNull(20);
    }

    /**
    * Internal use ..
    **/
    @Override
    public int getTypeId()
    {
        return this.valueType;
    }

    /**
    * Internal use ..
    **/
    @Override
    public byte[] getBytesValue()
    {
        return this.binaryBytes;
    }

   /**
    * Internal use ..
    **/
    @Override
    public void setBytesValue(byte[] bytes)
    {
        this.binaryBytes = bytes;
    }


    /**
    * Internal use ..
    **/
    @Override
    public void initCache(IUtilCacheableArgs cacheArgs)
    {
        super.initCache(cacheArgs);
        // Pointing at the shared empty array drops the row data without releasing the buffer to
        // the cache.
        textBytes =  UtilByteArrayCache.EMPTY;
    }
/**
* Internal use ..
**/
@Override
public void closeSources(IUtilCacheableArgs cacheArgs)
{
  // free the locator; drop it if that fails
  if (locator != null) {
    try{
      locator.release(true);
    } catch (DRDAProtocolException ee) {
      // If free fails the locator is dropped; when free succeeds the reference is kept.
      locator = null;
    }
  }
}
    /**
    * Internal use ..
    **/
    @Override
    public void releaseCache(IUtilCacheableArgs cacheArgs)
    {
        // Both buffers are handed back to the cache; binaryBytes may still be null if no locator
        // was ever read.
        connection.byteArrayCache.release(this.textBytes);
        connection.byteArrayCache.release(this.binaryBytes );
        this.binaryBytes = null;
    }

}
