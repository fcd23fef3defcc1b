/*
 * Handles the DRDA XML type, whose values travel either inline or as 8-byte locators. The
 * constructor picks the size code by server release, and jdbcType decides whether createValue
 * yields a BLOB value or a CLOB locator. readValue reads a sub-type and length, then either places
 * inline bytes into the destination's character buffer or byte source, or binds a locator to the
 * query. It then hands the column to the request unless the value was empty or inline. The write
 * paths emit the length field first, then attach the value to the column descriptor and call
 * request.writeColumn.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Buffer;
import com.dalretec.db2util.Db2ByteBuffer;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.db2util.CharEncoder;
import com.dalretec.jdbc.db2.data.Db2BlobValue;
import com.dalretec.jdbc.db2.data.Db2BytesValue;
import com.dalretec.jdbc.db2.data.Db2ClobLocator;
import com.dalretec.jdbc.db2.data.Db2StringValue;
import com.dalretec.jdbc.db2.data.Db2XmlInstance;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.WritableValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaQuery;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.sql.SQLException;

/**
 * Describes the DRDA XML data type.
 *
 */
public class XmlType extends DrdaDataTypes {
    static private String revision = "$Revision: #5 $";

    public XmlType( DrdaConfig config ) {
        // The fifth argument comes from the driver context's xmlCcsid setting. notLob and
        // createValue both compare the resulting jdbcType with BLOB.
        super(config, (short)0xc6, 988, "XML", config.driverContext.xmlCcsid);
        // basic characteristics
        streamable = true;
        hasStreamFlag = true;
        // only treated as a LOB when mapped to BLOB
        notLob = jdbcType != java.sql.Types.BLOB;

        paramCount = 1;
        fixedWidth = false;
        // Release 8 and later use the long-length size code 0x8009; earlier releases use 0x8004.
        if (config.serverRelease >= 8) {
            typeCode = 0x8009;
        } else {
            typeCode = 0x8004;
        }
        maxBlobLength = config.maxBlobLength;
        maxClobLength = config.maxClobLength;
        maxXmlLength = config.maxXmlLength;
        locatorPolicy = config.locatorPolicy;
    }
    
    @Override
    public final void setLengthInfo(DrdaColumnDescriptor cd, int lengthType, int flags, int scale, long length) {
        // zero or oversized lengths use the long-length form.
        if (length == 0 || length > Integer.MAX_VALUE) {
            cd.sizeCode = 0x8009;
            cd.length = Integer.MAX_VALUE;
            cd.maxLength = Integer.MAX_VALUE;
        } else {
            cd.sizeCode = lengthType;
            cd.length = (int)length;
            cd.maxLength = cd.length;
        }
        // longLength keeps the raw length on both paths, so 0, or a value above Integer.MAX_VALUE,
        // survives even though length and maxLength were clamped. A length of 5000 gives length,
        // maxLength and longLength all 5000.
        cd.longLength = length;        
        cd.scale = 0;
        cd.decimalScale = 0;
    }

    @Override
    public DB2DataValue createValue( DrdaColumnDescriptor clm ) {
        // BLOB-mapped XML gets a BLOB value; every other mapping gets a CLOB locator capped at
        // maxClobLength.
        if ( jdbcType == java.sql.Types.BLOB ) {
            return new Db2BlobValue(((BaseDriverContext)config.driverContext).session, config);
        } else {
            return new Db2ClobLocator(((BaseDriverContext)config.driverContext).session, config, maxClobLength);
        }
    }

