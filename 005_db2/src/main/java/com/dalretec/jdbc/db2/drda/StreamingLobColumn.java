/*
 * Sends CLOB parameter values with their length counted in two-byte units, and reads returned CLOB
 * values whose form depends on a type byte. Type 1 carries inline bytes, type 3 carries eight
 * bytes kept in data, and any other type uses the DrdaClobHandle set through setStreamHandle.
 * readResponse fills type, length and the byte buffers, and fetchRow and finish then decode them,
 * so readResponse must run first for each row. setLengths and readHeader derive precision and
 * displaySize, and setLengths also seeds the length that getMaxLength returns.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2.DB2Clob;
import com.dalretec.jdbc.db2base.DrdaLengthedReader;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.sql.SQLException;

/**
 * Representation of streaming CLOB columns with arbitrary large
 * or streaming sizes.
 */
public class StreamingLobColumn extends ColumnValue {

    public StreamingLobColumn(DrdaContext connection) {

        super(connection);

        this.rowCount = 0xcd;

        this.columnCount = 0x19d;

        this.hasData = true;

        this.isInitialized = true;

        this.isSuspended = false;

        this.isClosed = true;

        this.isLast = true;

        this.isCompressed = true;

        this.isEnabled = false;

        this.isTerminal = true;

        // Only platform code 3 changes blockSize here; other platforms keep the value from the
        // base class.
        if(connection.serverPlatformCode == 3) {

            this.blockSize = 2;
        }
    }

    // implementation of abstract base

    @Override
    public void writeHeader(DrdaOutputStream outputStream,
                            DrdaWriteContext parser)
            throws DRDAProtocolException, SQLException {

        outputStream.writeByte(this.rowCount);

        // Protocol 8 and above use 32777, the same 16-bit value that readHeader and readResponse
        // compare as -32759 after the short cast.
        if(connection.protocolVersion >= 8) {

            outputStream.writeShort(32777);
        }
        else outputStream.writeShort(32772);
    }

