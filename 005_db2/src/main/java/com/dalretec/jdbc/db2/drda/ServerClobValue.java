package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.DB2Clob;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaLengthedReader;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Long binary column using the same inline, locator or stream layout as the long text column, but
 * encoding with the server encoding.
 */
public class ServerClobValue extends ColumnValue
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
    public ServerClobValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        // Type code 202; the nullable form (code 203) reads its null indicator first and then
        // calls into this class.
        rowCount = 202;
        columnCount = 408;
        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isLast = true;
        isCompressed = true;
        isEnabled = false;
        isRetried = true;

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
            // The length marker must agree with the protocol level, because readResponse tests for
            // 0x8009 to choose the length format.
            netStream.writeShort(0x8009);
        } else {
            // Below protocol 8 the 0x8004 marker tells readResponse to read a 4-byte length with
            // no type byte.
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
        // Must match writeHeader: at protocol 8 and above a type byte and an 8-byte length are
        // written, below only a 4-byte length.
        if (connection.protocolVersion >= 8)
        {
            netStream.writeByte( 2);
            
            // Value types 14, 15, 17, 18 and 20 are read fully into memory and replaced by a type
            // 16 stream, so the length written is the converted byte count.
            switch (info.dbInfo.getValueType()) 
            {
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
                // The stream is opened again because the first one was only used to get its
                // length.
                connection.serverSbcsConverter.convert(info.dbInfo.getStream(-1, ((DrdaCodecSettings)connection.connection).codepage, connection.errorFactory), (int)length, drdaStream.getOutputStream());
                drdaStream.length();
                info.dbInfo.setValue(16, new DrdaLengthedStream(drdaStream.array(), drdaStream.length(), ((DrdaCodecSettings)connection.connection).codepage, drdaCodec));
                // Casting to int first truncates any length that does not fit in 31 bits.
                netStream.writeLong((long)(int)((DrdaLengthedStream)info.dbInfo.getObject()).getLength());
                break;
            }
            case 16:
            {
                // A type 16 value is already a lengthed stream, so only its length is written,
                // truncated through int the same way.
                netStream.writeLong((long)(int)((DrdaLengthedStream)info.dbInfo.getObject()).getLength()); 
                break;
            }
            default:
            {
                // pass in the encoding
                // reset the dbval to hold the bytes
                info.dbInfo.setValue(DataValue.convert(info.dbInfo.getString(-1, connection.errorFactory), connection.serverSbcsConverter, connection.errorFactory));
                netStream.writeLong((long) info.dbInfo.getBytes(-1, connection.errorFactory).length);
            }
            }
            
        }  else
        {
            // pass in the encoding
            // reset the dbval to hold the bytes
            info.dbInfo.setValue(DataValue.convert(info.dbInfo.getString(-1, connection.errorFactory), connection.serverSbcsConverter, connection.errorFactory));
            
            // Below protocol 8 the length is a 4-byte int with no type byte before it.
            netStream.writeInt( info.dbInfo.getBytes(-1, connection.errorFactory).length);
        }
    }

    /**
    * Reads the value from the DRDA network.
     * @param drdaStream DRDA network input stream
     * @param rdx DRDA read connection
    **/
    @Override
    public void readResponse(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  DRDAProtocolException,
                                    SQLException
    {
        // In a chained read only the length is read; a positive length marks the value as
        // streamed.
        if (connection.isAlignmentRequired())
        {
            this.valueLength = drdaStream.inputStream.readLong();
            // A zero or negative length leaves hasParameters false, the same as an absent value.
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
        
        // Both sides are cast to short so the marker matches whether info.length holds 0x8009 as
        // 32777 from readUnsignedShort or sign-extended.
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

        // Type 1 carries the bytes inline, type 3 an 8-byte locator, and any other type reads
        // nothing more here.
        if (valueType == 1)
        {
            // Negative or oversized lengths are rejected before any buffer is sized from them.
            if (valueLength < 0 || valueLength > java.lang.Integer.MAX_VALUE)
            {
                throw new SQLException("Invalid value length: " + valueLength);
            }
            int tmpLength = (int) valueLength;
            // textBytes is reused across rows and only grows, so bytes beyond valueLength may be
            // left from an earlier row.
            this.textBytes  = connection.byteArrayCache.ensureCapacity(this.textBytes, tmpLength);
            drdaStream.inputStream.readBytes(this.textBytes, 0, tmpLength);
            // An inline value is complete after this read: describeOnly is set and no further data
            // is expected.
            info.hasParameters = false;
            info.describeOnly = true;
            return ;
        }
        else if (valueType == 3)
        {
            // a LOB value is maintained by the binaryBytes value
            if (this.binaryBytes  == null)
            {
                // The 8-byte locator buffer is allocated on first use and then reused.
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
            // Other value types consume no bytes and are marked as still having data to come.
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
        // Precision 0 with the 8-byte marker means no bound, and a maximum above int range is
        // capped, for example 3000000000 becomes Integer.MAX_VALUE.
        if (precision == 0 && byteType == 0x8009) {
            info.precision = java.lang.Integer.MAX_VALUE;
            info.displaySize = java.lang.Integer.MAX_VALUE;
        } else if (valueMax > java.lang.Integer.MAX_VALUE) {
            info.precision = java.lang.Integer.MAX_VALUE;
            info.displaySize = java.lang.Integer.MAX_VALUE;
        } else {
            // With no maximum the length attribute stands in, for example byteType 0x8004 gives
            // precision 32772.
            if (valueMax == 0) {
                info.precision = byteType;
                info.displaySize = byteType;
            } else {
                info.precision = (int)valueMax;
                info.displaySize =  info.precision;
            }
        }
        // readResponse later overwrites valueLength with the row's actual length, so getMaxLength
        // reports whichever of the two ran last.
        this.valueLength = valueMax;
        info.length = byteType;
        info.scale = 0;
        info.flags = 0;
    }
    
    /**
    * Reads the type descriptor from the DRDA network.
     * @param drdaStream DRDA network input stream
     * @param rdx DRDA read connection
    **/
    @Override
    public void readHeader(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  DRDAProtocolException,
                                    SQLException
    {
        info.length = drdaStream.inputStream.readUnsignedShort();
        // A precision already set, for example by setLengths, is kept; only a zero precision is
        // derived from the length attribute.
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
     * getLocator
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

        case 1:
        {
            // Protocol type 20 builds a DB2Clob over a character buffer; any other type replaces
            // the holder with a plain String value.
            if (_protocolType == 20) {
                // This buffer is sized by the byte count alone, with no character-width factor.
                if (charBuffer  == null || !isStreaming || charBuffer .length < ((int) valueLength)) {
                        charBuffer  = new char[(int) valueLength];
                }

                charCount = info.requestBuffer.decodeChars(textBytes, 0, (int) valueLength, charBuffer, 0);
                value.setValue(new DB2Clob(connection.connection, charBuffer , charCount, info));
                // With isStreaming cleared, the next call allocates a fresh array instead of
                // overwriting this one.
                isStreaming = false;
            }
            else {
                value = connection.valueFactory.newStringValue();
                String textValue = info.requestBuffer.decode(textBytes,0,
                    (int)valueLength);
                value.setValue(textValue);
            }
            break;
        }

        case 3:
        {
            // A locator value is built from the column info and the optional dump column instead
            // of from bytes read here.
            value.setValue( new DB2Clob(connection.connection,  info, dumpColumn));
            break;

        }
        default:
        {
            // Value types other than 1 and 3 wrap the locator, which may still be null.
            value.setValue( new DB2Clob(connection.connection, locator));
        }
        }
        return value;
    }


    @Override
    public void finish() throws  DRDAProtocolException,
                                   SQLException
    {
        // Only an inline value (type 1) is stored; every other type leaves the value NULL with
        // type 20.
        if (valueType == 1)
        {
            if (info.outputOnly)
            {
                // A copy is stored because textBytes is overwritten when the next row is read.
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
        // 1 for an inline value, 3 for a locator, as set by the last readResponse in the 8-byte
        // length format.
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
        // textBytes begins as UtilByteArrayCache.EMPTY and is grown by ensureCapacity on the first
        // inline read.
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
      // The reference is cleared only when release throws.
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
        connection.byteArrayCache.release(this.textBytes);
        connection.byteArrayCache.release(this.binaryBytes );
        // Clearing binaryBytes makes readResponse allocate a new 8-byte buffer for the next
        // locator instead of reusing the released one.
        this.binaryBytes = null;
    }

}
