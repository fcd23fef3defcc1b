/*
 * Reads a fixed 4-byte value into a buffer from the connection byte cache and passes that buffer
 * to a DB2Clob, either as a fetched row value (fetchRow) or as the bound parameter's value
 * (finish). On the send side, writeRequest emits a zero byte and half the bound stream's length,
 * in an 8-byte form from protocol level 8 and a 4-byte form below it, while writeHeader announces
 * the fixed length of 4. setLengths and readHeader fill in the column's length, precision and
 * display size. The buffer lives from the constructor until releaseCache, and readResponse must
 * run before fetchRow or finish so that the buffer holds the current row's bytes.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.DB2Clob;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;

import java.sql.SQLException;

/**
 * Column value whose wire form is a fixed 4-byte field, read into a buffer taken from the connection
 * byte cache at construction.
 */
public class DecimalPrecisionValue extends ColumnValue
{

    private static String footprint = "$Revision: #1 $";
    boolean isActive;
    
        
    /**
     * Reused for every row: readResponse overwrites it, and fetchRow and finish pass this same
     * array to DB2Clob.
     */
    byte[] dataBuffer;


    /**
    * Constructor
    **/
    public DecimalPrecisionValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        // These descriptor fields are inherited, and writeHeader sends rowCount as its leading
        // byte.
        rowCount = 26;
        columnCount = 964;
        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isLast = true;
        isCompressed = true;
        isEnabled = false;
        isRetried = true;
        blockSize = 1;
        this.isActive  = true;
        // The buffer is sized to the 4 bytes readResponse always reads; releaseCache hands it back
        // to the same cache.
        dataBuffer  = connection.byteArrayCache.allocate(4);
    }



    /**
    * Writes the value to the DRDA network.
    * @param netStream DRDA network output stream
    * @param drdaCodec DRDA data translation codec
    **/
    @Override
    public void writeRequest(DrdaOutputStream netStream,
                           DrdaWriteContext drdaCodec)
                           throws  DRDAProtocolException,
                                   SQLException
    {
        netStream.writeByte(0);
        // A type byte 0x2 comes before the 8-byte length; for a stream length of 10, both branches
        // send 5.
        if (connection.protocolVersion >= 8)
        {
            netStream.writeByte(0x2);
            // half of the stored length is sent as the scale
            int scale = (int) ((DrdaLengthedStream)info.dbInfo.getObject()).getLength()/2;
            netStream.writeLong((long) scale);
        } else
        {
            // The cast binds before the division, which truncates, so a length of 7 sends 3.
            netStream.writeInt((int) ((DrdaLengthedStream)info.dbInfo.getObject()).getLength()/2);
        }
    }

    @Override
    public void readResponse(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  DRDAProtocolException,
                                    SQLException
    {
        // Reads exactly 4 bytes, matching the length writeHeader declares, then counts the value
        // on the reader.
        drdaStream.inputStream.readBytes(dataBuffer,0,4);
        drdaStream.valueCount++;
        info.hasParameters = false;
    }

    @Override
    public void writeHeader(DrdaOutputStream netStream,
        DrdaWriteContext drdaCodec)
        throws  DRDAProtocolException,
        SQLException
    {
        netStream.writeByte(rowCount);
        netStream.writeShort( 4);
    }

    @Override
    public void setLengths(int prec, int scale, int columnWidth, long valueMax)
    {
        // Precision and display size come from valueMax, unless the 0x8009 marker with scale 0, or
        // a valueMax above Integer.MAX_VALUE, caps them at Integer.MAX_VALUE. For example,
        // valueMax 4000 gives 4000 and 3000000000 gives the cap. The length field keeps prec
        // unchanged.
        if ((scale == 0) &&
            (prec == 0x8009)) {
            info.precision = java.lang.Integer.MAX_VALUE;
            info.displaySize = info.precision;
        } else if (valueMax > java.lang.Integer.MAX_VALUE) {
            info.precision = java.lang.Integer.MAX_VALUE;
            info.displaySize = info.precision;
        } else {
            info.precision = (int)valueMax;
            info.displaySize =  info.precision;
        }
        info.length = prec;
        info.scale = 0;
        info.flags = 0;
    }
    
    @Override
    public void readHeader(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  DRDAProtocolException,
                                    SQLException
    {
        info.length = drdaStream.inputStream.readUnsignedShort();
        // A precision already set by setLengths is kept; only a zero precision is derived from the
        // length read here.
        if  (info.precision == 0) {
            if ((short) info.length == (short) 0x8009) 
            {
                info.precision = java.lang.Integer.MAX_VALUE;
                info.displaySize = info.precision;
            } else {
                info.precision = info.length;
                info.displaySize = info.precision;
            }
        }
        info.scale = 0;
        info.flags = 0;
    }

    @Override
    public DataValue fetchRow(int byteType,
        DrdaColumn dumpColumn)
        throws  DRDAProtocolException,
        SQLException
    {
        DataValue value = connection.valueFactory.newClobValue();
        DB2Clob xVal = null;
        
        try {
            xVal = new DB2Clob(dataBuffer, connection.connection, dumpColumn, info.requestBuffer);
            value.setValue(xVal);
        }
        catch(Exception e) {
            // Checked protocol and SQL errors are rethrown as they are; any other exception is
            // wrapped as the cause of a new SQLException.
            if (e instanceof DRDAProtocolException) throw (DRDAProtocolException) e;
            if (e instanceof SQLException) throw (SQLException) e;
            throw new SQLException(e);
        }
        return value;
    }
    
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        connection.valueFactory.newClobValue();
        DB2Clob xVal = null;
        try {
            // Uses the same wrapping as fetchRow, but with no target column, and stores the result
            // in the bound value.
            xVal = new DB2Clob(dataBuffer, connection.connection, null, info.requestBuffer);
            info.dbInfo.setValue(xVal);        
        }
        catch(Exception e) {
            if (e instanceof DRDAProtocolException) throw (DRDAProtocolException) e;
            if (e instanceof SQLException) throw (SQLException) e;
            throw new SQLException(e);
        }
    }

    @Override
    public void releaseCache(IUtilCacheableArgs cacheArgs)
    {
        // Gives the constructor's buffer back to the same cache it came from.
        connection.byteArrayCache.release(dataBuffer);
    }
}
