/*
 * Provides the base for the per-type column value objects that a connection's object cache hands
 * out. createCommand maps a request's statementType, moved to the next odd code when the request
 * is scrollable, to a concrete subclass and acquires it from requestState.session's objectCache
 * with the request state as cache arguments. initCache and restore then bind the instance to that
 * request state and its session. writeHeader, readHeader and setLengths work on that bound info,
 * and writeColumn uses the bound connection. Subclasses supply request and response encoding, row
 * fetching and finishing, while the public flags hold per-use state.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.IUtilCacheable;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaColumnAccessor;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaLengthedReader;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 *  Base class for the value objects of the DRDA column types, kept in the
 *  connection's object cache.
 */
public abstract class ColumnValue implements IUtilCacheable
{
    private static String footprint = "$Revision: #3 $";

    public abstract void writeRequest(DrdaOutputStream s, DrdaWriteContext ctx)
        throws DRDAProtocolException, SQLException;

	public abstract void readResponse(DrdaInputReader in, DrdaReadContext ctx)
      throws DRDAProtocolException, SQLException;
    
    /**
     * Obtains the cached value object for the request's DRDA type code.
     * A set scrollable flag turns an even code into the odd one after it;
     * unknown codes fall back to the 40/41 types.
     */
  public static ColumnValue createCommand( DrdaRequestState requestState )
    {  
	// Only this local copy is incremented, so requestState.statementType keeps its original even
	// code.
	int drdaType = requestState.statementType;
	// Only even codes are changed, and a scrollable request moves each one to the odd code after
	// it. For example, 36 with scrollable set becomes 37 and yields DrdaVarchar, while 37 stays 37
	// either way.
	switch( requestState.statementType % 2 )
	{
	    case 0:
		if( requestState.scrollable ){ drdaType++; }
	}

	DrdaContext conn = requestState.session;
	// Several codes share DataTypeColumnValue: 14, 15, 17, 31, 35, 186 and 187. Codes with no
	// case, such as 6 to 9, 44 to 47 or anything above 207, reach the default branch.
	switch( drdaType )
	{
		case 2: return conn.objectCache.acquire(DrdaInteger.class, requestState);
		case 3: return conn.objectCache.acquire(DrdaIntegerValue.class, requestState);
		case 4: return conn.objectCache.acquire(DrdaSmallInt.class, requestState);
		case 5: return conn.objectCache.acquire(DrdaSmallIntValue.class, requestState);
		case 10: return conn.objectCache.acquire(DoubleValue.class, requestState);
		case 11: return conn.objectCache.acquire(DoubleType.class, requestState);
		case 12: return conn.objectCache.acquire(FloatType2.class, requestState);
		case 13: return conn.objectCache.acquire(FloatType.class, requestState);
		case 14: case 15: return conn.objectCache.acquire(DataTypeColumnValue.class, requestState);
		case 16: return conn.objectCache.acquire(DecimalType.class, requestState);
		case 17: return conn.objectCache.acquire(DataTypeColumnValue.class, requestState);
		case 22: return conn.objectCache.acquire(DrdaBigInt.class, requestState);
		case 23: return conn.objectCache.acquire(DrdaBigIntValue.class, requestState);
		case 24: return conn.objectCache.acquire(LobLocatorValue.class, requestState);
		case 25: return conn.objectCache.acquire(IntegerColumnValue.class, requestState);
		case 26: return conn.objectCache.acquire(DecimalPrecisionValue.class, requestState);
		case 27: return conn.objectCache.acquire(NullableClobLocatorValue.class, requestState);
		case 30: return conn.objectCache.acquire(FixedBinaryValue.class, requestState);
		case 32: return conn.objectCache.acquire(DateValue.class, requestState);
		case 33: return conn.objectCache.acquire(DateType.class, requestState);
		case 34: return conn.objectCache.acquire(TimeValue.class, requestState);
		// Code 31 is also where a scrollable request for code 30 lands, so it gets
		// DataTypeColumnValue rather than FixedBinaryValue.
		case 31: case 35: return conn.objectCache.acquire(DataTypeColumnValue.class, requestState);
		case 36: return conn.objectCache.acquire(DrdaCharType.class, requestState);
		case 37: return conn.objectCache.acquire(DrdaVarchar.class, requestState);
		case 38: return conn.objectCache.acquire(BinaryType.class, requestState);
		case 39: return conn.objectCache.acquire(FixedCharBytesType.class, requestState);
		case 40: return conn.objectCache.acquire(DrdaVarBinaryType.class, requestState);
		case 41: return conn.objectCache.acquire(DrdaVarbinary.class, requestState);
		case 42: return conn.objectCache.acquire(LongVarBinaryType.class, requestState);
		case 43: return conn.objectCache.acquire(DrdaBinaryStreamValue.class, requestState);
		case 48: return conn.objectCache.acquire(DrdaEncodedString.class, requestState);
		case 49: return conn.objectCache.acquire(DrdaCharValue.class, requestState);
		case 50: return conn.objectCache.acquire(DrdaBitCharVarType.class, requestState);
		case 51: return conn.objectCache.acquire(LongVarBinaryValue.class, requestState);
		case 52: return conn.objectCache.acquire(LongVarCharAltType.class, requestState);
		case 53: return conn.objectCache.acquire(DrdaVarcharReaderValue.class, requestState);
		case 54: return conn.objectCache.acquire(VarCharType.class, requestState);
		case 55: return conn.objectCache.acquire(GraphicType.class, requestState);
		case 56: return conn.objectCache.acquire(DrdaBooleanCharType.class, requestState);
		case 57: return conn.objectCache.acquire(BinaryValue.class, requestState);
		case 58: return conn.objectCache.acquire(LongVarGraphicType.class, requestState);
		case 59: return conn.objectCache.acquire(DrdaClobValue.class, requestState);
		case 60: return conn.objectCache.acquire(BytesColumnValue.class, requestState);
		case 61: return conn.objectCache.acquire(DrdaBooleanCharValue.class, requestState);
		case 62: return conn.objectCache.acquire(DrdaBitCharType.class, requestState);
		case 63: return conn.objectCache.acquire(VarBinaryValue.class, requestState);
		case 64: return conn.objectCache.acquire(LongVarCharType.class, requestState);
		case 65: return conn.objectCache.acquire(DrdaCharReaderValue.class, requestState);
		case 182: return conn.objectCache.acquire(DrdaNumericType.class, requestState);
		case 183: return conn.objectCache.acquire(DrdaChar.class, requestState);
		case 186: case 187: return conn.objectCache.acquire(DataTypeColumnValue.class, requestState);
		case 192: return conn.objectCache.acquire(VarBinaryType.class, requestState);
		case 193: return conn.objectCache.acquire(FixedBytesType.class, requestState);
		case 194: return conn.objectCache.acquire(DrdaLongVarBinaryType.class, requestState);
		case 195: return conn.objectCache.acquire(DrdaBytesValue.class, requestState);
		case 196: return conn.objectCache.acquire(VarcharStreamType.class, requestState);
		case 197: return conn.objectCache.acquire(ClobValue.class, requestState);
		case 198: return conn.objectCache.acquire(LongVarcharStreamType.class, requestState);
		case 199: return conn.objectCache.acquire(BlobValue.class, requestState);
		case 200: return conn.objectCache.acquire(DrdaBlobValue.class, requestState);
		case 201: return conn.objectCache.acquire(DrdaLobLocator.class, requestState);
		case 202: return conn.objectCache.acquire(ServerClobValue.class, requestState);
		case 203: return conn.objectCache.acquire(NullableClobValue.class, requestState);
		case 204: return conn.objectCache.acquire(DbClobValue.class, requestState);
		case 205: return conn.objectCache.acquire(StreamingLobColumn.class, requestState);
		case 206: return conn.objectCache.acquire(LongVarcharValue.class, requestState);
		case 207: return conn.objectCache.acquire(NullableMixedClobValue.class, requestState);

		// Unlisted codes reuse the classes of codes 40 and 41 by parity. For example, 100 gives
		// DrdaVarBinaryType, or DrdaVarbinary once scrollable raises it to 101. A negative odd
		// code has remainder -1 and so also gets DrdaVarbinary.
		default: 
			return ((drdaType % 2) == 0)? 
			conn.objectCache.acquire(DrdaVarBinaryType.class, requestState): 
			conn.objectCache.acquire(DrdaVarbinary.class, requestState);
	    }
    }
 
