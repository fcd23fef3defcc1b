package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.TimeValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.DateTimeValue;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * TIME handler moving fixed-width text through an eight-byte scratch buffer.
 */
public class TimeType extends AbstractDataType {

    /** @noinspection ConstantNamingConvention*/
    private static String revision;
    static {
        revision = "$Revision: #1 $";
    }

    /**
     * Scratch buffer created on first use and reused, so one instance must not be used by two
     * threads at once.
     */
    private byte[] buffer;

    public TimeType(DrdaConfig dataTypes1) {
        super(dataTypes1, (short) 34, 388, "TIME", java.sql.Types.TIME);
        lob = false;
        maxLength = 8;
        storageLength = maxLength;
        // Format settings are copied from the configuration when the instance is built; later
        // changes there are not seen.
        isoTimeFormat = dataTypes.isoTimeFormat;
        usaTimeFormat = dataTypes.usaTimeFormat;
        eurTimeFormat = dataTypes.eurTimeFormat;
        jisTimeFormat = dataTypes.jisTimeFormat;
    }


    @Override
    public final void setColumnInfo(DrdaColumnDescriptor column,
                                    int length, int precision, int scale, long scratch) {
        column.length = length;
        column.precision = length;
        column.scale = 0;
        column.extent = 0;
        column.displaySize = length;
    }

    @Override
    public DB2DataValue createValue(DrdaColumnDescriptor column) {
        return new TimeValue(((BaseDriverContext)dataTypes.driverContext).context);
    }

    /////// readers ///////////////////////////////////////////////

    @Override
    public final String readString(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
        return reader.readString(column.length, column.encoding);
    }

    /////// writers ///////////////////////////////////////////////

    @Override
    public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, String value) throws Db2Exception, SQLException {
        // Strings are always written with the JIS format whatever the column's own format.
        writer.writeString(value, jisTimeFormat);
    }

    /////// accessors ///////////////////////////////////////////////

    @Override
    public final DateTimeValue readTime(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
        if (buffer == null) buffer = new byte[maxLength];

        // Reads column.length bytes into an eight-byte buffer, so a column length over 8 overflows
        // it.
        int len = reader.readBytes(buffer, 0, column.length);

        // No calendar is passed, so the time is decoded without any caller-supplied zone.
        return TimeValue.fromBytes((Calendar) null, buffer, 0, len);
    }

    @Override
    public final void writeTime(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, DateTimeValue value) throws SQLException, Db2Exception {
        if (buffer == null) buffer = new byte[maxLength];

        // Encodes into at most maxLength (8) bytes and sends only the bytes produced.
        int len = TimeValue.toBytes(value, buffer, 0, maxLength);

        writer.writeBytes(buffer, 0, len);
    }

    /////// readers ///////////////////////////////////////////////

    @Override
    public final int readBytes(DrdaReader reader, DrdaColumnDescriptor column, byte[] buf, int offset, int max) throws Db2Exception, SQLException {
        return reader.readBytes(buf, offset, max);
    }

    /////// writers ///////////////////////////////////////////////

    @Override
    public final void writeBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte[] bytes, int offset, int length) throws Db2Exception, SQLException {
        // Only over-long input is rejected; shorter input is written unpadded.
        if (length > column.length) throw overflowError();
        writer.writeBytes(bytes, offset, length);
    }
}