    /**
     * Reads an XML value from the reader.
     * @param request The application request.
     * @param reader The reader of the value.
     * @param clm The column destination of the value.
     * @param dest The value wrapping the destination column value.
     * @exception Db2Exception
     */
    @Override
    public final void readValue(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor clm, WritableValue dest) throws Db2Exception, SQLException {
        long blen = 0;
        /*
         * read the sub-type byte (long-length form only) and the length
         * from the reader. Note that the length read is in bytes.
         */
        byte sub = (byte)0;
        // Both sides are cut to 16 bits, so only the low half of sizeCode is compared with 0x8009.
        if ((short)clm.sizeCode == (short)0x8009) {
            sub = reader.readByte();
            blen = reader.readExtendedLength();
        } else {
            // The short form has no sub-type byte, so sub stays 0 and a non-empty value takes the
            // final else branch.
            blen = reader.readLength();
        }

        // update the value with the new length information.
        dest.setByte(sub);
        dest.setLong(blen);

        // Nothing left to do if the length was 0
        if (blen == 0) {
            // An empty value is neither bound as a locator nor handed to the request for writing.
            dest.setBooleanValue(false);
            return;
        }

        else if (sub == 1) {
            // handle the inline byte case.
            int len = (int) blen;
            int avail = reader.available();
            // Character data is converted through a buffer from the destination's encoder. It is
            // collected in the destination's existing Db2ByteBuffer, cleared for reuse, or in a
            // new one.
            if (clm.isCharData()) {
                CharEncoder enc = dest.getDescriptor();
                Db2Buffer converter = enc.newBuffer();
                Db2ByteBuffer chars = dest.getReader();
                int consumed[] = new int[1];

                if ( chars == null ) {
                    chars = new Db2ByteBuffer();
                } else {
                    chars.clear();
                }
                if (avail >= len) {
                    chars.append(0, reader.buffer(), reader.offset(), len, converter, consumed);
                    // Skips the number of bytes the converter reports as consumed, not len.
                    reader.skip(consumed[0]);
                } else {
                    // Data spanning network buffers is gathered into scratchBytes first; that
                    // array only ever grows.
                    if (scratchBytes.length < len) {
                        scratchBytes = new byte[len];
                    }
                    reader.readBytes(scratchBytes, 0, len);
                    chars.append(0, scratchBytes, 0, len, converter, consumed);
                }
                enc.release(converter);
                dest.setReader(chars);
            } else {
                Db2ByteSource loc = dest.getInputStream();
                if ( loc == null ) {
                    loc = new Db2ByteSource();
                } else {
                    loc.clear();
                }
                if (avail >= len) {
                    loc.append(0, reader.buffer(), reader.offset(), len);
                    reader.skip(len);
                } else {
                    if (scratchBytes.length < len) {
                        scratchBytes = new byte[len];
                    }
                    reader.readBytes(scratchBytes, 0, len);
                    loc.append(0, scratchBytes, 0, len);
                }
                dest.setInputStream(loc);
            }
            // record sub-type 2 for the inline data
            dest.setByte((byte)2);
            // Inline data is complete after this call, so the flag stays false and nothing is
            // handed to the request for writing.
            dest.setBooleanValue(false);
            return;
        }

        // handle the locator byte case.
        else if (sub == 3) {
            // read the 8-byte locator and bind it to the query.
            byte[] locator = null;
            if (clm.isCharData()) {
                // Reuses any locator array already on the destination. The casts expect character
                // columns to hold a Db2ClobLocator and other columns a Db2BlobValue.
                locator = ((Db2ClobLocator)dest).getLocatorBytes();
            } else {
                locator = ((Db2BlobValue)dest).getLocatorBytes();
            }
            if (locator == null) {
                locator = new byte[8];
            }

            // Example: a long-form value with sub-type 3 is followed by exactly 8 locator bytes.
            // These become the destination's bytes, and the request, as a DrdaQuery, is bound as
            // its stream.
            reader.readBytes(locator, 0, 8);
            dest.setBytes(locator);
            dest.setStream((DrdaQuery)request);
            dest.setBooleanValue(true);
            dest.setNullFlag(false);
        } else {
            // Any other sub-type, including 0 from the short form, is flagged true with no bytes
            // read here, so the column is handed to the request below.
            dest.setBooleanValue(true);
        }

        if (dest.getBooleanValue()) {
            // Nullable columns are written at once; others are deferred through writeColumnLater.
            if ( clm.nullable ) {
                request.writeColumn(clm);
            } else {
                request.writeColumnLater(clm);
            }
        }
    }

