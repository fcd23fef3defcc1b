package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilException;
import com.dalretec.db2util.UtilLobReader;
import com.dalretec.db2util.UtilLobStream;
import com.dalretec.jdbc.db2.Db2Blob;
import com.dalretec.jdbc.db2.Db2Clob;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.BaseLob;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * Handles LOB data that is read either inline or through an 8-byte locator.
 */
public class DrdaLobLocator extends DrdaTypeHandler
{
    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------
    private static String footprint = "$Revision: #4 $";

    // --------------------------------------------------------------------------------------------
	// Variables
	// --------------------------------------------------------------------------------------------
	int lobType;
	/**
	 * Inline LOB bytes; used only when lobType is 1.
	 */
	byte[] buffer;
	/**
	 * Eight-byte locator; filled only when lobType is 3 and reused across rows.
	 */
	byte[] locator;
	long    length;
	public UtilLobReader reader;
	public UtilLobStream stream;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaLobLocator(DrdaContext context)
    {
		super(context);
        // Transfer mode 2 and the lob and locatorBased flags tell the shared handler code to treat
        // this column as a LOB.
        drdaType = 201;
        sqlType = 405;
        varyingLength = true;
        resizable = true;
        isNull = false;
        lob = true;
        locatorBased = true;
        fixedLength = false;
        transferMode = 2;
	}

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeDescriptor(DrdaOutputStream protocol, DrdaWriteContext types) throws UtilException, SQLException
    {
        protocol.writeByte(drdaType);
        // Servers at version 8 or later take the 32777 descriptor paired with the eight-byte
        // length in writeParameter; older servers take 32772 with a four-byte length.
        if (context.serverVersion>=8)
            protocol.writeShort(32777);
        else
            protocol.writeShort(32772);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeParameter(DrdaOutputStream protocol, DrdaWriteContext types) throws UtilException, SQLException
    {
        if ( context.serverVersion>=8 )
        {
            // Only the version 8 and later format has this leading byte before the eight-byte
            // length.
            protocol.writeByte(2);
            long loblen;
            if (descriptor.parameter.getValueType() == 2)
                loblen = ((byte[]) descriptor.parameter.getValue()).length;
            else
                loblen = ((BaseLob) descriptor.parameter.getValue()).length();
            protocol.writeLong(loblen);
        }
        else
        {
            int loblen;
            if (descriptor.parameter.getValueType() == 2)
                loblen = ((byte[]) descriptor.parameter.getValue()).length;
            else
                loblen = (int)((BaseLob) descriptor.parameter.getValue()).length();
            protocol.writeInt(loblen);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readParameter(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        isNull = (protocol.input.readByte() != 0);
        if ( isNull )
            return;
        // In streaming mode only a four-byte length is read; a positive length marks the value as
        // deferred so the data can be fetched later.
        if ( context.streamsLobs() )
        {

            length = protocol.input.readInt();
            if (length > 0)
            {
                descriptor.deferred = true;
                descriptor.loaded = false;
            }
            else
            {
                descriptor.deferred = false;
                descriptor.loaded = false;
            }
            return;
        }
        // -32759 is 32777 read as a signed short, meaning the extended format with a type byte and
        // an eight-byte length.
        if ( (short) descriptor.length == -32759)
        {
            lobType = protocol.input.readUnsignedByte();
            length = protocol.input.readLong();
        }
        else
        {
            // In the shorter format lobType is not read and keeps its previous value, so the
            // branches below depend on an earlier row.
            length = protocol.input.readInt();
        }
        // An empty LOB counts as loaded with no data, whatever the lobType.
        if ( length == 0 )
        {
            descriptor.deferred = false;
            buffer = context.byteArrayCache.ensureCapacity(buffer, 0);
            descriptor.loaded = true;
        }
        else if ( lobType == 1 )
        {
            // The narrowing cast assumes inline data never exceeds the int range.
            int len = (int) length;
            buffer = context.byteArrayCache.ensureLength(buffer, len);
            protocol.input.read(buffer, 0, len );
            descriptor.deferred = false;
            descriptor.loaded = true;
        }
        else if ( lobType == 3)
        {
            // The locator array is allocated once and then overwritten for each row.
            if (locator==null)
                locator = context.byteArrayCache.allocate(8);
            protocol.input.read(locator, 0, 8 );
            descriptor.deferred = true;
            descriptor.loaded = false;
            descriptor.freed = false;
        }
        else
        {
            // Any other lobType leaves the data for a later fetch.
            descriptor.deferred = true;
            descriptor.loaded = false;
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setDescriptor(int scale, int len, int precision, long dataID)
    {
        // A zero length with descriptor 32777 means an unbounded LOB, so the reported sizes are
        // set to the maximum.
        if ( len==0 && scale==32777 )
        {
            descriptor.precision = Integer.MAX_VALUE;
            descriptor.displaySize = Integer.MAX_VALUE;
        }
        else if ( dataID > Integer.MAX_VALUE )
        {
            descriptor.precision = Integer.MAX_VALUE;
            descriptor.displaySize = Integer.MAX_VALUE;
        }
        else if ( dataID==0)
        {
            // dataID is 0 in this branch, so the buffer is only prepared and no data space is
            // reserved.
            buffer = context.byteArrayCache.ensureCapacity(buffer, (int) dataID);
            descriptor.precision = scale;
            descriptor.displaySize = scale << 1;
        }
        else
        {
            descriptor.precision = (int) dataID;
            // Values above 1073741823 would overflow when doubled, so the display size is capped;
            // note the check tests len while precision comes from dataID.
            if ( len > 1073741823 )
                descriptor.displaySize = Integer.MAX_VALUE;
            else
                descriptor.displaySize = descriptor.precision << 1;
        }
        // The full long length is kept even when the reported precision is capped.
        length = dataID;

        descriptor.length = scale;
        descriptor.flags = 0;
        descriptor.scale = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readDescriptor(DrdaInputReader protocol, DrdaReadContext drdaRC) throws UtilException, SQLException
    {
        descriptor.length = protocol.input.readShort();
        // Precision is derived only when it is not already set, so a value from setDescriptor
        // wins.
        if ( descriptor.precision==0 )
        {
            if ( (short) descriptor.length == -32759)
            {
                descriptor.precision = Integer.MAX_VALUE;
                descriptor.displaySize = Integer.MAX_VALUE;
            }
            else
            {
                descriptor.precision = descriptor.length;
                // Doubling a value above 1073741823 would overflow int, so the display size is
                // capped.
                if ( descriptor.length > 1073741823 )
                    descriptor.displaySize = Integer.MAX_VALUE;
                else
                    descriptor.displaySize = descriptor.length << 1;
            }
        }

        descriptor.flags = 0;
        descriptor.scale = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public long getLength()
    {
        return length;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public UtilLobReader getReader()
    {
        return reader;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setReader(UtilLobReader v)
    {
        reader = v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setStream(UtilLobStream v)
    {
        stream = v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public UtilLobStream getStream()
    {
        return stream;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public BaseData createResult(int row, DrdaColumn result) throws UtilException, SQLException
    {
        BaseData v = context.connection.newLob();
        if ( isNull )
            v.setNull();
        else
            switch ( lobType )
            {
                case 1:
                    v = context.connection.newBytes();
                    v.setValue( copyBytes(buffer, 0, (int)length) );
                    break;
				case 3:
					v.setValue( new Db2Blob(context.connection, descriptor, result) );
					break;
				default:
					v.setValue( new Db2Blob(length, context.connection, reader) );
					break;
            }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void storeParameter() throws UtilException, SQLException
    {
        // Only inline data is decoded here; all other cases wrap the reader or stream, which must
        // have been set beforehand.
        if ( lobType == 1 )
        {
            if ( descriptor.binary )
            {
                if ( isNull )
                    descriptor.parameter.setValue( 2 );
                else
                    descriptor.parameter.setValue( copyBytes(buffer, 0, (int)length) );
            }
            else
            {
                if ( isNull )
                    descriptor.parameter.setValue( 10 );
                else
                {
                    String str = descriptor.transcoder.decode(buffer, 0, (int)length);
                    descriptor.parameter.setValue(str);
                }
            }
        }
        else
            if ( descriptor.binary )
                descriptor.parameter.setValue( new Db2Blob(length, context.connection, reader) );
            else
                descriptor.parameter.setValue( new Db2Clob(context.connection, stream) );   
    }
    
    // --------------------------------------------------------------------------------------------
    @Override
    public int getLobType()
    {
        return lobType;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public byte[] getLocator()
    {
        return locator;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setLocator(byte[] v)
    {
        locator = v;
    }

    // --------------------------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------------------------
    @Override
    public void initFromCache(IUtilCacheableArgs args)
    {
        super.initFromCache(args);
        buffer = UtilByteArrayCache.EMPTY;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void closeSources(IUtilCacheableArgs args)
    {
        if ( stream != null )
        {
            // A failed close clears the stream reference; a successful close leaves it in place.
            try {
                stream.close();
            } catch (UtilException e) {
                stream = null;
            }
        }

        if ( reader != null )
        {
            try {
                reader.close();
            } catch (UtilException e) {
                reader = null;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void releaseToCache(IUtilCacheableArgs args)
    {
        context.byteArrayCache.release(buffer);
        // Both buffers go back to the cache; locator may still be null if no locator was ever
        // read.
        context.byteArrayCache.release(locator);
    }
}
