/*
 * Presents a caller's InputStream, held by BaseStreamData as stream, as a writable binary value
 * for DRDA output; Db2BlobValue uses it to send a java.sql.Blob's bytes. writeValue chooses how
 * the type handler gets the data: this object directly, an existing buffer, or a buffer that
 * getLength builds by copying the whole stream. Once buffered, stream is set to null and reads go
 * to the buffer by offset. Before that, readBytes serves random offsets from the stream using
 * mark, reset and streamPos. Reading values from the server is not supported.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2ByteBuffer;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.db2util.Db2UtilSource;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaQuery;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.BaseDataInputStream;
import com.dalretec.jdbc.db2base.BaseImplConnection;
import com.dalretec.jdbc.db2base.BaseStreamData;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Binary value supplied through an input stream.
 */
public class Db2XmlInstance extends BaseStreamData implements WritableValue {
    private static String revision = "$Revision: #4 $";
    /**
     * 0-based offset of the next byte the raw stream returns; readBytes sets the stream's mark
     * while this is 0.
     */
    private long streamPos = 0;
    /**
     * Copy of the whole stream, made by getLength; it stays null until then, and reset drops it.
     */
    private Db2ByteSource buffer = null;
    private DrdaConfig protocol;

    /**
     * Constructor.
     * @param base    the owning connection
     */
    public Db2XmlInstance(BaseConnection base) {
        setConnection(base);

        // The cast requires the connection's implConnection to be a DB2ImplConnection.
        protocol = ((DB2ImplConnection)base.implConnection).protocol;
    }


    public void reset() {
        streamPos = 0;
        buffer = null;
    }

    /**
     * Buffered values only need streamPos zeroed because buffer reads go by offset. An unbuffered
     * stream is reset back to its mark.
     */
    public void rewind() throws SQLException {
        try {
            streamPos = 0;
            if (buffer == null) { super.stream.reset(); }
        } catch (IOException x) {
            throw protocol.exceptions.wrapException(x);
        }
    }
    
    @Override
    public final void setData(int type, Object value) throws SQLException {
        // Dropping the old buffer first stops a copy of the previous stream from being written for
        // the new value; populate below does the same.
        reset();
        super.setData(type, value);
    }

    @Override
    public final void populate(BaseData base) throws SQLException {
        reset();
        super.populate(base);
    }



    public void readRowData(DrdaRequest request,
                                     DrdaReader reader,
                                     DrdaColumnDescriptor column)
            throws SQLException, Db2Exception {
        // Incoming data can't be read into this type; both read paths throw the handler's
        // unsupported-operation error.
        throw column.typeHandler.unsupportedOperation();
    }


    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
                throws SQLException, Db2Exception {
        throw column.typeHandler.unsupportedOperation();
    }

