/*
 * Handles large-object data that arrives inline, as an eight-byte locator, or as data to be
 * fetched later. writeHeader and writeRequest describe a parameter only by its length, eight bytes
 * wide at protocol level 8 and above and four bytes below. readResponse reads an optional null
 * indicator and a length, and then, depending on lobType, it buffers the bytes, reads a locator,
 * or marks the value as deferred through info.hasParameters and info.describeOnly. fetchRow and
 * finish turn that state into bytes, a string, or DB2Blob and DB2Clob objects built on handles
 * attached through setDataHandle and setStreamHandle.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.jdbc.db2.DB2Blob;
import com.dalretec.jdbc.db2.DB2Clob;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * Handles LOB data that is read either inline or through an 8-byte locator.
 */
public class DrdaLobLocator extends ColumnValue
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
	 * Holds inline data for lobType 1; only the first length bytes are meaningful.
	 */
	byte[] buffer;
	/**
	 * Holds the eight-byte locator for lobType 3. It is allocated from the cache on first use,
	 * reused for later rows, and set back to null by releaseCache.
	 */
	byte[] locator;
	/**
	 * Holds the byte length of the current value. readResponse sets it for each row and setLengths
	 * sets it from dataID; getMaxLength reports it.
	 */
	long    length;
	/**
	 * Handle for binary data fetched later. It is attached through setDataHandle and reset when an
	 * empty LOB is read.
	 */
	public ByteBuffer reader;
	/**
	 * Character handle that finish wraps in a DB2Clob for deferred values that are not
	 * output-only.
	 */
	public DrdaClobHandle stream;

    // --------------------------------------------------------------------------------------------
    // Constructor.
    // --------------------------------------------------------------------------------------------
	public DrdaLobLocator(DrdaContext context)
    {
		super(context);
        // Transfer mode 2 and the isLast and isTruncated flags tell the shared handler code to
        // treat this column as a LOB.
        rowCount = 201;
        columnCount = 405;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
        isLast = true;
        isTruncated = true;
        isEnabled = false;
        blockSize = 2;
	}

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeHeader(DrdaOutputStream protocol, DrdaWriteContext types) throws DRDAProtocolException, SQLException
    {
        protocol.writeByte(rowCount);
        // Protocol level 8 or later takes the 32777 descriptor paired with the eight-byte
        // length in writeRequest; older levels take 32772 with a four-byte length.
        if (connection.protocolVersion>=8)
            protocol.writeShort(32777);
        else
            protocol.writeShort(32772);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void writeRequest(DrdaOutputStream protocol, DrdaWriteContext types) throws DRDAProtocolException, SQLException
    {
        if ( connection.protocolVersion>=8 )
        {
            // Level 8 and above send the byte 2 and then an eight-byte length. The length is taken
            // from a byte array when the value type is 2, and from Blob.length() otherwise.
            protocol.writeByte(2);
            long loblen;
            if (info.dbInfo.getValueType() == 2)
                loblen = ((byte[]) info.dbInfo.getObject()).length;
            else
                loblen = ((Blob) info.dbInfo.getObject()).length();
            protocol.writeLong(loblen);
        }
        else
        {
            // Older levels send a four-byte length. The int cast keeps only the low 32 bits of a
            // Blob length, so 4294967301 would be sent as 5.
            int loblen;
            if (info.dbInfo.getValueType() == 2)
                loblen = ((byte[]) info.dbInfo.getObject()).length;
            else
                loblen = (int)((Blob) info.dbInfo.getObject()).length();
            protocol.writeInt(loblen);
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readResponse(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        // The indicator byte is read only while hasData is true, as the constructor sets it. A
        // nonzero byte means NULL, and nothing more is read for this row.
        isSuspended = hasData && (protocol.inputStream.readByte() != 0);
        if ( isSuspended )
            return;
        // In aligned mode only a four-byte length is read; a positive length marks the value as
        // deferred so the data can be fetched later.
        if ( connection.isAlignmentRequired() )
        {

            length = protocol.inputStream.readInt();
            // Both branches clear describeOnly, so only hasParameters records whether data is
            // still to come.
            if (length > 0)
            {
                info.hasParameters = true;
                info.describeOnly = false;
            }
            else
            {
                info.hasParameters = false;
                info.describeOnly = false;
            }
            return;
        }
        // The short cast compares the low 16 bits: a descriptor of 32777 read as a short is
        // -32759, and it selects a one-byte lobType followed by an eight-byte length.
        if ( (short) info.length == -32759)
        {
            lobType = protocol.inputStream.readUnsignedByte();
            length = protocol.inputStream.readLong();
        }
        else
        {
            // Any other descriptor gives a four-byte length and leaves lobType as it was.
            length = protocol.inputStream.readInt();
        }
        // An empty LOB counts as loaded with no data, whatever the lobType; no EXTDTA refills
        // the column's buffer, so the previous row's bytes are dropped here.
        if ( length == 0 )
        {
            if ( reader != null )
                reader.reset();
            info.hasParameters = false;
            buffer = connection.byteArrayCache.ensureCapacity(buffer, 0);
            info.describeOnly = true;
        }
        else if ( lobType == 1 )
        {
            // For inline data the long length is narrowed to int, and that many bytes are read
            // straight into the buffer.
            int len = (int) length;
            buffer = connection.byteArrayCache.ensureCapacity(buffer, len);
            protocol.inputStream.readBytes(buffer, 0, len );
            info.hasParameters = false;
            info.describeOnly = true;
        }
        else if ( lobType == 3)
        {
            // The locator array is allocated only when missing, and its eight bytes are
            // overwritten for each later row.
            if (locator==null)
                locator = connection.byteArrayCache.allocate(8);
            protocol.inputStream.readBytes(locator, 0, 8 );
            // A locator leaves the data to be fetched later and marks the value as not closed.
            info.hasParameters = true;
            info.describeOnly = false;
            info.closed = false;
        }
        else
        {
            // Any other lobType, including one never read from the stream, is treated as deferred
            // data, and no bytes are consumed here.
            info.hasParameters = true;
            info.describeOnly = false;
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setLengths(int scale, int len, int precision, long dataID)
    {
        // There are four cases. A zero len with 32777, or a dataID above Integer.MAX_VALUE, gives
        // the maximum size. A dataID of 0 takes precision from scale and doubles it for display,
        // so 100 gives 200. Any other dataID is used directly.
        if ( len==0 && scale==32777 )
        {
            info.precision = Integer.MAX_VALUE;
            info.displaySize = Integer.MAX_VALUE;
        }
        else if ( dataID > Integer.MAX_VALUE )
        {
            info.precision = Integer.MAX_VALUE;
            info.displaySize = Integer.MAX_VALUE;
        }
        else if ( dataID==0)
        {
            buffer = connection.byteArrayCache.ensureCapacity(buffer, (int) dataID);
            info.precision = scale;
            info.displaySize = scale << 1;
        }
        else
        {
            info.precision = (int) dataID;
            // Values above 1073741823 would overflow when doubled, so the display size is capped.
            if ( dataID > 1073741823 )
                info.displaySize = Integer.MAX_VALUE;
            else
                info.displaySize = info.precision << 1;
        }
        // length keeps dataID in every case, so getMaxLength reports it even when precision was
        // capped.
        length = dataID;

        // info.length gets the first argument, which is the value readResponse tests against
        // -32759.
        info.length = scale;
        info.flags = 0;
        info.scale = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void readHeader(DrdaInputReader protocol, DrdaReadContext drdaRC) throws DRDAProtocolException, SQLException
    {
        info.length = protocol.inputStream.readShort();
        // Precision is derived only when it is not already set, so a value from setLengths
        // wins.
        if ( info.precision==0 )
        {
            // -32759 as a short is the 32777 descriptor, the same eight-byte-length form that
            // readResponse checks.
            if ( (short) info.length == -32759)
            {
                info.precision = Integer.MAX_VALUE;
                info.displaySize = Integer.MAX_VALUE;
            }
            else
            {
                info.precision = info.length;
                if ( info.length > 1073741823 )
                    info.displaySize = Integer.MAX_VALUE;
                else
                    info.displaySize = info.length << 1;
            }
        }

        info.flags = 0;
        info.scale = 0;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public long getMaxLength()
    {
        // Returns whichever length readResponse or setLengths stored last.
        return length;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public ByteBuffer getDataHandle()
    {
        return reader;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setDataHandle(ByteBuffer v)
    {
        // Other code attaches this handle; fetchRow and finish build a DB2Blob on it for deferred
        // binary data.
        reader = v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setStreamHandle(DrdaClobHandle v)
    {
        // Other code attaches this handle; finish wraps it in a DB2Clob for deferred values that
        // are not output-only.
        stream = v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public DrdaClobHandle getStreamHandle()
    {
        return stream;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public DataValue fetchRow(int row, DrdaColumn result) throws DRDAProtocolException, SQLException
    {
        // A blob value is created first. Inline data replaces it with a bytes value, and NULL is
        // returned as the blob value set to null.
        DataValue v = connection.valueFactory.newBlobValue();
        if ( isSuspended )
            v.setNull();
        else
            switch ( lobType )
            {
                case 1:
                    v = connection.valueFactory.newBytesValue();
                    // Only the first length bytes are copied, which is the inline data that
                    // readResponse read.
                    v.setValue( copyRange(buffer, 0, (int)length) );
                    break;
				case 3:
					// For a locator, the DB2Blob is built from the descriptor and the result
					// column, not from buffered bytes.
					v.setValue( new DB2Blob(connection.connection, info, result) );
					break;
				default:
					// For deferred data, the blob wraps the reader handle together with the known
					// length.
					v.setValue( new DB2Blob(length, connection.connection, reader) );
					break;
            }
        return v;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        // Only inline data is decoded here and only a NULL is stored as one; all other cases wrap
        // the reader or stream, which must have been set beforehand.
        if ( lobType == 1 || isSuspended )
        {
            // NULL is stored with 2 for output-only values and with 10 otherwise. Inline data is
            // copied as bytes, or it is decoded with the descriptor's converter, which must then
            // be set.
            if ( info.outputOnly )
            {
                if ( isSuspended )
                    info.dbInfo.setNull(2);
                else
                    info.dbInfo.setValue( copyRange(buffer, 0, (int)length) );
            }
            else
            {
                if ( isSuspended )
                    info.dbInfo.setNull(10);
                else
                {
                    String str = info.requestBuffer.decode(buffer, 0, (int)length);
                    info.dbInfo.setValue(str);
                }
            }
        }
        else
            if ( info.outputOnly )
                info.dbInfo.setValue( new DB2Blob(length, connection.connection, reader) );
            else
                info.dbInfo.setValue( new DB2Clob(connection.connection, stream) );   
    }
    
    // --------------------------------------------------------------------------------------------
    @Override
    public int getTypeId()
    {
        // lobType is reported as the type id, so callers see 1, 3 or whatever other value the
        // stream carried.
        return lobType;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public byte[] getBytesValue()
    {
        // The locator array itself is exposed. setBytesValue replaces it, and releaseCache returns
        // whatever array is held to the cache.
        return locator;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void setBytesValue(byte[] v)
    {
        locator = v;
    }

    // --------------------------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------------------------
    @Override
    public void initCache(IUtilCacheableArgs args)
    {
        super.initCache(args);
        buffer = UtilByteArrayCache.EMPTY;
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void closeSources(IUtilCacheableArgs args)
    {
        // Each handle is released with true. The field is cleared only when release throws a
        // protocol error, and after a successful release it keeps its reference.
        if ( stream != null )
        {
            try {
                stream.release(true);
            } catch (DRDAProtocolException e) {
                stream = null;
            }
        }

        if ( reader != null )
        {
            try {
                reader.release(true);
            } catch (DRDAProtocolException e) {
                reader = null;
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public void releaseCache(IUtilCacheableArgs args)
    {
        // Both arrays return to the cache. locator is nulled so that readResponse allocates a new
        // one, while buffer is reset only by initCache.
        connection.byteArrayCache.release(buffer);
        connection.byteArrayCache.release(locator);
        locator = null;
    }
}
