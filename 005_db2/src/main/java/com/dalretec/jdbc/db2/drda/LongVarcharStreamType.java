package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2.DB2Blob;
import com.dalretec.jdbc.db2.DB2Clob;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaLengthedReader;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

// ---------------------------------------------------------------------------
//	Class:		LongVarcharStreamType
//
//	Purpose:	Long VARCHAR Streaming Data Class -- DRDA2
//
/**
 * LONG VARCHAR Streaming Data Class -- DRDA2.
 */
// ---------------------------------------------------------------------------

public class LongVarcharStreamType extends ColumnValue
{
  private static String footprint = "$Revision: #2 $";

	/////////////////////////////////////////////////////////////////////////
	//	INSTANCE VARIABLES
	/////////////////////////////////////////////////////////////////////////

	// Type information.

	int mode;
	/**
	 * Full declared or received length in bytes. It is kept as a long so getMaxLength can report
	 * sizes above the int range, which setLengths caps for precision.
	 */
	long length;

	//Buffer used for repositioning from L to F for streaming LOBs
    byte[] buffer = null;
	/**
	 * Fixed 8-byte buffer filled in mode 3. It is allocated on first use and reused for later
	 * rows.
	 */
	byte[] auxBuffer = null;
    public DrdaClobHandle lobLocator = null;
    public com.dalretec.db2util.ByteBuffer  lobStream = null;
    char[] charBuffer = null;
    int charCount;

	//////////////////////////////////////////////////////////////////
	//
	//	CONSTRUCTORS
	//
	//////////////////////////////////////////////////////////////////

	// Public New Class Constructor

	public LongVarcharStreamType(DrdaContext connection)
	{
		// mode starts at 0, so readResponse takes its default branch until a mode byte has been
		// read from an extended-length header.
		super (connection);

		// Set ColumnValue data members.

		super.rowCount = 198;   //LongVarcharStreamType
		super.columnCount = 988;			// Count column type
		super.hasData = false;				// No data for this column

		isInitialized = false;		// Not initialized
		isSuspended = false;		// Not suspended
		super.isLast = true;					// Lie
		isDescribed = true;			// Lie
		blockSize = 1;				// Default block size
		isEnabled = false;			// L2F is disabled
	}

