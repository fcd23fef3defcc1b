/*
 * Holds a character value supplied as a stream of big-endian two-byte UCS2 units and turns it, on
 * demand, into bytes in a target encoding. convertStream drains the stream once into a
 * Db2ByteSource. For the unicode converter it copies the bytes unchanged; for any other converter
 * it pairs bytes into chars and encodes them block by block. Later calls return the cached length
 * until reset clears it. flush either rewinds an unconverted stream or rebuilds a UCS2 stream from
 * the converted bytes, and setObject and copyFrom drop any cached conversion.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.BaseStreamData;

import java.sql.SQLException;

public class DB2Ucs2InputStreamData extends BaseStreamData implements DB2DataValue {

    static private String revisionTag = "$Revision: #1 $";

    public DB2Ucs2InputStreamData(BaseConnection c) {
        // drdaFactory comes from the connection's driver context, so that context must be a
        // DB2ImplConnection or the cast throws ClassCastException.
        init(c); drdaFactory = ((DB2ImplConnection) c.driverContext).drdaConfig;
    }

    /**
     * Null until convertStream runs; it holds the converted bytes and also marks that a conversion
     * has happened.
     */
    private Db2ByteSource byteSource = null;
    private com.dalretec.jdbc.db2.drda.DrdaConfig drdaFactory;
    /**
     * Both scratch buffers start as the DrdaConstants default arrays and are replaced by new
     * arrays whenever they are shorter than a conversion or flush needs.
     */
    private byte[] byteBuffer = com.dalretec.jdbc.db2.drda.DrdaConstants.DEFAULT_BYTES;
    private char[] charBuffer = com.dalretec.jdbc.db2.drda.DrdaConstants.DEFAULT_CHARS;
    private int position; //length of 'byteSource' in logical characters
    /**
     * The encoder used by the last convertStream; flush checks it to decide whether the bytes must
     * be turned back into UCS2.
     */
    private CharEncoder converter;

    /**
     * Clearing byteSource is what lets the next convertStream read the stream again instead of
     * returning the cached length.
     */
    public void reset() { position = -1; byteSource = null; converter = null; }

    /**
     * With no conversion it rewinds the current stream with reset(), which relies on the mark
     * support that hasStream checks. After a conversion through any converter other than the
     * fallback one, it decodes the stored bytes and writes them out again as UCS2. Any exception
     * is mapped to an SQLException by the configured error mapper.
     */
    public void flush() throws SQLException {
        try {
            if (byteSource == null) {
                stream.reset();
            }
            else if (converter != null && converter != drdaFactory.fallbackConverter) {
                Db2ByteSource newByteSource = new Db2ByteSource();
                //Stream already converted; turn it back into UCS2.
                int bytesRead, charsWritten = 0;
                long off = 0, offset = 0;
                // The whole converted value is read and decoded in one call, so both buffers are
                // grown to at least its byte count first.
                int byteLength = (int) byteSource.length();
                if (charBuffer.length < byteLength) charBuffer = new char[byteLength];
                if (byteBuffer.length < byteLength) byteBuffer = new byte[byteLength];
                //Decode the current byte stream to Unicode characters
                bytesRead   = byteSource.readBytes(offset, byteBuffer, 0, byteLength);
                charsWritten = converter.decode(byteBuffer, 0, bytesRead, charBuffer, 0);
                //Encode the Unicode characters to byte stream in UCS2 format
                for(int i=0;i<charsWritten;i++) {
                    // Each char becomes two bytes, high byte first, the same pairing convertStream
                    // reads; char 0x00E9 is written as 0x00 then 0xE9.
                    newByteSource.writeByte(off++,(byte)(((int)charBuffer[i]) >>> 8));
                    newByteSource.writeByte(off++,(byte)(((int)charBuffer[i]) & 255));
                }
                stream = newByteSource.getStream();
                // reset() clears byteSource and converter, so the rebuilt stream is converted
                // afresh by the next convertStream call.
                reset();
            }
        } catch (Exception e) {
            throw drdaFactory.sqlErrors.toSQLException(e);
        }
    }


    @Override
    public final void setObject( int forSqlType, Object value ) throws SQLException
    {
        // reset() runs first so that convertStream's early exit does not return a conversion
        // cached for the previous value.
        reset(); super.setObject(forSqlType, value);
    }// end setObject

    @Override
    public void copyFrom( BaseData data ) throws SQLException
    {
        // Same reason as in setObject: a copied value must not reuse this object's cached
        // conversion.
        reset();
        super.copyFrom(data);
    }// end copyFrom


    public void readRowData( DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column ) throws SQLException, com.dalretec.db2util.Db2Exception {
        throw com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes.internalError("readRowData not yet implemented on DB2DataUCS2InputStream");
    }// end readRowData


    public void readParameterData( DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column ) throws SQLException, com.dalretec.db2util.Db2Exception {
        throw com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes.internalError("readParameterData not yet implemented on DB2DataUCS2InputStream");
    }// end readParameterData


    public final void writeParameterData( DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column ) throws SQLException, com.dalretec.db2util.Db2Exception {
        if ( com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes.writeBoolean(writer, nullFlag) ) { return; }// end if

         throw com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes.internalError("writeParameterData not yet implemented on DB2DataUCS2InputStream");

    }// end writeParameterData

    /**
     * Reports -1 until convertStream has run, then the byte length of the converted value, not its
     * char count.
     */
    public final int getLength() throws SQLException
    {
        if (byteSource == null) return -1;
        return  (int) byteSource.length();
    }// end getLength


    /**
     * Returns the byte length of the converted value; a second call before reset() returns the
     * cached length and ignores convert. On success stream is set to null, so hasStream reports
     * false until a stream is set again.
     */
    public final int convertStream( CharEncoder convert )
        throws SQLException
    {
        if ( byteSource != null ) { return (int)byteSource.length(); }// end if
        try
        {
            converter = convert;
            byteSource = new Db2ByteSource();
            if (convert == drdaFactory.unicodeConverter)
            {
                // The unicode converter takes the UCS2 bytes unchanged, so the stream is copied as
                // is and the char count is half the byte count, e.g. 10 bytes give position 5.
                byteSource.writeStream(0, stream);
                stream = null;
                position = ( (int)byteSource.length() ) >> 1;
                return (int)byteSource.length();
            } else {
                // Blocks hold up to 8191 chars, and the byte buffer is sized at 16382, two bytes
                // per char, for one encoded block.
                if ( charBuffer.length < 8191 ) { charBuffer = new char[8191]; }// end if
                if ( byteBuffer.length < 16382 ) { byteBuffer = new byte[16382]; }// end if
                // this needs to handle an odd number of bytes
                int bnbr;
                int cnbr;
                boolean eof = false;
                long offset = 0;
                do{ // do for all chars in stream, by block
                    cnbr = 0;
                    // Two bytes are read per char, high byte first. A block ends at 8191 chars or
                    // at end of stream, and an empty final block still goes through encode with
                    // cnbr 0.
                    while ( cnbr < 8191 )
                    {
                        bnbr = stream.read();
                        if ( bnbr == -1 ) { eof = true; break; }// end if/break
                        int bs = stream.read();
                        charBuffer[cnbr++] = (char)(( bnbr << 8 ) | bs);
                    }// wend

                    position += cnbr;
                    bnbr = convert.encode(charBuffer, 0, cnbr, byteBuffer, 0);
                    // Each encoded block is appended at the running byte offset, so blocks join in
                    // stream order.
                    byteSource.writeBytes(offset, byteBuffer, 0, bnbr);
                    offset += bnbr;
                }while ( ! eof );

                stream = null;
                return (int)byteSource.length();
            }// end if
        }
        catch (Exception e)
        {
            throw ((BaseDriverContext)connection.driverContext).sqlErrors.toSQLException(e);
        }
    }// end convertStream

    /**
     * A stream counts only when it supports mark, because flush rewinds it with reset().
     */
    public final boolean hasStream() { return ( ( stream != null ) && stream.markSupported() ); }



    /**
     * Throws the unsupported-conversion error when isNull is true, and does nothing otherwise.
     */
    public void rejectNull( boolean isNull ) throws SQLException {
        if ( isNull )
        { throw com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes.unsupportedConversionError("UCS2InputStream", "null"); }// end if
    }// end rejectNull

    @Override
    public final boolean matchesType(int sqlType) {
         // Accepts this object's own sqlType and also 17.
         return (sqlType == this.sqlType || sqlType == 17);
     }
}// end class DB2Ucs2InputStreamData