    /**
     * Writes an xml value to the writer.
     * @param request The send request for sending the value.
     * @param writer Writes the data to the DRDA server.
     * @param clm The column desriptor describing the target column.
     * @param value The value being sent.
     * @throws SQLException
     * @throws Db2Exception
     */
    @Override
    public final void writeValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor clm, WritableValue value) throws java.sql.SQLException, Db2Exception {
        long len = value.getLong();

        // With the locator policy disabled, the length is forced to -1. That is non-zero, so the
        // value is still attached and written.
        if ( !locatorPolicy.isEnabled() ) {
            len = -1;
        }

        // The long form writes indicator 2 before a long length, while the short form writes only
        // an int length. A length of 0 sends the length field alone.
        if ( clm.sizeCode == 0x8009 ) {
            // long-length form
            ((ConnectionContext)request).writer.writeIndicator(2);
            ((ConnectionContext)request).writer.writeLongLength(len);
            if ( len != 0 ) {
                clm.dataValue = value;
                request.writeColumn(clm);
            }
        } else {
            ((ConnectionContext)request).writer.writeIntLength( (int)len );
            if ( len != 0 ) {
                clm.dataValue = value;
                request.writeColumn(clm);
            }
        }
    }

    @Override
    public final void writeValueWithLength(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor clm, WritableValue value, short sub, int len) throws java.sql.SQLException, Db2Exception {
        // The column's locator policy is pushed onto the value only when the configuration asks
        // for it.
        if ( config.useLocatorPolicy ) {
            value.setLocatorPolicy(locatorPolicy);
        }
        // Values without an input stream go inline. XML instances, BLOB values and anything backed
        // by a stream take the located path.
        if ( value.getInputStream() == null && !(value instanceof Db2XmlInstance) && !(value instanceof Db2BlobValue) ) {
            writeInline(writer, value, sub, len);
        } else {
            writeLocated(writer, value, sub, len);
        }
    }

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor clm, String value) throws java.sql.SQLException, Db2Exception {
        // setStringValue stores the string and recomputes the lengths from its char count. An
        // empty string therefore switches the column to the 0x8009 form before writeValue reads
        // sizeCode.
        setStringValue(clm, value);
        writeValue(request, writer, clm, clm.dataValue);
    }

    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor clm, byte[] value, int offset, int len) throws java.sql.SQLException, Db2Exception {
        // The branch is chosen from the sizeCode already in place, before setBytesValue recomputes
        // the lengths. The length field is written before the value is attached.
        if ( clm.sizeCode == 0x8009 ) {
            // long-length form
            writer.writeIndicator(2);
            writer.writeLongLength((long) len);
            setBytesValue(clm, value, offset, len);
            request.writeColumn(clm);
        } else {
            writer.writeIntLength(len);
            setBytesValue(clm, value, offset, len);
            request.writeColumn(clm);
        }
    }
    
    protected void setStringValue(DrdaColumnDescriptor column, String value) throws java.sql.SQLException {
        Db2StringValue strval = new Db2StringValue(((BaseDriverContext)config.driverContext).session, config, locatorPolicy);
        strval.setString(value);
        column.dataValue = strval;
        setLengthInfo(column, typeCode, 0, 0, value.length());
    }

    private final void setBytesValue(DrdaColumnDescriptor column, byte[] buf, int offset, int len) throws java.sql.SQLException {
        Db2BytesValue bytes = new Db2BytesValue(((BaseDriverContext)config.driverContext).session, config);
        // A whole array is stored as is, but a slice is copied, so offset 2 and len 3 from a
        // 10-byte array yield a new 3-byte array.
        if ( offset == 0 && len == buf.length ) {
            bytes.setBytes(buf);
        } else {
            byte[] subaray = new byte[len];
            System.arraycopy(buf, offset, subaray, 0, len);
            bytes.setBytes(subaray);
        }
        column.dataValue = bytes;
        setLengthInfo(column, typeCode, 0, 0, len);
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor column, DB2DataValue value, byte[] fddata, int offset, boolean sqldafd) throws Db2Exception, SQLException {
        // The first byte is drdaType, plus one for a nullable column unless omitNullFlag is set,
        // so nullable XML with 0xc6 gives 0xc7. The next two bytes are typeCode big-endian, 0x80
        // 0x09 for 0x8009.
        fddata[offset+0] = (byte) (((DrdaDataTypes)column.dataType).drdaType + (omitNullFlag || !column.nullable ? 0 : 1));
        fddata[offset+1] = (byte) ((column.dataType.typeCode >> 8) & 0xff);
        fddata[offset+2] = (byte) (column.dataType.typeCode & 0xff);

        return false;
    }

    // scratch buffers for values that don't fit in the reader's buffer.
    private byte[] scratchBytes = DrdaConstants.DEFAULT_BYTES;
    private char[] scratchChars = DrdaConstants.DEFAULT_CHARS;
}