    /**
     * Write a single value to the output stream.
     *
     * @param       column  the column
     * @param       out     the output stream
     * @param       writer  DRDA writer state
     * @throws      DRDAProtocolException
     * @throws      SQLException on error
     */
    public void writeColumn( DrdaColumnAccessor column, DrdaOutputStream out, 
                             DrdaWriteContext writer )
        throws DRDAProtocolException, SQLException
    {
        // Value types 15 to 18 are sent as a stream or reader whose length comes from casting the
        // returned object to DrdaLengthedStream or DrdaLengthedReader. The accessor must return
        // such an object, or the cast throws ClassCastException. The long length is narrowed to
        // int for the write call.
        switch ( column.getValueType() )
        {
        case 15:
            {
            // The codepage comes from the bound connection's settings object, and conversion
            // errors are raised through its errorFactory.
            InputStream stream = column.getBinaryStream( -1, ( (DrdaCodecSettings) connection.connection).codepage, connection.errorFactory );
            out.writeStream( stream, (int) ( (DrdaLengthedStream) stream ).getLength() );
            break;
            }
        case 16:
            {
            InputStream stream = column.getAsciiStream( -1, ( (DrdaCodecSettings) connection.connection).codepage, connection.errorFactory );
            out.writeStream( stream, (int) ( (DrdaLengthedStream) stream ).getLength() );
            break;
            }
        case 17:
            {
            InputStream stream = column.getUnicodeStream( -1, ( (DrdaCodecSettings) connection.connection).codepage, connection.errorFactory );
            out.writeStream( stream, (int) ( (DrdaLengthedStream) stream ).getLength() );
            break;
            }
        case 18:
            {
            // Type 18 is character data, so it goes through writeReader instead of writeStream.
            Reader reader = column.getStream( -1, ( (DrdaCodecSettings) connection.connection).codepage, connection.errorFactory );
            out.writeReader( reader, (int) ( (DrdaLengthedReader) reader ).getLength() );
            break;
            }
        // Every other value type is written as the raw bytes the accessor returns.
        default: out.writeBytes( column.getBytes( -1, connection.errorFactory ) );
        }
    }

