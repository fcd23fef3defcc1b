/*
 * Adds null handling to BaseNullableData for general object values. readNullFlag stores the result
 * of DrdaDataTypes.isNullable in nullFlag, and both read methods call it first. A set flag stops a
 * row read, and makes a parameter read call skipNull on the column's row buffer with config. A
 * clear flag passes the reader to BaseNullableData. rejectNull assigns its argument to nullFlag as
 * is.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

public class NullableObjectValue extends BaseNullableData implements NullableData {
    public NullableObjectValue(BaseConnection jdbcConnection) {
	super(jdbcConnection);
    }

    /**
     * Must be read before any object data, since both read methods decide from its result whether
     * to call the superclass.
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
	    // The null path calls skipNull on the row buffer in place of
	    // BaseNullableData.readParameterData.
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