    public final void writeValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column)
                throws SQLException, Db2Exception {

        if (!DrdaDataTypes.writeBoolean(writer, super.isNull)) {
            // Handlers that write directly receive this object itself.
            if (column.typeHandler.writesDirectly) {
                column.typeHandler.writeValue(request, writer, column, this);
            } else if (buffer != null) {
                column.typeHandler.writeBuffer(request, writer, column, buffer);
            } else {
                // try to make an intermediate buffer before writing the stream
                getLength(null);

                // getLength leaves buffer null only for a markable BaseDataInputStream with a
                // known length, so that stream is sent unbuffered.
                if (buffer == null) {
                  column.typeHandler.writeStream(request, writer, column, super.stream);
                } else {
                  column.typeHandler.writeSource(request, writer, column, buffer);
                }
            }
        }
    }


    /**
     * encoder is not used. A markable BaseDataInputStream that reports a length other than -1
     * returns it without being read. Any other stream is copied once into buffer and then
     * released, and later calls return the buffer length. A failure while copying is rethrown
     * through the connection's exceptions.
     */
    public final int getLength(CharEncoder encoder)
        throws SQLException {

        if (buffer == null) {

          // a markable stream that already knows its length needs no buffer

          if (super.stream instanceof BaseDataInputStream) {
            int knownLength = (int)((BaseDataInputStream)super.stream).getLength();

            if (knownLength != -1 && super.stream.markSupported()) {
              return knownLength;
            }
          }

          buffer = new Db2ByteSource();
          try {
            buffer.readFrom(0, super.stream);
            super.stream = null;
          } catch(Exception e ) {
              BaseImplConnection base = (BaseImplConnection)connection.implConnection;
            throw base.exceptions.wrapException(e);
          }
       }

        return (int)buffer.length();
    }

    public final int getIntLength() throws SQLException {
        // Returns -1 until a buffer exists, even when getLength could report a known stream
        // length.
        if (buffer != null) {
            return (int)buffer.length();
        }
        return -1;
    }
    
    public void rejectNull(boolean endOfStream) throws SQLException {
        if (endOfStream) throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
    }


    public final void setBooleanValue(boolean value) {
        // not implemented
    }

    public final boolean getBooleanValue() {
        // not implemented
        return false;
    }

    public final void setLong(long value) {
        // not implemented
    }

    public final long getLong() {
        // Order of preference: buffer length, then the length a BaseDataInputStream reports, then
        // -1.
        if (buffer != null)
            return buffer.length();
        if (super.stream instanceof BaseDataInputStream)
            return ((BaseDataInputStream) super.stream).getLength();
        return -1;
    }

    public final byte[] getLobToken() {
        // not implemented
        return null;
    }
    
    public final void setLobToken(byte[] value) {
        // not implemented
    }

    
    public final void setNullFlag(boolean value) {
        // not implemented
    }


    public final void setByte(byte value) {
        // not implemented
    }
    
    public final byte getByte() {
        // not implemented
        return 0;
    }

    
    public final Db2ByteSource getInputStream() {
        return buffer;
    }
    
    public final void setInputStream(Db2ByteSource value) {
        // not implemented
    }


    public final Db2ByteBuffer getReader() {
        // not implemented
        return null;
    }
    public final void setReader(Db2ByteBuffer value) {
        // not implemented
    }
    public final CharEncoder getDescriptor() {
        // not implemented
        return null;
    }


    public WritableValue copy() {
        // The copy is a new instance on the same connection with no stream or buffer.
        return new Db2XmlInstance(connection);
    }
 

    public final void writeScaledValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, short precision, int scale) throws SQLException, Db2Exception {
      column.typeHandler.writeScaledValue(request, writer, column, this, precision, scale);
    }


    /**
     * Reads by 0-based offset. A forward target skips ahead, so streamPos 100 and offset 150 skip
     * 50. A backward target resets to the mark and skips from there, so streamPos 100 and offset
     * 40 reset and skip 40. Afterwards streamPos is offset plus the bytes read, while -1 leaves
     * streamPos unchanged.
     */
    public final int readBytes(long offset, byte[] b, int off, int len)
        throws Db2Exception, SQLException {

        try {            
            if (buffer != null) {
                if (offset >= buffer.length()) { return -1; }

                return buffer.read(offset, b, off, len); 
            } else {

                // if we've already passed the offset we'll have to reset and
                // skip from the start of the stream

                // The mark is set while the stream is still at its start, with the widest read
                // limit, so later backward reads can reset however far the stream has been read.
                if (streamPos == 0 && super.stream.markSupported()) {
                    super.stream.mark(Integer.MAX_VALUE);
                }

                if (streamPos < offset) {
                    skipStream(offset - streamPos);
                } else if (streamPos != offset) {
                    super.stream.reset();
                    skipStream(offset);
                }

                int rc = super.stream.read(b, off, len);
                if (rc == -1) { return -1; }
                streamPos = offset + rc;
                return rc;
            }
        } catch (IOException e) {
          BaseImplConnection base = (BaseImplConnection)connection.implConnection;
          throw base.exceptions.wrapException(e);
        }
    }

    /**
     * skip may return 0 without the stream being at its end, so one byte is read to make progress.
     * End of stream ends the loop early, leaving the stream short of the target.
     */
    private void skipStream(long n) throws IOException {
        while (n > 0) {
            long skipped = super.stream.skip(n);
            if (skipped <= 0) {
                if (super.stream.read() == -1) { return; }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public final int readChars(long offset, char[] c, int str, int len)
        throws Db2Exception, SQLException {

        return -1;
    }

    public final boolean isRewindable() {
        // Becomes false once buffering has released the stream.
        return (super.stream != null && super.stream.markSupported());
    }

    @Override
    public final boolean isTypeCompatible(int type) {
        // Accepts the value's own sqlType and also type 14.
        return (type == sqlType || type == 14);
    }

    @Override
    public void setStream(DrdaQuery instream) throws SQLException {
    }

    @Override
    public int readFromStream(Db2UtilSource instream, byte[] b, int off, int len, boolean updateLOBLoc) throws Db2Exception, SQLException {
        throw DrdaDataTypes.internalError("Method not implemented.");
    }
}
