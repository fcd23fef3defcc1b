package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.IUtilCacheable;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.jdbc.db2base.DrdaColumnAccessor;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaLengthedReader;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaRowResult;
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
	int drdaType = requestState.statementType;
	switch( requestState.statementType % 2 )
	{
	    case 0:
		if( requestState.scrollable ){ drdaType++; }
	}

	DrdaContext conn = requestState.session;
	switch( drdaType )
	{
		case 2: return conn.objectCache.acquire(IntegerValue.class, requestState);
		case 3: return conn.objectCache.acquire(NullableIntegerValue.class, requestState);
		case 4: return conn.objectCache.acquire(SmallIntValue.class, requestState);
		case 5: return conn.objectCache.acquire(NullableSmallIntValue.class, requestState);
		case 10: return conn.objectCache.acquire(DoubleValue.class, requestState);
		case 11: return conn.objectCache.acquire(NullableDoubleValue.class, requestState);
		case 12: return conn.objectCache.acquire(RealValue.class, requestState);
		case 13: return conn.objectCache.acquire(NullableRealValue.class, requestState);
		case 14: return conn.objectCache.acquire(DecimalValue.class, requestState);
		case 15: return conn.objectCache.acquire(NullableDecimalValue.class, requestState);
		case 16: return conn.objectCache.acquire(ZonedDecimalValue.class, requestState);
		case 17: return conn.objectCache.acquire(NullableZonedDecimalValue.class, requestState);
		case 22: return conn.objectCache.acquire(BigIntValue.class, requestState);
		case 23: return conn.objectCache.acquire(NullableBigIntValue.class, requestState);
		case 24: return conn.objectCache.acquire(LobLocatorValue.class, requestState);
		case 25: return conn.objectCache.acquire(NullableLobLocatorValue.class, requestState);
		case 26: return conn.objectCache.acquire(ClobLocatorValue.class, requestState);
		case 27: return conn.objectCache.acquire(NullableClobLocatorValue.class, requestState);
		case 30: return conn.objectCache.acquire(RowIdValue.class, requestState);
		case 31: return conn.objectCache.acquire(NullableRowIdValue.class, requestState);
		case 32: return conn.objectCache.acquire(DateValue.class, requestState);
		case 33: return conn.objectCache.acquire(NullableDateValue.class, requestState);
		case 34: return conn.objectCache.acquire(TimeValue.class, requestState);
		case 35: return conn.objectCache.acquire(NullableTimeValue.class, requestState);
		case 36: return conn.objectCache.acquire(TimestampValue.class, requestState);
		case 37: return conn.objectCache.acquire(NullableTimestampValue.class, requestState);
		case 38: return conn.objectCache.acquire(FixedBytesValue.class, requestState);
		case 39: return conn.objectCache.acquire(NullableFixedBytesValue.class, requestState);
		case 40: return conn.objectCache.acquire(VarBytesValue.class, requestState);
		case 41: return conn.objectCache.acquire(NullableVarBytesValue.class, requestState);
		case 42: return conn.objectCache.acquire(LongVarBytesValue.class, requestState);
		case 43: return conn.objectCache.acquire(NullableLongVarBytesValue.class, requestState);
		case 48: return conn.objectCache.acquire(CharValue.class, requestState);
		case 49: return conn.objectCache.acquire(NullableCharValue.class, requestState);
		case 50: return conn.objectCache.acquire(VarCharValue.class, requestState);
		case 51: return conn.objectCache.acquire(NullableVarCharValue.class, requestState);
		case 52: return conn.objectCache.acquire(LongVarCharValue.class, requestState);
		case 53: return conn.objectCache.acquire(NullableLongVarCharValue.class, requestState);
		case 54: return conn.objectCache.acquire(GraphicValue.class, requestState);
		case 55: return conn.objectCache.acquire(NullableGraphicValue.class, requestState);
		case 56: return conn.objectCache.acquire(VarGraphicValue.class, requestState);
		case 57: return conn.objectCache.acquire(NullableVarGraphicValue.class, requestState);
		case 58: return conn.objectCache.acquire(LongVarGraphicValue.class, requestState);
		case 59: return conn.objectCache.acquire(NullableLongVarGraphicValue.class, requestState);
		case 60: return conn.objectCache.acquire(MixedCharValue.class, requestState);
		case 61: return conn.objectCache.acquire(NullableMixedCharValue.class, requestState);
		case 62: return conn.objectCache.acquire(VarMixedCharValue.class, requestState);
		case 63: return conn.objectCache.acquire(NullableVarMixedCharValue.class, requestState);
		case 64: return conn.objectCache.acquire(LongVarMixedCharValue.class, requestState);
		case 65: return conn.objectCache.acquire(NullableLongVarMixedCharValue.class, requestState);
		case 182: return conn.objectCache.acquire(TypeB6Value.class, requestState);
		case 183: return conn.objectCache.acquire(NullableTypeB6Value.class, requestState);
		case 186: return conn.objectCache.acquire(DecFloatValue.class, requestState);
		case 187: return conn.objectCache.acquire(NullableDecFloatValue.class, requestState);
		case 192: return conn.objectCache.acquire(TypeC0Value.class, requestState);
		case 193: return conn.objectCache.acquire(NullableTypeC0Value.class, requestState);
		case 194: return conn.objectCache.acquire(DrdaLongVarBinaryType.class, requestState);
		case 195: return conn.objectCache.acquire(NullableLongVarBinaryType.class, requestState);
		case 196: return conn.objectCache.acquire(TypeC4Value.class, requestState);
		case 197: return conn.objectCache.acquire(NullableTypeC4Value.class, requestState);
		case 198: return conn.objectCache.acquire(TypeC6Value.class, requestState);
		case 199: return conn.objectCache.acquire(NullableTypeC6Value.class, requestState);
		case 200: return conn.objectCache.acquire(BlobValue.class, requestState);
		case 201: return conn.objectCache.acquire(NullableBlobValue.class, requestState);
		case 202: return conn.objectCache.acquire(ClobValue.class, requestState);
		case 203: return conn.objectCache.acquire(NullableClobValue.class, requestState);
		case 204: return conn.objectCache.acquire(DbClobValue.class, requestState);
		case 205: return conn.objectCache.acquire(NullableDbClobValue.class, requestState);
		case 206: return conn.objectCache.acquire(MixedClobValue.class, requestState);
		case 207: return conn.objectCache.acquire(NullableMixedClobValue.class, requestState);

		default: 
			return ((drdaType % 2) == 0)? 
			conn.objectCache.acquire(VarBytesValue.class, requestState): 
			conn.objectCache.acquire(NullableVarBytesValue.class, requestState);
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
        switch ( column.getType() )
        {
        case 15:
            {
            InputStream stream = column.getBinaryStream( -1, ( (DrdaCodecSettings) connection.connection).codec, connection.errorFactory );
            out.writeStream( stream, (int) ( (DrdaLengthedStream) stream ).length() );
            break;
            }
        case 16:
            {
            InputStream stream = column.getAsciiStream( -1, ( (DrdaCodecSettings) connection.connection).codec, connection.errorFactory );
            out.writeStream( stream, (int) ( (DrdaLengthedStream) stream ).length() );
            break;
            }
        case 17:
            {
            InputStream stream = column.getUnicodeStream( -1, ( (DrdaCodecSettings) connection.connection).codec, connection.errorFactory );
            out.writeStream( stream, (int) ( (DrdaLengthedStream) stream ).length() );
            break;
            }
        case 18:
            {
            Reader reader = column.getCharacterStream( -1, ( (DrdaCodecSettings) connection.connection).codec, connection.errorFactory );
            out.writeReader( reader, (int) ( (DrdaLengthedReader) reader ).length() );
            break;
            }
        default: out.writeBytes( column.getBytes( -1, connection.errorFactory ) );
        }
    }

    public void writeHeader( DrdaOutputStream out, DrdaWriteContext writer )
        throws DRDAProtocolException, SQLException
    {
        out.writeInt(rowCount);
        out.writeShort( info.fetchCount );
    }

    public void readHeader( DrdaInputReader stream, DrdaReadContext reader )
        throws DRDAProtocolException, SQLException
    {
        int orientation = stream.inputStream.readShort();
        this.info.fetchCount = orientation;
        this.info.fetchOrientation = orientation;
        this.info.rowCount = 0;
        this.info.blockSize = 0;
        if (this.info.outputOnly)
        {
            this.info.cursorKind = (this.info.fetchCount << 1 );
        }
        else
        {
            this.info.cursorKind = this.info.fetchCount;
        }
    }

    public void setLengths( int i, int j, int k, long l )
    {
        info.fetchCount = i;
	info.fetchOrientation = i;
	info.rowCount = 0;
	info.blockSize = 0;
	info.cursorKind = info.fetchCount;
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
	byte[] buffer = new byte[ limit ];
	System.arraycopy( input, offset, buffer, 0, limit ); 
	return buffer;
    }

    public long getMaxLength() { return 0; }
		public ByteBuffer getDataHandle() { return null; }
		public void setDataHandle( ByteBuffer bb ) {}
		public DrdaClobHandle getStreamHandle() { return null; }
		public void setStreamHandle( DrdaClobHandle h ) {}
		public byte[] getBytesValue() { return null; }
		public void setBytesValue( byte[] newValue ) {}
		public int getTypeId() { return 0; }

    public abstract DrdaRowResult fetchRow( int count, DrdaColumn column )
        throws DRDAProtocolException, SQLException;

    public abstract void finish()
        throws DRDAProtocolException, SQLException;

    ////////////////////////////////////////////////////////////////////
    //
    // INSTANCE VARIABLES
    //
    ////////////////////////////////////////////////////////////////////

    public int rowCount;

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

    public int blockSize = 4;
    
     public boolean isRetried = false;

   public DrdaContext connection;

   public boolean isStreaming = false;

   public DrdaRequestState info;

   boolean isInitialized;
   public boolean isSuspended;
	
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
    
    public void restore( IUtilCacheableArgs thisArgs )
    {
        DrdaRequestState requestState;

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
	
    public void releaseCache( IUtilCacheableArgs thisArgs ){}
	
    public void reset(){ }
}
