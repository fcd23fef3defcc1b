/*
 * Carries a date column between a DataValue and the wire. writeRequest sends the value's text
 * through the server single-byte converter, and readResponse keeps ten raw bytes in a buffer taken
 * from the connection's byte-array cache in the constructor. fetchRow and finish both decode those
 * bytes through dateString. releaseCache hands the buffer back to the cache, but the field keeps
 * referring to the same array.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

public class DateValue extends ColumnValue {
    private static String footprint = "$Revision: #1 $";
    byte[] bytes;

    public DateValue(final DrdaContext connection) {
        super(connection);
        super.rowCount = 32;
        super.columnCount = 384;
        this.hasData = false;
        this.isInitialized = false;
        this.isSuspended = false;
        this.isEnabled = false;
        // The buffer is allocated once here, sized for the ten bytes that readResponse always
        // fills, and no later read replaces it.
        bytes = super.connection.byteArrayCache.allocate(10);
    }

    @Override
    public void writeRequest(DrdaOutputStream outputStream, DrdaWriteContext unused) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // The value is fetched as an object of its own sqlType and sent as its toString text
        // through the server single-byte converter.
        outputStream.writeStringWithConverter(info.dbInfo.getObject(info.dbInfo.sqlType, super.connection.errorFactory).toString(), super.connection.serverSbcsConverter);
    }

    @Override
    public void readResponse(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // Exactly 10 bytes are always read, whatever length the header gave.
        inputReader.inputStream.readBytes(bytes, 0, 10);
    }

    /**
     * Decodes the ten buffered bytes into a date string. The read-only or scrollable path may
     * reorder the text, and the other path only chooses which decoder to use.
     */
    private final String dateString() throws com.dalretec.db2util.DRDAProtocolException {
        Object obj = null;
        if (info.readOnly || info.scrollable) {
            // A per-column decoder in requestBuffer takes precedence over the connection's
            // single-byte converter.
            String tsValue = (super.info.requestBuffer != null) ? super.info.requestBuffer.decode(bytes, 0, 10) : super.connection.sbcsConverter.decode(bytes, 0, 10);
            // reorder MM?DD?YYYY into YYYY-MM-DD when no dashes are present
            if (tsValue.charAt(4) == '-' || tsValue.charAt(7) == '-') {
                // Text with a dash at index 4 or index 7 is taken as already year-first and is
                // returned unchanged.
                obj = tsValue;
            } else {
                // Rebuilds the text as characters 6 onward, a dash, characters 0 to 1, a dash,
                // then characters 3 to 4. For example, 12/31/1999 becomes 1999-12-31.
                StringBuilder ts1 = new StringBuilder(10);
                ts1.append(tsValue.substring(6));
                ts1.append('-');
                ts1.append(tsValue.substring(0, 2));
                ts1.append('-');
                ts1.append(tsValue.substring(3, 5));
                obj = ts1.toString();
            }
        } else {
            if (super.info.requestBuffer != null) {
                try {
                    obj = super.info.requestBuffer.decode(bytes, 0, 10);
                    // If the first decode has no dash at index 4, or throws, the same bytes are
                    // decoded again with the converter registered as "500".
                    if (((String) obj).charAt(4) != '-')
                        obj = connection.converterRegistry.getConverter("500").decode(bytes, 0, 10);
                } catch (Exception de) {
                    obj = connection.converterRegistry.getConverter("500").decode(bytes, 0, 10);
                }
            } else {
                obj = super.connection.sbcsConverter.decode(bytes, 0, 10);
            }
        }
        return (String) obj;
    }

    @Override
    public void setLengths(int precision, int scale, int maxLength, long lobLen) {
        super.info.scale = 0;
        super.info.precision = precision;
        super.info.flags = 0;
        // For a date, the display size and the length both equal the precision, with no doubling.
        super.info.displaySize = precision;
        super.info.length = precision;
    }

    @Override
    public void readHeader(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // The length read from the column header fills the info fields but does not change how
        // many bytes readResponse takes.
        super.info.length = inputReader.inputStream.readShort();
        super.info.precision = super.info.length;
        super.info.scale = 0;
        super.info.flags = 0;
        super.info.displaySize = super.info.length;
    }

    @Override
    public DataValue fetchRow(int row, DrdaColumn columnInfo) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        DataValue data = connection.valueFactory.newDateValue();
        // The decoded string is stored with 11 as the first argument, and row and columnInfo are
        // not used.
        data.setValue(11, dateString());
        return data;
    }

    @Override
    public void finish() throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // Writes the same decoded string back into dbInfo instead of returning a new value.
        super.info.dbInfo.setValue(11, dateString());
    }

    @Override
    public void releaseCache(IUtilCacheableArgs args) {
        super.connection.byteArrayCache.release(bytes);
    }
}
