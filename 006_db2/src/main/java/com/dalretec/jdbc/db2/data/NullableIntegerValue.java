/*
 * Adds null handling to IntegerValue. readNullFlag sets nullFlag from DrdaDataTypes.isNullable on
 * the reader, and both read methods call it first. A set flag ends a row read with no integer
 * taken. In a parameter read, it calls skipNull on the row buffer with config. A clear flag passes
 * the read to IntegerValue. rejectNull assigns its argument to nullFlag unchanged.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

public class NullableIntegerValue extends IntegerValue implements NullableData {
    public NullableIntegerValue(BaseConnection jdbcConnection) {
	super(jdbcConnection);
    }

    /**
     * Both read methods branch on this result, so the flag has to be read before the integer.
     */
    public final boolean readNullFlag(DrdaReader in, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
	nullFlag = DrdaDataTypes.isNullable(in);
	return nullFlag;
    }

    @Override
    public final void readRowData(DrdaRequest currentRequest,
                            DrdaReader in, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        if (!readNullFlag(in, column)) {
	    super.readRowData(currentRequest, in, column);
	}
    }

    @Override
    public final void readParameterData(DrdaRequest currentRequest,
                                  DrdaReader in, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
	if (readNullFlag(in, column)) {
	    // Skipping the null through the row buffer here replaces the call to
	    // IntegerValue.readParameterData.
	    column.rowBuffer.skipNull(config);
	} else {
	    super.readParameterData(currentRequest, in, column);
	}
    }

    @Override
    public final void rejectNull(boolean newValue) throws SQLException {
        nullFlag = newValue;
    }

    private static String revision = "$Revision: #1 $";
}
