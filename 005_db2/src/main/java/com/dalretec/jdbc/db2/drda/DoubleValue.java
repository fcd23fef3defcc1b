/*
 * Moves an eight-byte floating-point column. writeRequest sends the DataValue's double,
 * readResponse stores the raw 64 bits in the bits field, and fetchRow and finish both turn those
 * bits into a double. The read's byte order depends on ebcdicFlag, and serverPlatformCode 3 adds a
 * swapLong before the conversion, so these two connection fields together decide how the bits are
 * read.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

public class DoubleValue extends ColumnValue {
    private static String footprint = "$Revision: #1 $";
    /**
     * Raw bits from the last readResponse, shared by fetchRow and finish until the next read.
     */
    long bits;

    public DoubleValue(final DrdaContext connection) {
        super(connection);
        super.rowCount = 10;
        super.columnCount = 480;
        this.hasData = false;
        this.isInitialized = false;
        this.isSuspended = false;
    }

    @Override
    public void writeRequest(DrdaOutputStream output, DrdaWriteContext columnType) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        output.writeDouble(super.info.dbInfo.getDouble(super.connection.errorFactory));
    }

    @Override
    public void readResponse(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // When ebcdicFlag is set the eight bytes are read big-endian, otherwise little-endian.
        if (super.connection.ebcdicFlag) {
            bits = inputReader.inputStream.readBigEndianLong();
        } else {
            bits = inputReader.inputStream.readLittleEndianLong();
        }
    }

    @Override
    public void setLengths(int precision, int scale, int maxLength, long lobLen) {
        // Precision 15 and display size 22 are fixed whatever precision is passed in.
        super.info.precision = 0xF;
        super.info.displaySize = 0x16;
        // The length follows the precision. The other info fields are fixed and repeated in
        // readHeader.
        super.info.length = precision;
        super.info.scale = 0;
        super.info.flags = 0;
    }

    @Override
    public void readHeader(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // The length comes from a short in the column header, and the rest mirrors setLengths.
        super.info.length = inputReader.inputStream.readShort();
        super.info.precision = 0xF;
        super.info.scale = 0;
        super.info.flags = 0;
        super.info.displaySize = 0x16;
    }

    private final double doubleValue() {
        // Platform code 3 reverses the byte order of the stored bits through swapLong before they
        // become a double. Any other code uses the bits as read.
        if (super.connection.serverPlatformCode == 3)
            return Double.longBitsToDouble(CodepageConverter.swapLong(bits));
        else
            return Double.longBitsToDouble(bits);
    }

    @Override
    public DataValue fetchRow(int row, DrdaColumn columnInfo) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        DataValue data = connection.valueFactory.newDoubleValue();
        data.setDouble(doubleValue()); // row and column info are ignored
        return data;
    }

    @Override
    public void finish() throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // Stores into dbInfo the same double that fetchRow would return for the current bits.
        super.info.dbInfo.setDouble(doubleValue());
    }
}
