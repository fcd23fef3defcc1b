/*
 * Encodes a timestamp-with-time-zone column as length-prefixed bytes of up to 38. The JDBC type is
 * TIMESTAMP only when zoned timestamps are enabled and VARCHAR otherwise. Raw reads and writes
 * move bytes directly. The timestamp methods parse and format through TimestampData with a
 * Calendar and scratch buffer that this instance creates on first use and then reuses.
 * mapTypeCode, readFieldLength, mapPrecision, getPrecision and getTypeName derive fraction digits
 * from the type code. writeDescriptor encodes those digits back as 148 plus the fraction.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.TimestampData;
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
 * DRDA/DB2 TIMESTAMP datatype.
 */
public class TimestampType extends AbstractVarBinaryType {
    private static String revision = "$Revision: #1 $";
    /**
     * The calendar and buffer are created together on first use, so a non-null calendar means the
     * buffer exists. Every timestamp read and write on this instance shares both.
     */
    private Calendar calendar;
    private int indicators[] = new int[1];
    private byte buffer[];
    
    public TimestampType(DrdaConfig config) {
        super(config, (short) 182, 2448, 
                "TIMESTAMP WITH TIME ZONE", config.driverContext.zonedTimestamps ? Types.TIMESTAMP : Types.VARCHAR);
        
        fixedLength = false;
        maxLength = 38;
        descriptorLength = 35;
        
        dateFormat = config.dateFormat;
        timeFormat = config.timeFormat;
        timestampFormat = config.timestampFormat;
        charset = config.charset;
    }
    
    @Override
    public final void setDescriptor(DrdaColumnDescriptor desc, 
                                    int sqlLength, int precision, int scale, long fieldLength) {
        desc.length = sqlLength;
        desc.precision = sqlLength;
        desc.scale = 0;
        desc.displayLength = sqlLength;
        // The fraction is the SQL length minus 148, with 147 giving 0. For example, 150 gives 2,
        // which writeDescriptor turns back into 148 + 2 = 150.
        if ( sqlLength == 147 )
            desc.fraction = 0;
        else
            desc.fraction = ( sqlLength - 121 ) - 27;
    }
    
    /** Create a new DB2DataValue object of this type. */
    @Override
    public DB2DataValue createData(DrdaColumnDescriptor desc) {
        return new TimestampData(((BaseDriverContext)config.driverContext).db2DataImpl);
    }

    @Override
    public final int readValue(DrdaReader reader, DrdaColumnDescriptor desc,
                               byte[] buffer, int offset, int length) throws Db2Exception, SQLException  {
        // The wire length prefix, not the length argument, decides how many bytes are read, and it
        // is what the method returns.
        short len = reader.readLength();
        reader.readBytes(buffer, offset, len);
        return len;
    }
    
