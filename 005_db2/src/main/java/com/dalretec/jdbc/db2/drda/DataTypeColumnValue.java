package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.datatypes.BoundRowIdType;
import com.dalretec.jdbc.db2.drda.datatypes.DB2BinaryType;
import com.dalretec.jdbc.db2.drda.datatypes.DecFloatType;
import com.dalretec.jdbc.db2.drda.datatypes.DecimalType;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDecimalType;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDecimalType2;
import com.dalretec.jdbc.db2.drda.datatypes.NullableTimeType;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.sql.SQLException;

/**
 * The column value of a DRDA type code that only a 006 data type reads (14 and 15 DECIMAL, 17 nullable NUMERIC, 31 nullable ROWID, 35 nullable TIME, 186 and 187
 * DECFLOAT): it
 * holds the context's data type of the code and the data value that type makes for each row,
 * and hands the reads and writes to them. The data value is the row's value itself.
 */
public class DataTypeColumnValue extends ColumnValue
{
    private static String footprint = "$Revision: #1 $";

    /** The data type of the column's code, and the value it made for the last row read. */
    public DrdaDataTypes type;
    public DB2DataValue value;

    public DataTypeColumnValue(DrdaContext connection)
    {
        super(connection);
    }

    /** A new data type of the code bound to the context, or null for a code none reads. */
    static DrdaDataTypes createDatatype(DrdaContext context, int code)
    {
        switch (code)
        {
            case 14: return new DrdaDecimalType(context);
            case 15: return new DrdaDecimalType2(context);
            case 17: return new DB2BinaryType(context);
            case 31: return new BoundRowIdType(context);
            case 35: return new NullableTimeType(context);
            case 186: return new DecFloatType(context);
            case 187: return new DecimalType(context);
            default: return null;
        }
    }

    /** Binds the data type of the request's code, the odd one after an even code if scrollable. */
    private void bind()
    {
        int code = info.statementType;
        if (code % 2 == 0 && info.scrollable) code++;
        type = connection.getDatatype(code);
        info.dataType = type;
        info.nullable = code % 2 == 1;
        rowCount = code;
        columnCount = type.length;
        hasData = info.nullable;
        value = null;
    }

    @Override
    public void initCache(IUtilCacheableArgs args)
    {
        super.initCache(args);
        bind();
    }

    @Override
    public void restore(IUtilCacheableArgs args)
    {
        super.restore(args);
        bind();
    }

    /**
     * The descriptor's two length bytes (precision and scale for a decimal) go to the data type;
     * a value is then read in the byte length the type works out.
     */
    @Override
    public void setLengths(int length, int precision, int scale, long maxLength)
    {
        try
        {
            type.readIndicator(null, info, new byte[] {(byte) (length >> 8), (byte) length}, 0);
        }
        catch (DRDAProtocolException | SQLException e)
        {
            throw new IllegalStateException(e);
        }
        if (info.byteLength > 0) info.length = info.byteLength;
    }

    @Override
    public void readHeader(DrdaInputReader stream, DrdaReadContext context) throws DRDAProtocolException, SQLException
    {
        setLengths(stream.inputStream.readUnsignedShort(), 0, 0, 0);
    }

    @Override
    public void readResponse(DrdaInputReader in, DrdaReadContext context) throws DRDAProtocolException, SQLException
    {
        value = type.createValue(info);
        value.readRowData(in instanceof DrdaOverflowReader ? (DrdaOverflowReader) in : null, in.inputStream, info);
    }

    @Override
    public DataValue fetchRow(int count, DrdaColumn column) throws DRDAProtocolException, SQLException
    {
        return (DataValue) value;
    }

    /** An output parameter's value goes to the parameter. */
    @Override
    public void finish() throws DRDAProtocolException, SQLException
    {
        info.dbInfo.setValue(((DataValue) value).getObject());
    }

    /** A parameter is written by the data type from its text. */
    @Override
    public void writeRequest(DrdaOutputStream out, DrdaWriteContext context) throws DRDAProtocolException, SQLException
    {
        type.writeString(null, out, info, info.dbInfo.getString(-1, connection.errorFactory));
    }
}
