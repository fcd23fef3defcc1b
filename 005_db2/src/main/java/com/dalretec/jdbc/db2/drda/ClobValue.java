/*
 * Reads, writes and converts a character large-object column value, following the same steps as
 * the binary large-object class. writeRequest sends a marker byte and a length after converting
 * the parameter or buffering its stream. readResponse reads a null indicator, a length and, by
 * kind, inline bytes or an 8-byte locator. fetchRow builds Blob, Clob, byte or string values from
 * the stored form, following the connection's jdbcType. finish picks bytes or text for inline data
 * from info.outputOnly and gives a typed null for every other kind. closeSources and releaseCache
 * free the handles and buffers.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.DB2Blob;
import com.dalretec.jdbc.db2.DB2Clob;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaLengthedReader;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;
import java.sql.Types;

//Value class for a CLOB value

public class ClobValue extends ColumnValue {

    private static String footprint = "$Revision: #3 $";

    /**
     * Kind byte read from the response: 1 marks inline bytes in data and 3 an 8-byte locator in
     * scratch; any other kind relies on the handles.
     */
    int kind;
    /**
     * Byte length of the value, read from the response or set by setLengths and returned by
     * getMaxLength.
     */
    long length;
    byte[] data;  // input data value
    byte[] scratch;
    public ByteBuffer locator;
    public DrdaClobHandle stream;
    char[] charBuffer;      //buffer to use to convert data to a string
    int charCount;

    public ClobValue(DrdaContext context) {
        super(context);

        rowCount = 197;
        columnCount = 989;
        this.hasData = true;
        isInitialized = true;
        isSuspended = false;
        this.isLast = true;
        isDescribed = true;
        blockSize = 1;
        isEnabled = false;

    }


    @Override
    public void writeRequest(DrdaOutputStream os, DrdaWriteContext rs) throws DRDAProtocolException, SQLException {


        // From protocol level 8 a marker byte and an 8-byte length are written; earlier levels
        // write only a 4-byte length.
        if (connection.protocolVersion >= 0x08) {
            os.writeByte(2);
            switch ((info.dbInfo).getValueType()) {

                default:
                    // The value is converted to bytes with the default converter and written back
                    // to dbInfo, so the length sent is the converted byte count rather than the
                    // character count.
                    info.dbInfo.setValue(DataValue.convert(
                            info.dbInfo.getString(-1, connection.errorFactory),
                            connection.defaultConverter, connection.errorFactory));
                    os.writeLong((long) info.dbInfo.getBytes(-1, connection.errorFactory).length);
                    break;

                case 16:
                    // A value already stored as a lengthed stream needs no conversion; its length
                    // is written directly.
                    os.writeLong((long) (int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
                    break;

                case 14:
                case 15:
                case 17:
                case 18:
                case 20:
                    // spool the stream into temporary storage and send it as a locator
                    DrdaLengthedReader parameter = (DrdaLengthedReader)
                            info.dbInfo.getStream(-1, ((DrdaCodecSettings) connection.connection).codepage, connection.errorFactory);

                    // This reader only provides the length; a second getStream call supplies the
                    // stream that is converted into the buffer.
                    long length = parameter.getLength();

                    ByteBuffer locator;
                    locator = new ByteBuffer();

                    connection.defaultConverter.convert(
                            info.dbInfo.getStream(-1, ((DrdaCodecSettings) connection.connection).codepage, connection.errorFactory),
                            (int) length,
                            locator.getOutputStream());
                    locator.length();

                    // The buffered bytes replace the parameter as a type-16 lengthed stream, and
                    // the length then written is the buffer's byte count.
                    info.dbInfo.setValue(16,
                            new DrdaLengthedStream(locator.array(),
                                    locator.length(),
                                    ((DrdaCodecSettings) connection.connection).codepage,
                                    rs));

                    os.writeLong((long) (int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength());
                    break;
            }
        } else {
            info.dbInfo.setValue(DataValue.convert(
                    info.dbInfo.getString(-1, connection.errorFactory),
                    connection.defaultConverter, connection.errorFactory));
            os.writeInt(info.dbInfo.getBytes(-1, connection.errorFactory).length);
        }

        return;

    }

    @Override
    public void readResponse(DrdaInputReader is, DrdaReadContext st) throws DRDAProtocolException, SQLException {

        isSuspended = (is.inputStream.readByte() != 0);
        if (!isSuspended) {
            // Under alignment only a 4-byte length is read. hasParameters becomes true for a
            // positive length and false for zero or less.
            if (connection.isAlignmentRequired()) {
                // only the length is read
                length = is.inputStream.readBigEndianInt();

                if (length > 0) {
                    info.hasParameters = true;
                    info.describeOnly = false;

                }
                else {
                    info.hasParameters = false;
                    info.describeOnly = false;

                }

                return;
            }

            // Only the long-length info code carries a kind byte and an 8-byte length; other codes
            // read a 4-byte length and keep the earlier kind.
            if ((short) info.length == -0x7FF7) {
                kind = is.inputStream.readByte();
                length = (int) is.inputStream.readBigEndianLong();
            }
            else {
                length = is.inputStream.readBigEndianInt();
            }

            if (kind == 1) {
                // value is sent inline
                int IBMRLENGTH = (int) length;
                // The data buffer is reused from the cache and grows only when the value is longer
                // than its current capacity.
                data = connection.byteArrayCache.ensureCapacity(data, IBMRLENGTH);
                is.inputStream.readBytes(data, 0, IBMRLENGTH);

                info.hasParameters = false;
                info.describeOnly = true;
                return;

            }

            if (kind == 3) {
                // value is sent as an 8-byte locator
                if (scratch == null)
                    scratch = connection.byteArrayCache.allocate(8);

                // The same scratch array is reused for every locator read until releaseCache
                // clears it.
                is.inputStream.readBytes(scratch, 0, 8);

                info.hasParameters = true;
                info.describeOnly = false;
                info.closed = false; // value not actually extracted
                return;

            }

            // For any other kind no bytes follow the length.
            info.hasParameters = true;
            info.describeOnly = false;
            return;

        } else
            return;

    }

    @Override
    public void setLengths(int type, int dim, int fieldid, long IBMRLENG) {
        // With the long-length code and no dimension, display size and precision become
        // Integer.MAX_VALUE.
        if (dim == 0 && type == 32777) {
            info.displaySize = Integer.MAX_VALUE;

            info.precision = Integer.MAX_VALUE;
        } else if (IBMRLENG > Integer.MAX_VALUE) {
            info.displaySize = Integer.MAX_VALUE;
            info.precision = Integer.MAX_VALUE;
        } else {
            info.displaySize = (int) IBMRLENG;
            info.precision = info.displaySize;
        }

        length = IBMRLENG;
        info.length = type;
        info.scale = 0;
        info.flags = 0;

        // A zero type is replaced with the long-length info code.
        if (info.length == 0) {
            info.length = 32777;
        }

    }

    @Override
    public void readHeader(DrdaInputReader is, DrdaReadContext st) throws DRDAProtocolException, SQLException {

        // The unsigned two-byte header value becomes info.length, which readResponse checks for
        // the long-length code.
        info.length = is.inputStream.readUnsignedShort();

        // Only a zero display size is filled in here, so a size already set by setLengths is kept.
        if (info.displaySize == 0) {
            // The short cast makes 32777 equal -32759, which is -0x7FF7, so this matches the code
            // stored by setLengths.
            if ((short) info.length == -0x7FF7)
            {
                info.displaySize = Integer.MAX_VALUE;

                info.precision = Integer.MAX_VALUE;
            } else {
                info.displaySize = info.length;
                info.precision = info.length;
            }

        }
        info.scale = 0;
        info.flags = 0;

        return;

    }

    @Override
    public long getMaxLength() {
        return length;
    }

    // Locator use

    @Override
    public ByteBuffer getDataHandle() {
        return locator;
    }

    @Override
    public void setDataHandle(ByteBuffer locator) {
        this.locator = locator;
    }

    @Override
    public DrdaClobHandle getStreamHandle() {
        return stream;
    }

    @Override
    public void setStreamHandle(DrdaClobHandle x) {
        stream = x;
    }


    @Override
    public DataValue fetchRow(int resultType, DrdaColumn column) throws DRDAProtocolException, SQLException {
        DataValue v = null;

        // The connection result setting, not the CLOB type, decides whether a Blob is produced.
        if (connection.connection.jdbcType == Types.BLOB) {
            v = connection.valueFactory.newBlobValue();

            // A null indicator gives a null Blob value without looking at kind.
            if (isSuspended)
                v.setNull();
            else
                switch (kind) {
                    case 1:
                        // Inline data becomes a byte value holding a copied range, replacing the
                        // Blob value made above.
                        v = connection.valueFactory.newBytesValue();
                        v.setValue(copyRange(data, 0, (int) length));
                        break;

                    case 3:
                        v.setValue(new DB2Blob(connection.connection, info, column));
                        break;

                    default:
                        // For other kinds the Blob wraps the stored length and the locator handle.
                        v.setValue(new DB2Blob(length, connection.connection, locator));
                        break;
                }

        }
        // end if (result is requested as a Java Blob)
        else {
            v = connection.valueFactory.newClobValue();

            if (isSuspended)
                v.setNull();
            else
                switch (kind) {
                    case 1:
                        // Result type 20 builds a Clob over a char buffer; other result types
                        // decode the bytes into a string.
                        if (resultType == 20) {
                            int ccsidbytespertchar = info.requestBuffer.bytesPerChar();
                            // The buffer size is the byte length times bytesPerChar: 50 bytes at 3
                            // gives 150 chars.
                            int size = (int) length * ccsidbytespertchar;
                            // The buffer is reused only while isStreaming is set and it is large
                            // enough; clearing isStreaming after the Clob takes it forces a new
                            // buffer next time.
                            if (charBuffer == null || !isStreaming || charBuffer.length < size)
                                charBuffer = new char[size];

                            charCount = info.requestBuffer.decodeChars(data, 0, (int) length, charBuffer, 0);

                            v.setValue(new DB2Clob(connection.connection, charBuffer, charCount, info));
                            isStreaming = false;
                        }
                        else {
                            v = connection.valueFactory.newStringValue();
                            v.setValue(info.requestBuffer.decode(data, 0, (int) length));
                        }

                        break;

                    case 3:
                        // A locator-backed Clob is built from the column info and column instead
                        // of from stored bytes.
                        v.setValue(new DB2Clob(connection.connection, info, column));
                        break;

                    default:
                        // Stream-backed Clobs use the handle given earlier through
                        // setStreamHandle.
                        v.setValue(new DB2Clob(connection.connection, getStreamHandle()));
                        break;

                }

        }

        return v;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        // The null indicator is checked only for inline data; a null of any other kind falls
        // through to setNull(20).
        if (kind == 1) {
            // Unlike BlobValue, inline data here follows info.outputOnly (binary) instead of the connection
            // LOB setting.
            if (info.outputOnly) {
                if (isSuspended)
                    info.dbInfo.setNull(2);
                else
                    info.dbInfo.setValue(copyRange(data, 0, (int) length));
            } else {
                if (isSuspended)
                    info.dbInfo.setNull(10);
                else
                    info.dbInfo.setValue(info.requestBuffer.decode(data, 0, (int) length));
            }
        } else info.dbInfo.setNull(20);

    }

    @Override
    public int getTypeId() {
        return kind;
    }


    /**
     * Returns the 8-byte locator buffer filled by readResponse for kind 3.
     */
    @Override
    public byte[] getBytesValue() {
        return scratch;
    }


    @Override
    public void setBytesValue(byte[] scratch) {
        this.scratch = scratch;
    }


    @Override
    public void initCache(IUtilCacheableArgs args) {

        super.initCache(args);

        data = UtilByteArrayCache.EMPTY;


    }


    @Override
    public void closeSources(IUtilCacheableArgs args) {
        // The locator is released before the stream. Each reference is cleared only when its
        // release throws.
        if (locator != null)
            try {
                locator.release(true);
            } catch (DRDAProtocolException e) {
                locator = null;
            }
        if (stream != null)
            try {
                stream.release(true);
            } catch (DRDAProtocolException e) {
                stream = null;
            }

        return;

    }


    @Override
    public void releaseCache(IUtilCacheableArgs args) {


        // Both buffers return to the cache. Nulling scratch makes the next locator read allocate a
        // fresh 8-byte array.
        connection.byteArrayCache.release(data);
        connection.byteArrayCache.release(scratch);
        scratch = null;

    }

}
