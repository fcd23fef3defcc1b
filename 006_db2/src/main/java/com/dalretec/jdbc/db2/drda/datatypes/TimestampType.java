package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableDataBaseF;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.DateTimeValue;
import com.dalretec.jdbc.db2base.TypeLookup;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

/**
 * Maps the TIMESTAMP type to text of the form yyyy-mm-dd-hh.mm.ss.ffffff and pads or truncates
 * values to the column length before they are sent.
 */
public class TimestampType extends DrdaDataType {
    private static String
        revision = "$Revision: #2 $";

        /**
         * Scratch buffer of maxBytes, allocated on first use and shared by writeBytes, readDate
         * and the three writeValue methods; each call overwrites it.
         */
        private byte[] buffer3; // medium buffer

    public TimestampType(DrdaConfig config) {
        super(config, (short) 36, 392, "TIMESTAMP", Types.TIMESTAMP);
        nullable = false;
        // Servers at version 10 or later that are not AS400 allow up to 12 fraction digits: 19 +
        // '.' + 12 = 32 bytes. Otherwise the limit is 6 digits: 19 + 1 + 6 = 26.
        if ((owner.majorVersion >= 10) && !owner.isAs400()) { // If the Database version >= 10
            maxBytes = 32;
            maxChars = 29;
        }
        else {
            maxBytes = 26; // The maximum length for a timestamp is 26
            maxChars = 26;
        }
        lengthLimit = owner.defaultLength;
        scaleLimit = owner.defaultScale;
        precisionLimit = owner.defaultPrecision;
        ccsidValue = owner.defaultCcsid;
    }

    /**
    *
    * Set the default length, precision and scale depending upon the value of the length parameter.
    *
    * @param col Column Descriptor
    * @param length DRDA Protocol specified length of the data type
    * @param precision DRDA Protocol specified precision for the data type
    * @param scale DRDA Protocol specified scale for the data type
    * @param lobsize DRDA Protocol specified length of a LOB
    *
    */

    @Override
    public final void setDefaults(DrdaColumnDescriptor col, int length, int precision, int scale, long lobsize) {

        // Precision is set from length, not from the precision argument.
        col.length = length;
        col.precision = length;
        col.flags = 0;
        col.maxLength = length;
        // Length 19 is a timestamp with no fraction. Otherwise the scale is the number of fraction
        // digits after the 20 leading characters, e.g. 26 gives 6 and 32 gives 12.
        if (length == 19) {
            col.scale = 0;
        }
        else {
            col.scale = length - 20;
        }
    }

