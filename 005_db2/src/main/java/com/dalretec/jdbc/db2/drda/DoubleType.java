package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Define this class for 64 bit floating point.
 **/
public class DoubleType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";

    /**
     * This holds the raw 64-bit pattern, not a number. doubleValue turns it into a double.
     */
    long value;

    public DoubleType(DrdaContext context) {
        super(context);
        super.rowCount = 11;
        columnCount = 481;
        hasData = true;
        isInitialized = true;
        isSuspended = false;
    }

    /**
     * Encode a value before passing it to the target server.
     **/
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext ctx) throws DRDAProtocolException, SQLException {
        out.writeDouble(info.dbInfo.getDouble(connection.errorFactory));
    }

    /**
     * Fill the local buffer with a value retrieved from the target server.
     **/
    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        // A non-zero indicator byte marks SQL NULL, and value then keeps the previous row's bits.
        isSuspended = reader.inputStream.readByte() != 0;
        if (!isSuspended) {
            // The connection's byte order picks the read. The platform swap in doubleValue is
            // applied after it.
            if (connection.ebcdicFlag) {
                value = reader.inputStream.readBigEndianLong();
            } else {
                value = reader.inputStream.readLittleEndianLong();
            }
        }
    }

    @Override
    public void setLengths(int columnCount, int rowCount, int blockCount, long blockSize) {

        // These are fixed values whatever the arguments; only the length follows columnCount.
        // readHeader must set the same constants.
        info.precision = 15;
        info.displaySize = 22;
        info.length = columnCount;
        info.scale = 0;
        info.flags = 0;
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        info.length = reader.inputStream.readShort();
        info.precision = 15;
        info.scale = 0;
        info.flags = 0;
        info.displaySize = 22;
    }

    private final double doubleValue() {
        // server type 3 sends the bits in swapped order
        if (connection.serverPlatformCode == 3) {
            return Double.longBitsToDouble(CodepageConverter.swapLong(value));
        } else {
            return Double.longBitsToDouble(value);
        }
    }

    /**
     * Return an end user result value for the current fetch.
     **/
    @Override
    public DataValue fetchRow(int rowCount, DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        DataValue value = connection.valueFactory.newDoubleValue();
        // The null flag is checked first because value is stale when the column is null.
        if (isSuspended) {
            value.setNull();
        } else {
            value.setValue(doubleValue());
        }

        return value;
    }

    /**
     * Pass the current fetch value to the output buffer.
     **/
    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        if (isSuspended) {
            info.dbInfo.setNull(Types.REAL);
        } else {
            info.dbInfo.setDouble(doubleValue());
        }
    }
}
