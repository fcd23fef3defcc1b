package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.sql.SQLException;

/**
 * This handles the Date SQL Type.
 **/
public class DateType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";

    /** A place for the date to sit until needed, fixed length 10. */
    byte[] buffer;

    public DateType(DrdaContext context) {
        super(context);
        super.rowCount = 33;
        columnCount = 385;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
        isEnabled = false;
        // The buffer is allocated once at the fixed width of 10 bytes and reused for every row.
        // There is no initCache override, and releaseCache frees it.
        buffer = connection.byteArrayCache.allocate(10);
    }

    /**
     * Encode a value before passing it to the target server.
     **/
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext ctx) throws DRDAProtocolException, SQLException {
        out.writeStringWithConverter(info.dbInfo.getObject(info.dbInfo.sqlType, connection.errorFactory).toString(), connection.serverSbcsConverter);
    }

    /**
     * Fill the local buffer with a value retrieved from the target server.
     **/
    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        // A non-zero indicator means NULL. The buffer is then left unread and still holds the
        // previous row's date.
        isSuspended = reader.inputStream.readByte() != 0;
        if (!isSuspended)
            reader.inputStream.readBytes(buffer, 0, 10);
    }

    /**
     * Format the byte array data into a string.
     **/
    private final String formatDate()
        throws DRDAProtocolException {

        String date;

        // When neither scrollable nor read-only, a decoded date lacking '-' at index 4 is decoded
        // again with the converter for CCSID "500".
        if (!info.scrollable && !info.readOnly) {
            if (info.requestBuffer != null) {
                try {
                    date = info.requestBuffer.decode(buffer, 0, 10);
                    if (date.charAt(4) != '-') {
                        date = connection.converterRegistry.getConverter("500").decode(buffer, 0, 10);
                    }
                } catch (Exception e) {
                    date = connection.converterRegistry.getConverter("500").decode(buffer, 0, 10);
                }
            } else {
                // Without a request buffer, the connection's single-byte converter decodes the 10 bytes.
                date = connection.sbcsConverter.decode(buffer, 0, 10);
            }
        } else {
            if (info.requestBuffer != null) {
                date = info.requestBuffer.decode(buffer, 0, 10);
            } else {
                date = connection.sbcsConverter.decode(buffer, 0, 10);
            }

            // Rearrange a month-first date into year-month-day order
            if (date.charAt(4) != '-' && date.charAt(7) != '-') {
                // For input laid out as MM?DD?YYYY with any separators, substring(6) is the year,
                // 0 to 2 the month and 3 to 5 the day. The result is YYYY-MM-DD.
                StringBuilder buf = new StringBuilder(10);
                buf.append(date.substring(6));
                buf.append('-');
                buf.append(date.substring(0, 2));
                buf.append('-');
                buf.append(date.substring(3, 5));
                date = buf.toString();
            }
        }

        return date;
    }

    @Override
    public void setLengths(int columnCount, int rowCount, int blockCount, long blockSize) {

        info.length = columnCount;
        info.precision = columnCount;
        info.scale = 0;
        info.flags = 0;
        // Unlike the other fixed types, the display size equals the count without doubling. readHeader
        // follows the same rule.
        info.displaySize = columnCount;
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        info.length = reader.inputStream.readShort();
        info.precision = info.length;
        info.scale = 0;
        info.flags = 0;
        info.displaySize = info.length;
    }

    /**
     * Return an end user result value for the current fetch.
     **/
    @Override
    public DataValue fetchRow(int rowCount, DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        DataValue value = connection.valueFactory.newDateValue();
        if (isSuspended) {
            value.setNull();
        } else {
            // The DATE type 11 passed here must match the one given to setNull and setValue in
            // finish.
            value.setValue(11, formatDate());
        }

        return value;
    }

    /**
     * Pass the current fetch value to the output buffer.
     **/
    @Override
    public void finish()
            throws DRDAProtocolException, SQLException {

        if (isSuspended) {
            info.dbInfo.setNull(11);
        } else {
            info.dbInfo.setValue(11, formatDate());
        }
    }

    @Override
    public void releaseCache(IUtilCacheableArgs callArgs) {
        // This returns the constructor's 10-byte buffer to the cache, so it must not be read
        // afterwards.
        connection.byteArrayCache.release(buffer);
    }
}
