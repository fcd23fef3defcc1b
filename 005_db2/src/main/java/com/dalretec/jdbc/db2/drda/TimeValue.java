package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilException;
import com.dalretec.jdbc.db2base.DataCodec;
import com.dalretec.jdbc.db2base.DbValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * Time value exchanged as 8 characters, with dots as separators on the wire and colons for the
 * caller.
 */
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
        drdaType = 34;
        sqlType = 388;
        nullable = false;
        settable = false;
        writable = false;
        named = false;
        dateBytes = context.byteCache.allocate(8);
    }


    /**
    * Writes the value to the DRDA network as hh.mm.ss text.
     * @param netStream DRDA network output stream
     * @param drdaCodec DRDA data translation codec
    **/
    @Override
    public void writeValue(DrdaOutputStream netStream,
                           DataCodec drdaCodec)
                           throws  UtilException,
                                   SQLException
    {
        StringBuilder sb = new StringBuilder(info.value.getObject( info.value.type,  context.session).toString());
        // Positions 2 and 5 assume the string form is exactly hh:mm:ss, so a shorter string
        // throws.
        sb.setCharAt(2, '.');
        sb.setCharAt(5, '.');
        netStream.writeString(sb.toString(), ( context.serverEncoding));
    }

    /**
    * Reads the value from the DRDA network.
     * @param drdaStream DRDA network input stream
     * @param rdx DRDA read context
    **/
    @Override
    public void readValue(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  UtilException,
                                    SQLException
    {
        // Exactly 8 bytes are read, matching the buffer allocated in the constructor.
        drdaStream.input.readFully(dateBytes, 0, 8);  // always 8 
    }

    private final String formatTime() throws UtilException
    {
        StringBuilder sb = null;
        if ( info.converter != null)
        {
            try 
            {   
                sb = new StringBuilder(info.converter.decode(dateBytes, 0, 8));
                char dateChar  = sb.charAt(2);
                // If the decoded separator is neither '.' nor ':' the converter is taken to be
                // wrong and the bytes are decoded again with encoding "500".
                if ((dateChar  != '.') && (dateChar  != ':'))
                   sb = new StringBuilder(context.encodings.lookup("500").decode(dateBytes, 0, 8));
                sb.setCharAt(2, ':');
                sb.setCharAt(5, ':');
                return sb.toString();
            }
            catch (Exception e)
            {
                sb = new StringBuilder(context.encodings.lookup("500").decode(dateBytes, 0, 8));
                sb.setCharAt(2, ':');
                sb.setCharAt(5, ':');
                return sb.toString();
            }
        }
        else {
            // With no column converter the context default encoding is used.
            sb = new StringBuilder(context.defaultEncoding.decode(dateBytes, 0, 8));
            sb.setCharAt(2, ':');
            sb.setCharAt(5, ':');
            return sb.toString();
        }

    }

    @Override
    public void setDescription(int byteType, int precision, int scale, long valueMax)
    {
        info.length = byteType;
        info.precision = byteType;
        info.scale = 0;
        info.flags = 0;
        info.displaySize  = byteType;
    }


    @Override
    public void readDescriptor(DrdaInputReader drdaStream,
                            DrdaReadContext rdx)
                            throws  UtilException,
                                    SQLException
    {
        info.length = drdaStream.input.readUnsignedShort();
        info.precision = info.length;
        info.scale = 0;
        info.flags = 0;
        info.displaySize  = info.length;
    }

    @Override
    public DbValue createValue(int byteType,
        DrdaColumn dumpColumn)
        throws  UtilException,
        SQLException
    {
        DbValue value = context.valueFactory.newTimeValue();
        value.setValue(formatTime(), 202);
        return value;
    }


    @Override
    public void storeValue() throws  UtilException,
                                   SQLException
    {
        info.value.setValue(formatTime(), 202);
    }

    @Override
    public void releaseBuffers(IUtilCacheableArgs cacheArgs)
    {
        context.byteCache.release(dateBytes);
    }

}
