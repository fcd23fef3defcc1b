/*
 * Encodes and decodes fixed-width DB2 GRAPHIC values for DRDA. The descriptor length counts
 * characters and each character takes two bytes on the wire, so every read and write works on
 * cd.length << 1 bytes. Every write of a Java number, date or boolean becomes a string and goes
 * through writeString. writeString encodes the string with the configured encoder and fills the
 * rest of the width from blankBytes, which padBuffer builds on first use. writeWithIndicator
 * either keeps the value as GRAPHIC and writes its three-byte type and length header, or hands the
 * value to another type from the connection's type factory.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.Db2DataImpl;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaResponse;
import com.dalretec.jdbc.db2.drda.DrdaTypeSupport;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.DateTimeValue;
import com.dalretec.jdbc.db2base.Db2DoubleFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * DB2 GRAPHIC. The length is in CHARACTERS not BYTES.
 *
 */
public class FixedGraphic extends DrdaDataType {

    private static String revision = "$Revision: #2 $";

    /**
     * Scratch buffer for writeDouble's formatter; it is replaced by a 32-char array when shorter,
     * and the array is then reused on later calls.
     */
    private char[] blankChars = DrdaTypeSupport.DEFAULT_CHARS;

    public FixedGraphic(DrdaConfig config) {
        // The last argument is 1 when config.nullable is set, otherwise -15.
        super(config, (short) 54, 468, "GRAPHIC", config.nullable ? 1 : -15);
        fixedWidth = true;
        stringBased = true;
        variableLength = false;
        // The limit is in characters: 16382 when long graphic is configured, otherwise 127, and
        // the default length starts at that limit.
        if (this.config.isLongGraphic()) maxLength = 16382;
        else maxLength = 127;
        length = maxLength;
        sbcsCcsid = this.config.sbcsCcsid;
        mixedCcsid = this.config.mixedCcsid;
        dbcsCcsid = this.config.dbcsCcsid;
        encoder = this.config.encoder;
    }

    @Override
    protected void padBuffer() {
        // Builds one blank run long enough for any pad, since a pad is at most twice maxLength
        // bytes.
        try {
            CharEncoder e = encoder;
            char[] chars = new char[maxLength];
            Arrays.fill(chars, ' ');
            // Encodes maxLength spaces with the column encoder, so the padding matches the
            // encoding used for the data itself.
            blankBytes = e.encode(chars, 0, maxLength);
        } catch (Exception e) {
            // hope this never happens!
            blankBytes = new byte[maxLength << 1];
            // Fallback when encoding fails: maxLength*2 bytes in pairs of 0x00 then 0x20, so any
            // pad of even length ends on a whole two-byte blank.
            for (int i = 0; i < blankBytes.length; i++) {
                if ((i & 1) == 0) blankBytes[i] = 0;
                else blankBytes[i] = (byte) ' ';
            }
        }
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor cd) {
        // Each value object gets the driver's converter and the column's character length.
        return new Db2DataImpl(((BaseDriverContext) config.driverContext).converter, cd.length);
    }

    /**
     * Read a string value.
     */
    @Override
    public final String readString(DrdaReader reader, DrdaColumnDescriptor cd)
            throws Db2Exception, SQLException {

        // Reads the whole fixed width, twice the character length, and decodes it with the
        // column's CCSID; GRAPHIC(10) consumes 20 bytes.
        return reader.readString(cd.length << 1, cd.ccsid);
    }