    /**
    *
    * Allocate the correct type of DB2DataValue data depending upon this Column Descriptor.
    *
    * @param col Column Descriptor
    *
    */

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor col) {

        // Every column gets the same value holder; the descriptor is not consulted.
        return new NullableDataBaseF(((BaseDriverContext)owner.driverContext).connection);
    }

    /**
    *
    * Read a Drda formatted timestamp into the buffer.
    *
    * @param request Drda Reader to read data from
    * @param col Column Descriptor
    * @param buffer Preallocated buffer to be used
    * @param offset OFfset into the buffer to where to store data
    * @param length Length of the data in the buffer
    *
    */

    @Override
    public final int readBytes(DrdaReader request, DrdaColumnDescriptor col, byte[] buffer, int offset, int length)
        throws Db2Exception, SQLException
    {
        return request.readBytes(buffer, offset, length);
    }

    @Override
    public final void writeBytes(DrdaRequest reqst, DrdaWriter request, DrdaColumnDescriptor col, byte[] buffer, int offset, int length)
        throws Db2Exception, SQLException
    {
        // Input that fails the layout check is not sent; the default timestamp bytes go out in its
        // place, for the column length.
        if (!isValidTimestamp(buffer, offset, length)) {
            request.writeBytes(defaultTimestamp, 0, col.length);
        }
        else {
            // For example, column length 26 with input length 19 gives 7: one '.' and six '0'.
            int lengthDifference = col.length - length;
            if (lengthDifference > 0) { // padding zeros on right is required
                if (buffer3 == null)
                    buffer3 = new byte[maxBytes];
                // When called from writeValue, buffer is already buffer3, and copying it onto
                // itself at index 0 leaves the data unchanged.
                System.arraycopy(buffer, offset, buffer3, 0, length);

                // Index 19 is the first position after the seconds, so the '.' takes one of the
                // padding positions.
                if (length == 19) { // no fraction so need to add in the decimal point
                    buffer3[19] = '.';
                    --lengthDifference;
                    ++length;
                }
                // The padded data now starts at buffer3[0], not at the caller's offset.
                offset = 0;
                for (int index=0; index < lengthDifference; index++){
                    buffer3[length+index] = '0';
                }
                length = col.length;
                buffer = buffer3; // buffer has been modified;
            }
            else if (lengthDifference < 0) { // truncation is required
                // Longer input is sent as its first col.length bytes, dropping trailing fraction
                // digits.
                length = col.length;
            }
            request.writeBytes(buffer, offset, length);
        }
    }

    @Override
    public final String readString(DrdaReader request, DrdaColumnDescriptor col)
        throws Db2Exception, SQLException
    {
        return request.readString(col.length, col.extraInfo);
    }

    @Override
    public final void writeString(DrdaRequest reqst, DrdaWriter request, DrdaColumnDescriptor col, String str)
        throws Db2Exception, SQLException
    {
        int len = str.length();
        if (len < 19 || !isValidTimestamp(str.toCharArray(), 0, len)) {
            // As in writeBytes, input that fails the check is replaced by the default bytes, here
            // for the full column length.
            request.writeBytes(defaultTimestamp, 0, col.length);
        }
        else {
            // The pad literal holds 13 characters, so this difference can be at most 13 when len
            // is 19 and at most 12 otherwise.
            int lengthDifference = col.length - len;
            if (lengthDifference > 0) { // padding zeros on right is required
                if (len == 19) { // no fraction so need to add in the decimal point
                    // For example, column 26 with len 19 appends ".000000".
                    str += (".000000000000".substring(0, lengthDifference));
                }
                else {
                    // The input already has its '.', so only zeros are taken. For example, column
                    // 26 with len 23 appends "000".
                    str += (".000000000000".substring(1,lengthDifference+1));
                }
            }
            else if (lengthDifference < 0) { // truncation is required
                str = str.substring(0, col.length);
            }
            // Encoded with the owner's default CCSID, set in the constructor.
            request.writeString(str, ccsidValue);
        }
    }

    @Override
    public final DateTimeValue readDate(DrdaReader request, DrdaColumnDescriptor col)
        throws Db2Exception, SQLException
    {
        if (buffer3 == null)
            buffer3 = new byte[maxBytes];
        // Reads exactly col.length bytes. The result is parsed with no Calendar.
        int len = request.readBytes(buffer3, 0, col.length);
        return NullableDataBaseF.parseTemporal((Calendar)null, buffer3, 0, len ) ;
    }

    /*
    *
    * Write the Date to Drda.
    *
    *
    */
    @Override
    public final void writeValue(DrdaRequest reqst, DrdaWriter request, DrdaColumnDescriptor col, DateTimeValue dateval)
        throws SQLException, Db2Exception
    {
        if (buffer3 == null)
            buffer3 = new byte[maxBytes];
        // The value is encoded into buffer3 and then passed through writeBytes, so it gets the
        // same check and padding as raw bytes.
        int len = NullableDataBaseF.encodeTemporal(dateval, buffer3, 0, maxBytes);
        writeBytes(reqst, request, col, buffer3, 0, len);
    }

    @Override
    public final void writeValueFromStream(DrdaRequest reqst, DrdaWriter request, DrdaColumnDescriptor col, DateTimeValue dateval)
        throws SQLException, Db2Exception
    {
        if (buffer3 == null)
            buffer3 = new byte[maxBytes];
        int len = NullableDataBaseF.encodeTemporal(dateval, buffer3, 0, maxBytes);
        writeBytes(reqst, request, col, buffer3, 0, len);
    }

    @Override
    public final void writeValueAsBinary(DrdaRequest reqst, DrdaWriter request, DrdaColumnDescriptor col, DateTimeValue dateval)
        throws SQLException, Db2Exception
    {
        if (buffer3 == null)
            buffer3 = new byte[maxBytes];
        int len = NullableDataBaseF.encodeTemporal(dateval, buffer3, 0, maxBytes);
        writeBytes(reqst, request, col, buffer3, 0, len);
    }

    static byte[] defaultTimestamp = {
        'x', '0', '0', '0', '-', '0', '0', '-', '0', '0', '-', '0', '0', ':', '0', '0', ':', '0', '0','.','0','0','0','0','0','0','0','0','0','0','0','0'
    };

    /**
     * Checks each position relative to offset: 4 and 7 must be '-', 10 '-' or ' ', 13 and 16 ':' or
     * '.', 19 '.', and all others digits. Input that is shorter but matches passes, and empty
     * input returns true.
     */
    private final boolean isValidTimestamp(byte buffer[], int offset, int length) {
        for (int index = offset; index < (offset+length); index++) {
            switch (index - offset) {
                case 4: //yyyy-
                case 7: //yyyy-mm-
                    if (buffer[index] != '-')
                        return false;
                    break;
                case 10: //yyyy-mm-dd
                    if (buffer[index] == '-' || buffer[index] == ' ')
                        continue;
                    else
                        return false;
                case 13: //yyyy-mm-dd hh:
                case 16: //yyyy-mm-dd hh:mm:
                    if (buffer[index] != ':' && buffer[index] != '.')
                        return false;
                    break;
                case 19: //yyyy-mm-dd hh:mm:ss.
                    if (buffer[index] != '.')
                        return false;
                    break;
                default: // everything else should be a digit
                    if (buffer[index] < '0' || buffer[index] > '9')
                        return false;
                    break;
                }
        }
        return true;
    }

    // isValidTimestamp(char[] ...) Used for strings
    private final boolean isValidTimestamp(char buffer[], int offset, int length) {
        for (int index = offset; index < (offset+length); index++) {
            switch (index) {
                case 4: //yyyy-
                case 7: //yyyy-mm-
                    if (buffer[index] != '-')
                        return false;
                    break;
                case 10: //yyyy-mm-dd
                    if (buffer[index] == '-' || buffer[index] == ' ')
                        continue;
                    else
                        return false;
                case 13: //yyyy-mm-dd hh:
                case 16: //yyyy-mm-dd hh:mm:
                    if (buffer[index] != ':' && buffer[index] != '.')
                        return false;
                    break;
                case 19: //yyyy-mm-dd hh:mm:ss.
                    if (buffer[index] != '.')
                        return false;
                    break;
                default: // everything else should be a digit
                    if (buffer[index] < '0' || buffer[index] > '9')
                        return false;
                    break;
                }
        }
        return true;
    }

    /*
    /* A timestamp with an unknown scale or a scale above 9 is reported as VARCHAR.
    */
    @Override
    public int getPrecision(TypeLookup typelookup) {
        // Returns a JDBC type code, not a precision. Any scale below -1 also gets the TIMESTAMP
        // code.
        int scale = typelookup.getScale();
        if (scale != -1 && scale <= 9) {
            return typeCode;
        }
        return java.sql.Types.VARCHAR;
    }


    @Override
    public String getTypeDescription(TypeLookup typelookup) {
        // Uses the same scale test as getPrecision, so the type name and the type code agree.
        int scale = typelookup.getScale();
        if (scale != -1 && scale <= 9) {
            return typeDescription;
        }
        return DrdaConstants.sqlTypeName(java.sql.Types.VARCHAR);
    }

    @Override
    public int adjustScale(TypeLookup typelookup, int scale) {
        // A scale above 9 becomes -1, which getPrecision and getTypeDescription then report as
        // VARCHAR.
        if (scale > 9)
            return -1;
        return scale;
    }
}