    @Override
    public void writeRequest(DrdaOutputStream outputStream,
                              DrdaWriteContext parser)
            throws DRDAProtocolException, SQLException {
        // From protocol version 8 the value follows a marker byte 0x02 and carries an eight-byte
        // length. Every branch halves a byte count, so 10 converted bytes are sent as a length of
        // 5.
        if(connection.protocolVersion >= 8) {
            outputStream.writeByte(0x02);
            switch(info.dbInfo.sqlType) {
                // These types are read as a stream and converted through serverDbcsConverter into
                // a ByteBuffer. The result is stored as a DrdaLengthedStream under type 17, the
                // form that the case 17 branch casts to directly.
                case 14:
                case 15:
                case 16:
                case 18:
                case 20:
                    // Re-encode the value and keep it as a lengthed stream.
                    ByteBuffer buffer = new ByteBuffer();
                    info.dbInfo.setValue((Object)
                            info.dbInfo.getStream(-1,
                                    ((DrdaCodecSettings) connection.connection).codepage, connection.errorFactory)
                    );
                    // The length reported by the stream is passed to convert as the amount to
                    // convert from a freshly obtained stream.
                    long length = (((DrdaLengthedReader)
                            info.dbInfo.getStream(
                                    -1,
                                    ((DrdaCodecSettings) connection.connection).codepage,
                                    connection.errorFactory
                            )).getLength());

                    connection.serverDbcsConverter.convert(
                            info.dbInfo.getStream(
                                    -1,
                                    ((DrdaCodecSettings) connection.connection).codepage,
                                    connection.errorFactory
                            ),
                            (int) length, buffer.getOutputStream()
                    );
                    long bufferLength = buffer.length() / 2L;
                    info.dbInfo.setValue(
                            17, new DrdaLengthedStream(
                            buffer.array(), buffer.length(),
                            ((DrdaCodecSettings) connection.connection).codepage, parser
                    )
                    );
                    outputStream.writeLong((long) ((int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength() / 2));
                    break;

                case 17:
                    // The value is already a DrdaLengthedStream, so only its halved length is
                    // written.
                    outputStream.writeLong((long) ((int) ((DrdaLengthedStream) info.dbInfo.getObject()).getLength() / 2));
                    break;

                default:
                    // Other types are converted from their string form to bytes, and the halved
                    // byte count is sent.
                    info.dbInfo.setValue(
                            DataValue.convert(
                                    info.dbInfo.getString(
                                            -1,
                                            connection.errorFactory
                                    ),
                                    connection.serverDbcsConverter,
                                    connection.errorFactory
                            ));
                    outputStream.writeLong((long) (info.dbInfo.getBytes(-1, connection.errorFactory).length / 2));
                    break;
            }
        }
        else {
            // Older protocols convert with serverMixedConverter instead and send a four-byte
            // halved length.
            info.dbInfo.setValue(
                    DataValue.convert(
                            info.dbInfo.getString(
                                    -1,
                                    connection.errorFactory
                            ),
                            connection.serverMixedConverter,
                            connection.errorFactory
                    )
            );
            outputStream.writeInt(info.dbInfo.getBytes(-1, connection.errorFactory).length / 2);
        }
    }

    @Override
    public void readResponse(DrdaInputReader inputReader, DrdaReadContext context)
            throws DRDAProtocolException, SQLException {

        // The indicator byte is read only when hasData is set. A nonzero byte marks the value null
        // through isSuspended, and nothing else is read.
        if(!(isSuspended = hasData && inputReader.inputStream.readUnsignedByteAsShort() != 0)) {

            // With alignment required only a four-byte length is read, and a positive length sets
            // hasParameters. type and both buffers keep their earlier contents.
            if(connection.isAlignmentRequired()) {

                length = inputReader.inputStream.readBigEndianInt();

                if(length > 0) {
                    info.hasParameters = true;
                    info.describeOnly = false;
                } else {
                    info.hasParameters = false;
                    info.describeOnly = false;
                }
                return;
            }
            else {

                // Only a header length that reads as -32759 brings a type byte and an eight-byte
                // count. Otherwise a four-byte count is read and type keeps its previous value,
                // which is 0 before the first such read. Either count is doubled, so 6 characters
                // give 12 bytes.
                if((short) info.length == -32759) {

                    type = inputReader.inputStream.readByte();

                    // Convert characters to byte count
                    length = (int) inputReader.inputStream.readBigEndianLong() << 1;
                }
                else {

                    length = inputReader.inputStream.readBigEndianInt() << 1;
                }
            }

            if(type == 1) {

                // The cached buffer may end up larger than length, so fetchRow and finish decode
                // only its first length bytes.
                bytes = connection.byteArrayCache.ensureCapacity(bytes, (int) length);

                inputReader.inputStream.readBytes(bytes, 0, (int) length);

                info.hasParameters = false;

                info.describeOnly = true;
            }
            else if(type == 3) {

                // data is allocated once and reused until releaseCache clears it.
                if(data == null) data = connection.byteArrayCache.allocate(8);
                inputReader.inputStream.readBytes(data, 0, 8);

                info.hasParameters = true;

                info.describeOnly = false;
                info.closed = false;
            }
            else {
                // For other types no value bytes are read here; fetchRow then builds the value
                // from lobStream.
                info.hasParameters = true;
                info.describeOnly = false;

            }
        }
    }

    @Override
    public void setLengths(int codePointLength,
                           int offset,
                           int blockSize,
                           long totalLength) {

        // Unlike IntegerColumnValue, displaySize equals precision without doubling. A zero
        // total falls back to codePointLength.
        if(offset == 0 && codePointLength == 32777) {
            info.precision = Integer.MAX_VALUE;
            info.displaySize = Integer.MAX_VALUE;
        }
        else if(totalLength > Integer.MAX_VALUE) {
            info.precision = Integer.MAX_VALUE;
            info.displaySize = Integer.MAX_VALUE;
        }
        else if(totalLength == 0) {

            // For example, totalLength 0 with codePointLength 100 gives precision and displaySize
            // of 100.
            info.precision = codePointLength;

            info.displaySize = codePointLength;
        }
        else {

            info.precision = (int) totalLength;

            info.displaySize = info.precision;
        }

        // getMaxLength returns this total until readResponse replaces it with a byte count.
        length = totalLength;

        info.length = codePointLength;

        info.scale = 0;

        info.flags = 0;
    }

    @Override
    public void readHeader(DrdaInputReader inputReader, DrdaReadContext context)
            throws DRDAProtocolException, SQLException {

        info.length = (int) inputReader.inputStream.readShort();

        // Filled in only when setLengths has not set precision. A header length of 50 gives
        // precision and displaySize of 50, while -32759 clamps both to Integer.MAX_VALUE.
        if(info.precision == 0) {
            // Unknown length.

            if((short) info.length == -32759) {
                info.precision = Integer.MAX_VALUE;
                info.displaySize = Integer.MAX_VALUE;
            }
            else {

                info.precision = info.length;

                info.displaySize = info.length;
            }
        }
        info.scale = 0;
        info.flags = 0;
    }

    @Override
    public long getMaxLength() {
        return length;
    }

    @Override
    public DrdaClobHandle getStreamHandle() {
        return lobStream;
    }

    @Override
    public void setStreamHandle(DrdaClobHandle streamHandle) {
        lobStream = streamHandle;
    }

    @Override
    public DataValue fetchRow(int offset,
                                   DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        DataValue value = connection.valueFactory.newClobValue();

        if(isSuspended) {
            value.setNull();
        }
        else {
            switch(type) {
                case 1:
                    // Only offset 20 builds a DB2Clob from decoded characters; other offsets
                    // return a string value in place of the CLOB value. charLength is half the
                    // byte count, so 12 bytes need 6 chars.
                    if(offset == 20) {

                        int charLength = ((int) length) / 2;

                        // Reuse the character buffer only while streaming.
                        if(chars == null ||
                                !isStreaming ||
                                chars.length < charLength) {
                            // A new array is made unless isStreaming is set and the old array is
                            // large enough. isStreaming is cleared after each use, so reuse needs
                            // it set again before the next call.
                            chars = new char[charLength];
                        }
                        charCount = info.requestBuffer.decodeChars(bytes, 0,
                                (int) length,
                                chars, 0);

                        value.setValue(new DB2Clob(connection.connection,
                                chars,
                                charCount, info));

                        isStreaming = false;
                    }
                    else {
                        value = connection.valueFactory.newStringValue();
                        value.setValue(info.requestBuffer.decode(bytes, 0,
                                (int) length));
                    }
                    break;

                case 3:
                    // Type 3 values are built from info and the column, not from the bytes read.
                    value.setValue(new DB2Clob(connection.connection, info, column));
                    break;

                default:
                    value.setValue(new DB2Clob(connection.connection, lobStream));
                    break;
            }
        }
        return value;
    }

    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        // finish uses bytes and length for every type. Output-only parameters get a copy of the
        // raw bytes and others get the decoded string, and each case passes its own code to
        // setNull.
        if(info.outputOnly) {
            if(isSuspended) {
                info.dbInfo.setNull(2);
            }
            else {

                info.dbInfo.setValue(copyRange(bytes, 0, (int) length));
            }
        }
        else {
            if(isSuspended) {
                info.dbInfo.setNull(10);
            }
            else {

                String value = info.requestBuffer.decode(bytes, 0,

                        (int) length);

                info.dbInfo.setValue(value);
            }
        }
    }