    /**
     * Write a string value.
     */
    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, String value)
            throws Db2Exception, SQLException {

        // The check counts Java chars against the character length, before any encoding is done.
        if (value.length() > cd.length) throw lengthError();
        int count = writer.writeString(value, encoder);
        // The writer's return value is taken as the number of bytes written. For GRAPHIC(10),
        // "abc" encoded to 6 bytes leaves a pad of 20 - 6 = 14 bytes.
        int pad = (cd.length << 1) - count;
        if (pad > 0) {
            // blankBytes is built lazily, on the first write that needs padding.
            if (blankBytes == null) padBuffer();
            writer.writeBytes(blankBytes, 0, pad);
        }
    }

    /**
     * Read unicode data.
     */
    @Override
    public final int readChars(DrdaReader rdr, DrdaColumnDescriptor cd, char[] dest, int destOffset, int destLen)
            throws Db2Exception, SQLException {

        // destLen is not passed on; the full byte width is read into dest at destOffset, decoded
        // with the column's CCSID.
        return rdr.readChars(dest, destOffset, cd.length << 1, cd.ccsid);
    }

    /**
     * Write unicode data
     */
    @Override
    public final void writeChars(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, char[] value, int valueOffset, int valueLen)
            throws Db2Exception, SQLException {

        // Same length rule and padding as writeString, applied to a slice of a char array.
        if (valueLen > cd.length) {
            throw lengthError();
        }

        int count = writer.writeChars(value, valueOffset, valueLen, encoder);
        int pad = (cd.length << 1) - count;
        if (pad > 0) {
            if (blankBytes == null) padBuffer();
            writer.writeBytes(blankBytes, 0, pad);
        }
    }

    /**
     * Read bytes.
     */
    @Override
    public final int readBytes(DrdaReader reader, DrdaColumnDescriptor cd, byte[] dest, int destOffset, int destLen)
            throws Db2Exception, SQLException {

        // Reads the column's full byte width, as the other methods do.
        return reader.readBytes(dest, destOffset, cd.length << 1);
    }

    /**
     * Write binary data.
     */
    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, byte[] value, int valueOffset, int valueLen)
            throws Db2Exception, SQLException {

        // Raw bytes are written without encoding, so the limit here is the byte width; GRAPHIC(4)
        // takes up to 8 bytes, and a 5-byte value gets 3 pad bytes.
        if (valueLen > (cd.length << 1)) throw lengthError();
        writer.writeBytes(value, valueOffset, valueLen);
        int pad = (cd.length << 1) - valueLen;
        if (pad > 0) {
            if (blankBytes == null) padBuffer();
            writer.writeBytes(blankBytes, 0, pad);
        }
    }

    @Override
    public final void writeBinary(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, byte[] value, int valueOffset, int valueLen)
            throws Db2Exception, SQLException {

        // Works the same way as writeBytes: raw bytes, a byte-width limit and blank padding.
        if (valueLen > (cd.length << 1)) throw lengthError();
        writer.writeBytes(value, valueOffset, valueLen);
        int pad = (cd.length << 1) - valueLen;
        if (pad > 0) {
            if (blankBytes == null) padBuffer();
            writer.writeBytes(blankBytes, 0, pad);
        }
    }

    /**
     * Write raw data from an InputStream.
     */
    @Override
    public final void writeStream(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, InputStream in)
            throws SQLException, Db2Exception {

        try {
            // read in the raw data
            writer.ensureCapacity((cd.length << 1) + 1);
            // The mark is set before any byte is consumed, and only when the stream supports it.
            if (in.markSupported()) in.mark(Integer.MAX_VALUE);
            // Reads straight into the writer's buffer at its current position, up to width + 1
            // bytes, instead of going through a writer method.
            int count = readUpTo(in, writer.buffer, writer.position, (cd.length << 1) + 1);
            // A count past the width means the stream holds more than the column can take.
            if (count > (cd.length << 1)) throw lengthError();

            // update state
            writer.position += count;
            // The position and written counters are moved by hand because the bytes were placed in
            // the buffer directly; without this step the padding below would overwrite them.
            writer.written += count;

            // Pads the missing bytes up to the fixed byte width; e.g. width 20 with 12 bytes read
            // pads 8.
            int pad = (cd.length << 1) - count;
            if (pad > 0) {
                if (blankBytes == null) padBuffer();
                writer.writeBytes(blankBytes, 0, pad);
            }
        } catch (IOException ioe) {
            // I/O failures while reading the stream are turned into the driver's own error type.
            throw ((BaseDriverContext) config.driverContext).errors.createError(ioe);
        }
    }

    /**
     * Write a truncated date string.
     */
    @Override
    public final void writeTruncated(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, DateTimeValue value)
            throws SQLException, Db2Exception {
        // Keeps only the first 10 characters of the value's string form.
        writeString(request, writer, cd, value.toString().substring(0, 10));
    }

    /**
     * Write a date. The JDBC format is presented.
     */
    @Override
    public final void writeTextValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, DateTimeValue value)
            throws SQLException, Db2Exception {
        writeString(request, writer, cd, value.toJdbcString());
    }

    /**
     * Write a date using its string form.
     */
    @Override
    public final void writeText(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, DateTimeValue value)
            throws SQLException, Db2Exception {
        writeString(request, writer, cd, value.toString());
    }

    /**
     * Write a boolean value.
     */
    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, boolean value)
            throws SQLException, Db2Exception {

        // "false" needs 5 characters, so any column shorter than 5 gets the one-letter forms "t"
        // or "f".
        if (cd.length < 5) // too short for "true"/"false"
        {
            writeString(request, writer, cd, value ? "t" : "f");
        } else {
            writeString(request, writer, cd, Boolean.toString(value));
        }
    }

    /**
     * Write a byte value.
     */
    @Override
    public final void writeByte(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, byte value)
            throws SQLException, Db2Exception {
        writeString(request, writer, cd, Byte.toString(value));
    }

    /**
     * Write a short value.
     */
    @Override
    public final void writeShort(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, short value)
            throws SQLException, Db2Exception {
        writeString(request, writer, cd, Short.toString(value));
    }

    /**
     * Write an int value.
     */
    @Override
    public final void writeInt(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, int value)
            throws SQLException, Db2Exception {
        writeString(request, writer, cd, Integer.toString(value));
    }

    /**
     * Write a long value.
     */
    @Override
    public final void writeLong(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, long value)
            throws SQLException, Db2Exception {
        writeString(request, writer, cd, Long.toString(value));
    }

    /**
     * Write a float value.
     */
    @Override
    public final void writeFloat(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, float value)
            throws SQLException, Db2Exception {
        writeString(request, writer, cd, Float.toString(value));
    }

    /**
     * Write a double value.
     */
    @Override
    public final void writeDouble(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, double value)
            throws SQLException, Db2Exception {
        // The converter setting chooses between Java's own double text and the DB2 formatter.
        if (((BaseDriverContext) config.driverContext).converter.usesJavaDoubleFormat()) {
            writeString(request, writer, cd, Double.toString(value));
        } else {
            // Gives the formatter a scratch buffer of at least 32 chars, kept in blankChars for
            // reuse.
            if (blankChars.length < 32) blankChars = new char[32];
            String s = Db2DoubleFormatter.format(value, blankChars);
            writeString(request, writer, cd, s);
        }
    }

    /**
     * Write a Decimal.
     */
    @Override
    public final void writeDecimal(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor cd, BigDecimal value)
            throws SQLException, Db2Exception {
        writeString(request, writer, cd, value.toString());
    }

    /**
     * Switch to a LOB type if the value is null, LOBs are forced, or the value won't fit into
     * twice the column length.
     */
    @Override
    public final boolean writeWithIndicator(DrdaRequest request, DrdaColumnDescriptor cd, DB2DataValue impl, byte[] buffer, int offset, boolean withIndicator)
            throws Db2Exception, SQLException {

        // Returns true when cd.dataType has been switched and the new type has written the header;
        // returns false when this method wrote the GRAPHIC header itself.
        boolean useLob = false;
        if (withIndicator) {
            // With config.forceInline set, every value takes the type 57 path below.
            if (config.forceInline) {
                useLob = true;
            } else {
                // A null value, or a null value object, also takes the type 57 path.
                if (impl == null || impl.isNull()) useLob = true;
                else {
                    // the encoded length is needed up front
                    int len = impl.getLength();
                    // A length of -1 means a stream whose length was not known.
                    if (len == -1) {
                        // a stream which did not report its length: outside a response, and when
                        // enabled in the config, it is sent as a locator
                        if (config.useLocatorForGraphic && impl.hasStream() && !(request instanceof DrdaResponse)) {
                            // Locator path: the descriptor is switched to type 205 and set up with
                            // that type's default length, and the new type writes the header.
                            cd.dataType = ((ConnectionContext) request).typeFactory.getType(205);
                            cd.dataType.setDescriptor(cd, cd.dataType.length, 0, 0, len);
                            cd.dataType.writeWithIndicator(request, cd, impl, buffer, offset, withIndicator);
                            return true;
                        } else len = impl.convertStream(encoder);
                    }

                    // need to use LOBs if it doesn't fit into 2 * length
                    if (len < 1 || len > (cd.length << 1)) useLob = true;
                }
            }
        }

        if (useLob) {
            // The switch replaces cd.dataType, so later writes for this descriptor use type 57.
            cd.dataType = ((ConnectionContext) request).typeFactory.getType(57);
            cd.dataType.writeWithIndicator(request, cd, impl, buffer, offset, withIndicator);
            return true;
        }

        // The type byte is typeCode, plus one when the column is nullable and forceNotNull is not
        // set.
        buffer[offset] = (byte) (((DrdaDataTypes) cd.dataType).typeCode + ((forceNotNull || !cd.nullable) ? 0 : 1));
        // This header holds the character length, not the byte width; a length of 300 gives bytes
        // 0x01 and 0x2C.
        buffer[offset + 1] = (byte) (cd.length >> 8);
        // Two length bytes, high byte first, holding the character length.
        buffer[offset + 2] = (byte) cd.length;
        return false;
    }
}
