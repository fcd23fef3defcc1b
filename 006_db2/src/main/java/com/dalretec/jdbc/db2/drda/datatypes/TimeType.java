/*
 * Moves TIME column values as fixed-length text of at most 8 bytes. String access goes through
 * character converters. readTime and writeTime share one lazily allocated buffer of maxLength
 * bytes, which DB2DataTime decodes and encodes, so calls on one instance must not overlap. Raw
 * byte writes are limited to the column's declared length.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.DB2DataTime;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DateTimeValue;

import java.sql.SQLException;
import java.util.Calendar;

public class TimeType extends AbstractDataType {

    /** @noinspection ConstantNamingConvention*/
    private static String revision;
    static {
        revision = "$Revision: #1 $";
    }

    /**
     * Created on first use by readTime or writeTime and reused by both afterwards.
     */
    private byte[] buffer;

    public TimeType(DrdaContext owner) {
        super(owner, (short) 34, 388, "TIME", java.sql.Types.TIME);
        lob = false;
        maxLength = 8;
        storageLength = maxLength;
    }


    @Override
    public final void setDefaults(DrdaRequestState column,
                                    int length, int precision, int scale, long scratch) {
        // Length, precision and display size all take the given length, so a length of 8 reports 8
        // for each.
        column.length = length;
        column.precision = length;
        column.scale = 0;
        column.flags = 0;
        column.displaySize = length;
    }

    @Override
    public DB2DataValue createValue(DrdaRequestState column) {
        return new DB2DataTime(((DrdaCodecSettings)owner.connection).baseConnection);
    }

    /////// readers ///////////////////////////////////////////////

    @Override
    public final String readString(DrdaPacketReader reader, DrdaRequestState column) throws DRDAProtocolException, SQLException {
        // Reads column.length characters through the column's requestBuffer converter.
        return reader.readStringWithConverter(column.length, column.requestBuffer);
    }

    /////// writers ///////////////////////////////////////////////

    @Override
    public final void writeString(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, String value) throws DRDAProtocolException, SQLException {
        // the text goes in the server's single-byte CCSID, as DATE's, not the stream's EBCDIC of DDM names
        writer.writeStringWithConverter(value, owner.serverSbcsConverter);
    }

    /////// accessors ///////////////////////////////////////////////

    @Override
    public final DateTimeValue readTime(DrdaPacketReader reader, DrdaRequestState column) throws DRDAProtocolException, SQLException {
        if (buffer == null) buffer = new byte[maxLength];

        // The count actually read is passed on, so only those bytes are decoded, with a null
        // Calendar.
        int len = reader.readBytes(buffer, 0, column.length);

        return DB2DataTime.decodeTime((Calendar) null, buffer, 0, len);
    }

    @Override
    public final void writeTime(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, DateTimeValue value) throws SQLException, DRDAProtocolException {
        if (buffer == null) buffer = new byte[maxLength];

        // encodeTime writes at most maxLength bytes and returns how many, and that count limits
        // the write.
        int len = DB2DataTime.encodeTime(value, buffer, 0, maxLength);

        writer.writeBytesRange(buffer, 0, len);
    }

    /////// readers ///////////////////////////////////////////////

    @Override
    public final int readBytes(DrdaPacketReader reader, DrdaRequestState column, byte[] buf, int offset, int max) throws DRDAProtocolException, SQLException {
        // Reads up to max bytes, independent of column.length.
        return reader.readBytes(buf, offset, max);
    }

    /////// writers ///////////////////////////////////////////////

    @Override
    public final void writeBytes(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column, byte[] bytes, int offset, int length) throws DRDAProtocolException, SQLException {
        // A value longer than the column is rejected before writing; a shorter value is written as
        // is, with no padding here.
        if (length > column.length) throw newLengthError();
        writer.writeBytesRange(bytes, offset, length);
    }
}