    public void writeHeader( DrdaOutputStream out, DrdaWriteContext writer )
        throws DRDAProtocolException, SQLException
    {
        // rowCount goes out first, then info.length as a short. readHeader reads back only a
        // short, so the two are not symmetric.
        out.writeInt(rowCount);
        out.writeShort( info.length );
    }

    public void readHeader( DrdaInputReader stream, DrdaReadContext reader )
        throws DRDAProtocolException, SQLException
    {
        // One short sets both length and precision, while scale and flags are cleared. Stale
        // values from an earlier use of a cached object therefore do not survive.
        int orientation = stream.inputStream.readShort();
        this.info.length = orientation;
        this.info.precision = orientation;
        this.info.scale = 0;
        this.info.flags = 0;
        // Output-only parameters get twice the length as display size. For example, a length of 10
        // gives a displaySize of 20, otherwise 10.
        if (this.info.outputOnly)
        {
            this.info.displaySize = (this.info.length << 1 );
        }
        else
        {
            this.info.displaySize = this.info.length;
        }
    }

    /**
     * Applies the same resets as readHeader, driven only by i, but displaySize always equals
     * length here with no output-only doubling.
     */
    public void setLengths( int i, int j, int k, long l )
    {
        info.length = i;
	info.precision = i;
	info.scale = 0;
	info.flags = 0;
	info.displaySize = info.length;
    }
    