    @Override
    public final void writeValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor desc,
                                 byte[] bytes, int offset, int length) throws Db2Exception, SQLException {
        // The limit is the type maximum of 38 bytes, not the column's declared length.
        if ( length > maxLength )
            throw lengthError();
        writer.writeLength( length );
        writer.writeBytes( bytes, offset, length );
    }
    
    @Override
    public final String readString(DrdaReader reader, DrdaColumnDescriptor desc) throws Db2Exception, SQLException {
        return reader.readString(reader.readLength(), desc.encoding);
    }
    
    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor desc,
                                  String string) throws Db2Exception, SQLException {
        // Both the limit check and the length prefix use the string's character count.
        if ( string.length() > maxLength )
            throw lengthError();
        writer.writeLength( string.length() );
        writer.writeString(string, charset);
    }
    
    @Override
    public final DateTimeValue readTimestamp(DrdaReader reader, 
                                             DrdaColumnDescriptor desc) throws Db2Exception, SQLException {
        // The buffer has maxLength bytes, so a prefix above 38 would not fit in it.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            buffer = new byte[maxLength];
        }
        short len = reader.readLength();
        reader.readBytes( buffer, 0, len );
        // The one-element indicators array is passed to the parser on every read.
        return TimestampData.parseTimestamp(buffer, 0, len, calendar, indicators);
    }
    
    @Override
    public final void writeTimestampAsChars(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor desc, 
                                    DateTimeValue value) throws SQLException, Db2Exception {
        if (calendar == null) {
            calendar = Calendar.getInstance();
            buffer = new byte[maxLength];
        }
        // The formatter writes at most maxLength bytes, and its returned count becomes the length
        // prefix.
        int len = TimestampData.formatTimestamp(value, buffer, 0, maxLength, calendar);
        writer.writeLength( len );
        writer.writeBytes( buffer, 0, len );
    }
    
    /**
     * Same encoding as writeTimestampAsChars.
     */
    @Override
    public final void writeTimestamp(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor desc, 
                                    DateTimeValue value) throws SQLException, Db2Exception {
        if (calendar == null) {
            calendar = Calendar.getInstance();
            buffer = new byte[maxLength];
        }
        int len = TimestampData.formatTimestamp(value, buffer, 0, maxLength, calendar);
        writer.writeLength( len );
        writer.writeBytes( buffer, 0, len );
    }
    
    /**
     * Same encoding again, so all three timestamp writers produce identical bytes.
     */
    @Override
    public final void writeTimestampAsBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor desc, 
                                    DateTimeValue value) throws SQLException, Db2Exception {
        if (calendar == null) {
            calendar = Calendar.getInstance();
            buffer = new byte[maxLength];
        }
        int len = TimestampData.formatTimestamp(value, buffer, 0, maxLength, calendar);
        writer.writeLength( len );
        writer.writeBytes( buffer, 0, len );
    }
    
    @Override
    public final int mapTypeCode(TypeLookup info, int typecode) {
        // Code 147 maps to 25 and 160 to 38. Any other code maps to code minus 122, so 150 maps to
        // 28.
        if ( typecode == 147 )
            return 25;
        if ( typecode == 160 )
            return 38;
        return typecode - 122;
    }
    
    /**
     * Codes below 147 take the fraction digits from the lookup, 147 gives 0 and 160 gives 12. Any
     * other code gives code minus 148, so 152 gives 4.
     */
    private final int readFieldLength(TypeLookup info) {
        int type = info.getTypeCode();
        if ( type < 147 )
            return info.getFractionDigits();
        if ( type == 147 )
            return 0;
        if ( type == 160 )
            return 12;
        return ( type - 121 ) - 27;
    }
    
    /**
     * Only with zoned timestamps enabled: codes below 147 keep the given precision, and codes 147
     * to 157 return their field length if it is 9 or less. Every other case returns -1.
     */
    @Override
    public final int mapPrecision(TypeLookup info, int precision) {
        int length;
        
        if ( config.driverContext.zonedTimestamps ) {
            int type = info.getTypeCode();
            if ( type < 147 )
                return precision;
            if ( type < 158 ) {
                length = readFieldLength( info );
                if ( length > 9 )
                    return -1;
                return length;
            }
        }

        return -1;
    }
    
    @Override
    public int getPrecision(TypeLookup info) {
        // A field length of 9 digits or fewer reports precisionForDigits; otherwise the precision
        // is 12. For example, code 160 gives 12 digits and so 12.
        int length = readFieldLength( info );
        if ( length != -1 && length <= 9 )
            return precisionForDigits;
        return 12;
    }
    
    @Override
    public String getTypeName(TypeLookup info) {
        // Uses the same 9-digit rule as getPrecision, falling back to the constant type name for
        // 12.
        int length = readFieldLength( info );
        if ( length != -1 && length <= 9 )
            return typeNameForDigits;
        return DrdaConstants.typeName( 12 );
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor column, DB2DataValue data, 
                                         byte[] bytes, int offset, boolean checkColumnType) throws Db2Exception, SQLException {
        // The third byte is 148 + fraction, the inverse of setDescriptor: a fraction of 6 writes
        // 154. This type never swaps the column's type, so it always returns false.
        bytes[offset++] = (byte) (column.dataType.sqlType + ((nullable|| ! column.hasIndicator) ? 0 : 1));
        bytes[offset++] = (byte) 0;
        bytes[offset] = (byte) (148 + column.fraction);
        return false;
    }
}
