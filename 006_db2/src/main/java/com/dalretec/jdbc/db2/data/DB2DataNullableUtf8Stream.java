/*
 * Puts a null indicator in front of the UTF-8 stream value: readNullFlag stores the reader's
 * indicator in nullFlag before any stream data. Null reads stop after the indicator, while
 * non-null reads go on to DB2DataUTF8InputStream, whose row and parameter reads throw an
 * unsupported error.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

/**
 * A nullable input stream value that assumes that its incoming data is utf8 encoded.
 */
public class DB2DataNullableUtf8Stream extends DB2DataUTF8InputStream implements DB2DataNullable {
    private static String revision = "$Revision: #1 $";

    public DB2DataNullableUtf8Stream(BaseConnection connection) {
        super(connection);
    }

    public final boolean readNullFlag(DrdaReader reader, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        return (nullFlag = DrdaDataTypes.readNullIndicator(reader));
    }

    @Override
    public final void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // Only the indicator is consumed for a null row; otherwise control passes to the base
        // read, which throws.
        if (! readNullFlag(reader, column)) super.readRowData(request, reader, column);
    }

    @Override
    public final void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
      throws SQLException, Db2Exception
    {
        // A null parameter just sets this value's type on the column's dataValue; no stream bytes
        // are touched.
        if (readNullFlag(reader, column)) column.dataValue.setType(type);
        else super.readParameterData(request, reader, column);
    }

    /**
     * Records the given flag as this value's null state.
     */
    @Override
    public final void rejectNull(boolean rejectNull) throws SQLException {
        // Overrides the base rejectNull, which throws on true, so that the flag becomes the null
        // state instead.
        nullFlag = rejectNull;
    }
}
