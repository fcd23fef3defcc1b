package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Define this class for 32 bit floating point.
 **/
public class FloatType extends ColumnValue {

    private static String footprint = "$Revision: #1 $";

    /**
     * This holds the raw 32-bit pattern, not a number. floatValue turns it into a float.
     */
    int value;

    public FloatType(DrdaContext context) {
        super(context);
        super.rowCount = 13;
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
        out.writeFloat(info.dbInfo.getFloat(connection.errorFactory));
    }

    /**
     * Fill the local buffer with a value retrieved from the target server.
     **/
    @Override
    public void readResponse(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        // A non-zero indicator byte marks SQL NULL. In that case value keeps the previous row's
        // bits and must not be used.
        isSuspended = reader.inputStream.readByte() != 0;
        if (!isSuspended) {
            // The connection's byte order picks the read. The platform swap in floatValue is
            // applied on top of this.
            if (connection.ebcdicFlag) {
                value = reader.inputStream.readInt();
            } else {
                value = reader.inputStream.readLittleEndianInt();
            }
        }
    }

    @Override
    public void setLengths(int columnCount, int rowCount, int blockCount, long blockSize) {

        // These are fixed values whatever the arguments; only length follows columnCount.
        // readHeader must set the same constants.
        info.precision = 7;
        info.displaySize = 13;
        info.length = columnCount;
        info.scale = 0;
        info.flags = 0;
    }

    @Override
    public void readHeader(DrdaInputReader reader, DrdaReadContext response) throws DRDAProtocolException, SQLException {

        info.length = reader.inputStream.readShort();
        info.precision = 7;
        info.scale = 0;
        info.flags = 0;
        info.displaySize = 13;
    }

    /**
     * Return a float value as a float.
     **/
    private final float floatValue() {
        // server type 3 sends the bits in swapped order
        if (connection.serverPlatformCode == 3) {
            return Float.intBitsToFloat(CodepageConverter.swapInt(value));
        } else {
            return Float.intBitsToFloat(value);
        }
    }

    /**
     * Return an end user result value for the current fetch.
     **/
    @Override
    public DataValue fetchRow(int rowCount, DrdaColumn column)
            throws DRDAProtocolException, SQLException {

        DataValue value = connection.valueFactory.newFloatValue();
        // The null flag is checked first because value is stale when the column is null.
        if (isSuspended) {
            value.setNull();
        } else {
            value.setFloat(floatValue());
        }

        return value;
    }

    /**
     * Pass the current fetch value to the output buffer.
     **/
    @Override
    public void finish() throws DRDAProtocolException, SQLException {
        if (isSuspended) {
            info.dbInfo.setNull(Types.FLOAT);
        } else {
            info.dbInfo.setFloat(floatValue());
        }
    }
}
