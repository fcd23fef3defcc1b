/*
 * Carries a time column as 8 bytes of text: readResponse fills a fixed 8-byte buffer, and fetchRow
 * and finish decode it through formatTime into hh:mm:ss form, for a row value or the bound
 * parameter. writeRequest goes the other way, turning the bound value's string into dot-separated
 * text sent through the single-byte converter. setLengths and readHeader make length, precision
 * and display size equal. The buffer is allocated in the constructor and given back in
 * releaseCache.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

public class TimeValue extends ColumnValue
{

    private static String footprint = "$Revision: #1 $";
    
    byte[] dateBytes;

    /**
    * Constructor
    **/
    public TimeValue(DrdaContext drdaContext)
    {
        super(drdaContext);
        rowCount = 34;
        columnCount = 388;
        hasData = false;
        isInitialized = false;
        isSuspended = false;
        isEnabled = false;
        // Sized to the 8 bytes that readResponse always reads.
        dateBytes = connection.byteArrayCache.allocate(8);
    }


    /**
    * Writes the value to the DRDA network as hh.mm.ss text.
     * @param netStream DRDA network output stream
     * @param drdaCodec DRDA data translation codec
    **/
    @Override
    public void writeRequest(DrdaOutputStream netStream,
                           DrdaWriteContext drdaCodec)
                           throws  DRDAProtocolException,
                                   SQLException
    {
        // Characters 2 and 5 become dots, so 13:45:07 is sent as 13.45.07; a string shorter than 6
        // characters makes setCharAt throw StringIndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder(info.dbInfo.getObject( info.dbInfo.sqlType,  connection.errorFactory).toString());
        sb.setCharAt(2, '.');
        sb.setCharAt(5, '.');
        netStream.writeStringWithConverter(sb.toString(), connection.serverSbcsConverter);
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
        drdaStream.inputStream.readBytes(dateBytes, 0, 8);  // always 8 
    }

    /**
     * Chooses a decoder. With requestBuffer, it decodes through that, and if character 2 is
     * neither '.' nor ':', it decodes again with ebcdicConverter; without requestBuffer, it uses
     * defaultConverter. Every path forces ':' at positions 2 and 5, so 13.45.07 returns 13:45:07.
     */
    private final String formatTime() throws DRDAProtocolException
    {
        StringBuilder sb = null;
        if ( info.requestBuffer != null)
        {
            try 
            {   
                sb = new StringBuilder(info.requestBuffer.decode(dateBytes, 0, 8));
                char dateChar  = sb.charAt(2);
                if ((dateChar  != '.') && (dateChar  != ':'))
                   sb = new StringBuilder(connection.ebcdicConverter.decode(dateBytes, 0, 8));
                sb.setCharAt(2, ':');
                sb.setCharAt(5, ':');
                return sb.toString();
            }
            catch (Exception e)
            {
                // Any exception from the first attempt, such as text shorter than 6 characters,
                // lands here; an exception from this retry is not caught.
                sb = new StringBuilder(connection.ebcdicConverter.decode(dateBytes, 0, 8));
                sb.setCharAt(2, ':');
                sb.setCharAt(5, ':');
                return sb.toString();
            }
        }
        else {
            sb = new StringBuilder(connection.defaultConverter.decode(dateBytes, 0, 8));
            sb.setCharAt(2, ':');
            sb.setCharAt(5, ':');
            return sb.toString();
        }

    }

    @Override
    public void setLengths(int byteType, int precision, int scale, long valueMax)
    {
        // All three sizes equal byteType, so a byteType of 8 gives length, precision and display
        // size of 8.
        info.length = byteType;
        info.precision = byteType;
        info.scale = 0;
        info.flags = 0;
        info.displaySize  = byteType;
    }


    @Override
    public void readHeader(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  DRDAProtocolException,
                                    SQLException
    {
        info.length = drdaStream.inputStream.readUnsignedShort();
        info.precision = info.length;
        info.scale = 0;
        info.flags = 0;
        info.displaySize  = info.length;
    }

    @Override
    public DataValue fetchRow(int byteType,
        DrdaColumn dumpColumn)
        throws  DRDAProtocolException,
        SQLException
    {
        DataValue value = connection.valueFactory.newTimeValue();
        // Decodes afresh on each call from whatever the last readResponse left in the buffer.
        value.setValue(202, formatTime());
        return value;
    }


    @Override
    public void finish() throws  DRDAProtocolException,
                                   SQLException
    {
        info.dbInfo.setValue(202, formatTime());
    }

    @Override
    public void releaseCache(IUtilCacheableArgs cacheArgs)
    {
        connection.byteArrayCache.release(dateBytes);
    }

}
