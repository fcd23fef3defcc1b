package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DateData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.DateTimeValue;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * This is a data type descriptor for DB2 Date data.
 */
public class DateType extends DateTimeType {
    private static String revision = "$Revision: #1 $";

    public DateType(DrdaConfig source) {
        super(source, (short) 32, 384, "DATE", 91);
		// DATE values carry no indicator, and they are 10 characters long.
		hasIndicator = false;
		precision = 10;
		maxLength = precision;
		// The byte-level fields and the string-level fields both use the date format and encoder.
		formatName = owner.dateTimeFormatName;
		byteEncoder = owner.dateEncoder;
		stringFormat = owner.dateTimeFormatName;
		charEncoder = owner.dateEncoder;
	}

	/**
	 * Same defaults as the base class, made final here so subclasses cannot change them.
	 */
	@Override
	public final void setDefaults(DrdaColumnDescriptor descriptor, int theLength, int theScale, int theType, long maxBlobLength) {
		descriptor.length = theLength;
		descriptor.precision = theLength;
		descriptor.scale = 0;
		descriptor.displaySize = 0;
		descriptor.maxLength = theLength;
	}

    /**
     * Create value of appropriate type.
     *
     * @param column identifies the type of value that we should generate
     * @return a DB2DataValue instance compatible with this type.
     */
    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor column) {
        // Each value uses the calendar from the driver context, which must be a BaseDriverContext.
        return new DateData( ((BaseDriverContext) owner.driverContext).calendar);
    }

    @Override
	public final String readString(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        // Decodes with the column's own encoding, while writeString encodes with charEncoder.
        return reader.readString(c.length, c.encoding);
	}

    @Override
	public final void writeString(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, String string) throws SQLException, Db2Exception {
        writer.writeString(string, charEncoder);
    }

    /**
     * Read bytes.
     *
     * @return number of bytes read
     */
    @Override
    public final int readBytes(DrdaReader reader, DrdaColumnDescriptor c, byte[] buffer, int offset, int length) throws SQLException, Db2Exception {
        return reader.readBytes(buffer, offset, length);
    }

    /**
     * Write bytes, at most the column's length of them.
     */
    @Override
    public final void writeBytes(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, byte[] target, int offset, int length) throws SQLException, Db2Exception {
        // Excess bytes are dropped without any error. For example, 12 bytes sent to a column of
        // length 10 are written as the first 10.
        if (length > c.length) length = c.length;
        writer.writeBytes(target, offset, length);
    }

    /**
     * Scratch buffer shared by readDate and writeDate. It is grown to precision (10) on first use
     * and reused after that.
     */
    private byte[] buffer5 = DrdaConstants.defaultBytes;

    /**
     * Reads a date value.
     */
    @Override
    public final DateTimeValue readDate(DrdaReader reader, DrdaColumnDescriptor c) throws SQLException, Db2Exception {
        if (buffer5.length < precision) {
            buffer5 = new byte[precision];
        }
        int len = reader.readBytes(buffer5, 0, c.length);
        // The date is decoded without a calendar, using only the bytes actually read.
        return DateData.decodeDate((Calendar) null, buffer5, 0, len);
    }

    /**
     * Writes a date value.
     */
    @Override
    public final void writeDate(DrdaRequest ctx, DrdaWriter writer, DrdaColumnDescriptor c, DateTimeValue value) throws SQLException, Db2Exception {
        if (buffer5.length < precision) {
            buffer5 = new byte[precision];
        }
        // Encodes at most precision bytes and writes only the returned count.
        int len = DateData.encodeDate(value, buffer5, 0, precision);
        writer.writeBytes(buffer5, 0, len);
    }
}
