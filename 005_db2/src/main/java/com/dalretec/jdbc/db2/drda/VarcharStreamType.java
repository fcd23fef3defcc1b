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
//	Class:		VarcharStreamType
//
//	Purpose:	Short VARCHAR Streaming Data Class -- DRDA2
//
/**
 * VARCHAR Streaming Data Class -- DRDA2.
 */
// ---------------------------------------------------------------------------

public class VarcharStreamType extends ColumnValue
{
  private static String footprint = "$Revision: #2 $";

	/////////////////////////////////////////////////////////////////////////
	//	INSTANCE VARIABLES
	/////////////////////////////////////////////////////////////////////////

	// Type information.

	int mode;
	/**
	 * Full declared or received length in bytes, kept as a long so getMaxLength can report more
	 * than the int cap used for precision.
	 */
	long length;

	//Buffer used for repositioning from L to F for streaming LOBs
    byte[] buffer = null;
	/**
	 * Fixed 8-byte buffer for mode 3, allocated on first use and reused across rows.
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

	public VarcharStreamType(DrdaContext connection)
	{
		// mode starts at 0, so readResponse takes its default branch until an extended-length
		// header supplies a mode byte.
		super (connection);

		// Set ColumnValue data members.

		super.rowCount = 196;   //VarcharStreamType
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
	public void writeRequest (DrdaOutputStream outStream, DrdaWriteContext stmt) throws DRDAProtocolException, SQLException
	{
    // From protocol version 8 a 0x02 marker byte precedes a length sent through writeLong. Earlier
    // versions send just an int length.
    if (connection.protocolVersion >= 8)
    {
      outStream.writeByte(0x02);

      int check = info.dbInfo.getValueType();

      switch (check)
      {
          case 16:
              outStream.writeLong((int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
              break;
          case 14:
          case 15:
          case 17:
          case 18:
          case 20:
              // Stream types are converted through serverMixedConverter and stored back as type
              // 16, so the length written matches the converted bytes. The stream is fetched
              // twice, first for its length, then for the data.
              ByteBuffer lengthedArray = new ByteBuffer();
              
              long inLength = ((DrdaLengthedReader) info.dbInfo.getStream(-1, ((DrdaCodecSettings) connection.connection).codepage, connection.errorFactory)).getLength();
              connection.serverMixedConverter.convert(info.dbInfo.getStream(-1, ((DrdaCodecSettings) connection.connection).codepage, connection.errorFactory),
                              (int) inLength, lengthedArray.getOutputStream());
              lengthedArray.length();
              info.dbInfo.setValue(16,
                            new DrdaLengthedStream(lengthedArray.array(), lengthedArray.length(), ((DrdaCodecSettings) connection.connection).codepage, stmt));
              outStream.writeLong((int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
              break;
          default:
             // Other types are converted to server bytes, and their byte count is sent as the
             // length.
             info.dbInfo.setValue(DataValue.convert (info.dbInfo.getString(-1, connection.errorFactory), connection.serverMixedConverter, connection.errorFactory));
             outStream.writeLong(info.dbInfo.getBytes(-1, connection.errorFactory).length);
             break;
      }

      
    }
    else
		{
			info.dbInfo.setValue(DataValue.convert (info.dbInfo.getString(-1, connection.errorFactory), connection.serverMixedConverter, connection.errorFactory));
			outStream.writeInt(info.dbInfo.getBytes(-1, connection.errorFactory).length);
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
	public void readResponse (DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException
	{

		// Check if we should use new alignment logic.

		if (connection.isAlignmentRequired ())
		{
			// Aligned mode reads only the length. Zero or less means no parameters, and mode is
			// left as it was.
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
			// (short) 32777 is -32759, the value setLengths puts in place of a zero fdoca. Only
			// this header carries a mode byte; otherwise the previous mode is kept.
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

			// The buffer only grows, so bytes beyond length may be stale and all readers stay
			// within 0..length.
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
			// Precision 0 with fdoca 32777, or a length above the int range, is recorded as
			// Integer.MAX_VALUE, the stream size.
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

		// A zero fdoca becomes 32777, read back as -32759 when narrowed to short, which selects
		// the mode-byte path in readResponse.
		if (info.length == 0)  info.length = 32777;
	}

	// read header
	@Override
	public void readHeader (DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException
	{
	  // An unsigned short of 0..65535. It is narrowed to short before comparing, so 32777 equals
	  // -32759. precision is set here only if still 0.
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
	public void setStreamHandle (DrdaClobHandle lobLocator) { this.lobLocator = lobLocator; }

	@Override
	public DataValue fetchRow (int forJdbcType, DrdaColumn dc) throws DRDAProtocolException, SQLException
	{
		DataValue result = null;

		if (connection.connection.jdbcType == java.sql.Types.BLOB) 
        {
        // BLOB
			result = connection.valueFactory.newBlobValue();
			// Unlike LongVarcharStreamType, there is no suspended check, so every mode yields a
			// value.
			switch (mode)
			{
        case 1:
          result = connection.valueFactory.newBytesValue();
          result.setValue(copyRange(buffer,0,(int)length));
          break;
  		case 3:
          result.setValue(new DB2Blob(connection.connection, info, dc));
          break;
        default:
          result.setValue(new DB2Blob(length, connection.connection, lobStream));
          break;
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
            // Sized for the widest character; for example, 50 bytes at max width 3 gives 150
            // chars. length is cast to int before multiplying.
            int approxLength = (int)this.length * charWidth;

            // Reused only while isStreaming is set and big enough. isStreaming is cleared
            // afterwards, so the next call reallocates unless it is set again.
            if (charBuffer == null || !isStreaming || charBuffer.length < approxLength)
            {
              charBuffer = new char[approxLength];
            }

            charCount = info.requestBuffer.decodeChars(buffer, 0, (int) length, charBuffer, 0);
            
              result.setValue(new DB2Clob(connection.connection, charBuffer, charCount, info));
            isStreaming = false;

          }
          else 
          {
            result = connection.valueFactory.newStringValue();
           	result.setValue(info.requestBuffer.decode(buffer, 0, (int) length));
          }
          break;

	   	case 3:
				result.setValue(new DB2Clob(connection.connection, info, dc));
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
        // Mode 1 keeps the literal bytes: as bytes for output-only columns, otherwise decoded to a
        // string. Every other mode stores the int 20 instead of a LOB.
        if (mode == 1)
		{
		    // Literal data: store it as bytes for output-only columns, otherwise as a string.
			if (info.outputOnly)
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
         info.dbInfo.setInt(20);
	}

	// get l2f
	// put l2f
	@Override
	public int getTypeId() { return mode; }

	@Override
	public byte[] getBytesValue() { return auxBuffer; }
	@Override
	public void setBytesValue (byte[] bytes) { auxBuffer = bytes; }

	// implements IUtilCacheableArgs

	@Override
	public void initCache (IUtilCacheableArgs args)
	{
		// Begins with the shared empty array, which ensureCapacity grows on the first mode-1 read.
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
	    // Only a handle that throws while closing is cleared; a handle that closes is kept.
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
	  // Returns both buffers to the cache. auxBuffer stays null unless a mode-3 value was read.
	  connection.byteArrayCache.release (buffer);
	  connection.byteArrayCache.release (auxBuffer);
	  auxBuffer = null;
	}
}
