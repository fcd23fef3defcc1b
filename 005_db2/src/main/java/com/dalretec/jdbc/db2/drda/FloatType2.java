package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2base.DrdaWriteContext;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * Holds a 4-byte float column value as raw int bits and converts them only when a value is
 * requested.
 */
public class FloatType2 extends ColumnValue {
    private static String footprint = "$Revision: #1 $";
    int bits;

    public FloatType2(final DrdaContext connection) {
        super(connection);
        super.rowCount = 12;
        super.columnCount = 480;
        this.hasData = false;
        this.isInitialized = false;
        this.isSuspended = false;
    }

    @Override
    public void writeRequest(DrdaOutputStream output, DrdaWriteContext columnType) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        output.writeFloat(super.info.dbInfo.getFloat(super.connection.errorFactory));
    }

    @Override
    public void readResponse(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // ebcdicFlag decides the byte order used to assemble the raw bits.
        if (super.connection.ebcdicFlag) {
            bits = inputReader.inputStream.readBigEndianInt();
        } else {
            bits = inputReader.inputStream.readLittleEndianInt();
        }
    }

    @Override
    public void setLengths(int precision, int scale, int maxLength, long lobLen) {
        super.info.scale = 0;
        super.info.flags = 0;
        super.info.precision = 7;
        super.info.displaySize = 0xD;
        // Only length follows the precision. The other info fields always get the same fixed
        // values here and in readHeader.
        super.info.length = precision;
    }

    @Override
    public void readHeader(DrdaInputReader inputReader, DrdaReadContext readContext) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // length comes from a short in the column header. The remaining fields match
        // setLengths.
        super.info.length = inputReader.inputStream.readShort();
        super.info.precision = 7;
        super.info.scale = 0;
        super.info.flags = 0;
        super.info.displaySize = 0xD;
    }

    private final float floatValue() {
        // For serverPlatformCode 3 the bits go through CodepageConverter.swapInt before being
        // read as a float. Otherwise they are taken as the float bits unchanged.
        if (super.connection.serverPlatformCode == 3)
            return Float.intBitsToFloat(CodepageConverter.swapInt(bits));
        else
            return Float.intBitsToFloat(bits);
    }

    @Override
    public DataValue fetchRow(int row, DrdaColumn columnInfo) throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        DataValue data = super.connection.valueFactory.newFloatValue();
        data.setFloat(floatValue()); // row and column info are ignored
        return data;
    }

    @Override
    public void finish() throws com.dalretec.db2util.DRDAProtocolException, SQLException {
        // The same conversion used by fetchRow stores the value into dbInfo.
        super.info.dbInfo.setFloat(floatValue());
    }
}