    @Override
    public int getTypeId() {
        return type;
    }

    @Override
    public byte[] getBytesValue() {
        return data;
    }

    @Override
    public void setBytesValue(byte[] data) {
        this.data = data;
    }

    @Override
    public void initCache(IUtilCacheableArgs context) {

        super.initCache(context);
        bytes = UtilByteArrayCache.EMPTY;
    }

    @Override
    public void closeSources(IUtilCacheableArgs context) {

        // The handle is dropped only when release throws; after a successful release the reference
        // stays.
        if(lobStream != null) try {
            lobStream.release(true);
        }
        catch(DRDAProtocolException exceptionCaught) {
            lobStream = null;
        }
    }

    @Override
    public void releaseCache(IUtilCacheableArgs context) {
        connection.byteArrayCache.release(bytes);
        // data is set to null so the next type 3 read allocates a new buffer, while bytes is reset
        // by initCache instead.
        connection.byteArrayCache.release(data);
        data = null;
    }

    //- PRIVATE

    private static String footprint = "$Revision: #2 $";

    /**
     * Type byte of the last value read; fetchRow and getTypeId use it.
     */
    int type;
    /**
     * Holds a byte count after readResponse, or the total from setLengths before that.
     */
    long length;

    byte[] bytes;
    byte[] data;

    public DrdaClobHandle lobStream;

    char[] chars;
    int charCount;
}