	////////////////////////////////////////////////////////////////////
	//
	//	INSTANCE METHODS
	//
	////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////
	//
	// WRITE DATA TO REPLY_MESSAGE
	//
	//////////////////////////////////////////////////////////////////
	/**	DDM Insert Column
	 *
	 *	Insert a column's data into reply message.
	 */
	@Override
	public void writeRequest (DrdaOutputStream outStream, DrdaWriteContext e) throws  DRDAProtocolException,SQLException
	{
        // From protocol version 8 the value is preceded by the marker byte 0x02 and its length
        // goes through writeLong. Older versions send only an int length.
        if (connection.protocolVersion >= 8)
        {
            outStream.writeByte(0x02);

            int check = info.dbInfo.getValueType();

            switch (check)
            {
                    case 16:
                        // Already a lengthed stream, so its length is written as is, narrowed to
                        // int.
                        outStream.writeLong((int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
                        break;
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 20:
                        // Stream-typed values are converted through serverMixedConverter into a
                        // memory buffer and stored back as type 16. The length written is
                        // therefore that of the converted bytes, not of the source stream.
                        // getStream is called twice: once for the length, once for the data.
                        ByteBuffer lengthedArray = new ByteBuffer();
                        
                        long inLength = ((DrdaLengthedReader) info.dbInfo.getStream(-1, ((DrdaCodecSettings) connection.connection).codepage, connection.errorFactory)).getLength();
                        connection.serverMixedConverter.convert(info.dbInfo.getStream(-1, ((DrdaCodecSettings) connection.connection).codepage, connection.errorFactory),
                                        (int) inLength, lengthedArray.getOutputStream());
                        lengthedArray.length();
                        info.dbInfo.setValue(16,
                                      new DrdaLengthedStream(lengthedArray.array(), lengthedArray.length(), ((DrdaCodecSettings) connection.connection).codepage, e));
                        outStream.writeLong((int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
                        break;
                    default:
                       // Any other type is converted to server bytes, and the length sent is that
                       // of those bytes.
                       info.dbInfo.setValue(DataValue.convert (info.dbInfo.getString(-1, connection.errorFactory), connection.serverMixedConverter, connection.errorFactory));
                       outStream.writeLong(info.dbInfo.getBytes(-1, connection.errorFactory).length);
                       break;
            }
        
            
        }
        else
        {
            info.dbInfo.setValue(DataValue.convert (info.dbInfo.getString (-1, connection.errorFactory), connection.serverMixedConverter, connection.errorFactory));
            outStream.writeInt(info.dbInfo.getBytes (-1, connection.errorFactory).length);
        }
	}

	//////////////////////////////////////////////////////////////////
	//
	// READ DATA FROM REPLY_MESSAGE
	//
	//////////////////////////////////////////////////////////////////

	/**	DDM Extract Column
	 *
	 *	Extract a column's data from reply message and store it in the column info.
	 */

	@Override
	public void readResponse (DrdaInputReader reader, DrdaReadContext context) throws  DRDAProtocolException, SQLException
	{

		// Check if we should use new alignment logic.

		if (connection.isAlignmentRequired ())
		{
			// In aligned mode only the length is read. A zero or negative length marks the column
			// as having no parameters, and mode keeps whatever value it had.
			length = reader.inputStream.readBigEndianInt();

			if (length > 0)
			{
				info.hasParameters = true;	// Has parameters, stash them
				info.describeOnly = false;		// Execute statement
			}
			else {	info.hasParameters = false;	// No input parameters
				info.describeOnly = false;		// Execute statement
			}

			return;
		}

        // Check if we are being sent data in an extended length or not.

		if ((short) info.length == -32759)
		{
			// (short) 32777 is -32759, the value setLengths substitutes for a zero fdoca. Only
			// that header carries a mode byte before an extended length; with any other header the
			// previous mode stays.
			mode = reader.inputStream.readByte ();
			length = reader.inputStream.readBigEndianLong();
		}
		else
			length = reader.inputStream.readBigEndianInt();

		// If we are in F mode, that means we not need to reposition
		// but need to pass in data to be used as the IFT element data

		if (mode == 1)
		{
			// Allocate buffer and get data.

			if (length < 0 || length > Integer.MAX_VALUE)
				throw new SQLException ("Invalid data length: " + length);

			// Grows the cached buffer only when needed. Bytes past length may be left from an
			// earlier row, so every reader uses only 0..length.
			buffer = connection.byteArrayCache.ensureCapacity (buffer, (int) length);
			reader.inputStream.readBytes(buffer, 0, (int) length);

			info.hasParameters = false;	// No input parameters
			info.describeOnly = true;		// Do not execute statement
			return;
		}
        else if (mode == 3)
		{
			  // Allocated once and refilled for each mode-3 row.
			  if (auxBuffer == null) auxBuffer = connection.byteArrayCache.allocate(8);

			  reader.inputStream.readBytes(auxBuffer, 0, 8);

			  info.hasParameters = true;
			  info.describeOnly = false;
		      info.closed = false;
		}
		else
		{
            // Execute the statement
			info.hasParameters = true;	// Has parameters, stash them
			info.describeOnly = false;		// Execute statement
		}
        
	}

	//////////////////////////////////////////////////////////////////
	//
	// COMMAND INTERFACE
	//
	//////////////////////////////////////////////////////////////////

	// Set length information

	@Override
	public void setLengths (int fdoca, int precision, int scale, long length)
	{
		if (precision == 0 && fdoca == 32777)
		{
			// A precision-0 column with fdoca 32777 and a length beyond the int range both become
			// Integer.MAX_VALUE, the stream size. Otherwise the length fits an int.
			info.precision = Integer.MAX_VALUE;	// Stream value
			info.displaySize = Integer.MAX_VALUE;
		}
		else if (length > Integer.MAX_VALUE)
		{
			info.precision = Integer.MAX_VALUE;	// Stream value
			info.displaySize = Integer.MAX_VALUE;
		}
		else
		{
			info.precision = (int) length;
			info.displaySize = info.precision;
		}

		this.length = length;

		info.length = fdoca;
		info.scale = 0;
		info.flags = 0;

		// A zero fdoca becomes 32777, whose short value -32759 makes readResponse expect a mode
		// byte and an extended length.
		if (info.length == 0)  info.length = 32777;
	}

	// read header
	@Override
	public void readHeader (DrdaInputReader reader, DrdaReadContext context) throws  DRDAProtocolException, SQLException
	{
		// readUnsignedShort yields 0..65535, and the comparison below narrows it to short so 32777
		// matches -32759. precision is derived here only when setLengths left it at 0.
		info.length = reader.inputStream.readUnsignedShort ();

		if (info.precision == 0)
		{
			if ((short) info.length == -32759)
			{
				info.precision = Integer.MAX_VALUE;	// Stream variable
				info.displaySize = Integer.MAX_VALUE;
			}
			else
			{
				info.precision = info.length;
				info.displaySize = info.length;
			}
		}

		info.scale = 0;
		info.flags = 0;
	}

	@Override
	public long getMaxLength()
	{
		return length;
	}

	@Override
	public ByteBuffer getDataHandle() { return lobStream; }
	@Override
	public void setDataHandle (ByteBuffer data) { lobStream = data; }
	@Override
	public DrdaClobHandle getStreamHandle() { return lobLocator; }
	@Override
	public void setStreamHandle (DrdaClobHandle lobLocator)
	{
		this.lobLocator = lobLocator;
	}

	@Override
	public DataValue fetchRow (int forJdbcType, DrdaColumn column) throws DRDAProtocolException, SQLException
	{
		DataValue result = null;

		if (connection.connection.jdbcType == java.sql.Types.BLOB) 
        {
			// BLOB
			result = connection.valueFactory.newBlobValue();
          // A suspended column produces a null BLOB whatever the mode.
          if (isSuspended) result.setNull();
          else
          {
  			  switch (mode)
  			  {
          case 1:
             // Mode 1 replaces the BLOB value with a bytes value built from the first length bytes
             // of buffer.
             result = connection.valueFactory.newBytesValue();
             result.setValue(copyRange(buffer, 0, (int)this.length));
             break;
	   		case 3:
              result.setValue(new DB2Blob(connection.connection, info, column));
              break;
            default:
              result.setValue(new DB2Blob(length, connection.connection, lobStream));
              break;
          }
  		  }
		}
		else
		{
			// CLOB or XML
            result = connection.valueFactory.newClobValue(); 
			switch (mode)
			{
			case 1:
            if (forJdbcType == 20)
            {
              int charWidth = info.requestBuffer.bytesPerChar();
              // Sized for the widest character; for example, 100 bytes with a max char width of 2
              // gives 200 chars. The cast to int applies before the multiplication.
              int approxLength = (int)this.length * charWidth;

              // The char buffer is reused only while isStreaming is set and it is large enough.
              // isStreaming is cleared after each use, so the next call allocates anew unless it
              // is set again.
              if (charBuffer == null || !isStreaming || charBuffer.length < approxLength)
              {
                charBuffer = new char[approxLength];
              }

              charCount = info.requestBuffer.decodeChars(buffer, 0, (int) length, charBuffer, 0);

              result.setValue(new DB2Clob(connection.connection, charBuffer, charCount, info));
              isStreaming = false;
            }
            else {
              result = connection.valueFactory.newStringValue();
              result.setValue(info.requestBuffer.decode(buffer, 0, (int) length));
            }
            break;
            
	   	  case 3:
				result.setValue(new DB2Clob(connection.connection, info, column));
				break;
            default:
              result.setValue(new DB2Clob(connection.connection, lobLocator));
              break;
          }
		}

		return result;
	}

   @Override
   public void finish() throws DRDAProtocolException, SQLException
    {
        // Only mode 1 stores literal data. Every other mode, 3 included, stores a value built from
        // lobStream or lobLocator.
        if (mode == 1)
        {
            // Literal data: store it as bytes for a BLOB, otherwise as a string.
			if (connection.connection.jdbcType == java.sql.Types.BLOB)
            {
                info.dbInfo.setValue(copyRange(buffer, 0, (int)length));
			}
            else
            {
				String stringValue = info.requestBuffer.decode(buffer, 0, (int) length);
				info.dbInfo.setValue(stringValue);
			}
		}
        else
        {
           if (connection.connection.jdbcType == java.sql.Types.BLOB) 
           {
              info.dbInfo.setValue(new DB2Blob(length, connection.connection, lobStream));
           }
           else 
           {
              info.dbInfo.setValue(new DB2Clob (connection.connection, lobLocator));
           }
        }
    }

	// get l2f
	// put l2f
	@Override
	public int getTypeId() { return mode; }

	@Override
	public byte[] getBytesValue() { return auxBuffer; }
	@Override
	public void setBytesValue (byte[] bytes) { auxBuffer = bytes; }

	// implements com.dalretec.db2util.IUtilCacheableArgs

	@Override
	public void initCache (IUtilCacheableArgs args)
	{
		// Starts from the shared empty array so the first mode-1 read sizes it through
		// ensureCapacity.
		super.initCache(args);

		// Obtain buffer if necessary, note that realloc is not required.

		buffer = UtilByteArrayCache.EMPTY;
	}

	@Override
	public void closeSources (IUtilCacheableArgs args)
	{

	  // Close the internal handles if permitted.
	  if (lobStream != null)
	  {
	    // A handle that fails to close is dropped; one that closes keeps its reference.
	    try { lobStream.release(true); }
	    catch (DRDAProtocolException e) { lobStream = null; }
	  }

	  if (lobLocator != null)
	  {
	    try { lobLocator.release(true); }
	    catch (DRDAProtocolException e) { lobLocator = null; }
	  }

	}

	@Override
	public void releaseCache (IUtilCacheableArgs args)
	{
	  // Both buffers go back to the byte array cache. auxBuffer may still be null if no mode-3
	  // value was read.
	  connection.byteArrayCache.release (buffer);
	  connection.byteArrayCache.release (auxBuffer);
	  auxBuffer = null;
	}
}