   /**
    * Copies a range of bytes into a new array.
    * 
    * @param input  Source bytes.
    * @param offset Starting offset of expected data.
    * @param limit  Number of bytes expected.
    */
    protected byte[] copyRange( byte[] input, int offset, int limit )
    {
	// Throws NegativeArraySizeException for a negative limit and IndexOutOfBoundsException when
	// offset plus limit runs past input. For example, input of 10 bytes, offset 2 and limit 4
	// returns bytes 2 to 5.
	byte[] buffer = new byte[ limit ];
	System.arraycopy( input, offset, buffer, 0, limit ); 
	return buffer;
    }

    /**
     * These are neutral defaults that subclasses override when they carry such data: zero lengths
     * and ids, null handles and bytes, and setters that do nothing.
     */
    public long getMaxLength() { return 0; }
		public ByteBuffer getDataHandle() { return null; }
		public void setDataHandle( ByteBuffer bb ) {}
		public DrdaClobHandle getStreamHandle() { return null; }
		public void setStreamHandle( DrdaClobHandle h ) {}
		public byte[] getBytesValue() { return null; }
		public void setBytesValue( byte[] newValue ) {}
		public int getTypeId() { return 0; }

    public abstract DataValue fetchRow( int count, DrdaColumn column )
        throws DRDAProtocolException, SQLException;

    public abstract void finish()
        throws DRDAProtocolException, SQLException;

    ////////////////////////////////////////////////////////////////////
    //
    // INSTANCE VARIABLES
    //
    ////////////////////////////////////////////////////////////////////

    public int rowCount;

    /**
     * columnCount is not read or written anywhere in this class.
     */
    public int columnCount ;
    public boolean hasData = true ;

    public boolean isClosed = false;
    public boolean isAborted = false;
    public boolean isPending = false;
    public boolean isLast = false ;

    public boolean isCompressed = false;

    public boolean isTruncated = false;

    public boolean isDescribed = false;

    public boolean isEnabled = true;

    public boolean isTerminal = false;

    /**
     * blockSize starts at 4 and is not changed by this class.
     */
    public int blockSize = 4;
    
     public boolean isRetried = false;

   /**
    * The constructor sets connection, and initCache and restore replace it with the request's
    * session.
    */
   public DrdaContext connection;

   public boolean isStreaming = false;

   /**
    * info stays null until initCache or restore runs, and writeHeader, readHeader and setLengths
    * dereference it.
    */
   public DrdaRequestState info;

   boolean isInitialized;
   public boolean isSuspended;
	
	/**
	 * Within this class only setCanceled writes canceled; it is protected so subclasses can check
	 * it.
	 */
	protected boolean canceled = false ;
	
   public ColumnValue( DrdaContext cnxn )
   {
      connection = cnxn;
   }

    public void setCanceled(boolean c) {
		this.canceled = c;
	}

    ////////////////////////////////////////////////////////////////////
    //
    // IUtilCacheable BEHAVIOR
    //
    ////////////////////////////////////////////////////////////////////
     
    public void closeSources( IUtilCacheableArgs args )
    {}
    
    /**
     * Makes the same assignments as initCache, so a reused object is rebound to the new request.
     * Other flags, such as isClosed, hasData or canceled, keep whatever the previous use left.
     */
    public void restore( IUtilCacheableArgs thisArgs )
    {
        DrdaRequestState requestState;

        // The cast requires DrdaRequestState arguments, which is what createCommand passes to
        // acquire.
        requestState = (DrdaRequestState) thisArgs;
        this.info = requestState;
        this.connection = requestState.session;
	this.isStreaming = false;
    }
	
    public void initCache( IUtilCacheableArgs thisArgs )
    {
        DrdaRequestState requestState;

        requestState = (DrdaRequestState) thisArgs;
        this.info = requestState;
        this.connection = requestState.session;
	this.isStreaming = false;
   }
	
    /**
     * Nothing needs releasing here, and reset likewise does nothing.
     */
    public void releaseCache( IUtilCacheableArgs thisArgs ){}
	
    public void reset(){ }
}
