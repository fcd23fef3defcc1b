/*
 * Adds null handling to BaseNullableLob. Both read methods call readNullFlag first, which stores
 * the result of DrdaDataTypes.isNullable in nullFlag. A set flag ends a row read, and makes a
 * parameter read call skipNull on the column's row buffer with config. A clear flag hands the read
 * to BaseNullableLob. rejectNull writes its argument to nullFlag directly.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;

import java.sql.SQLException;

public class NullableLobValue extends BaseNullableLob implements NullableData {
    public NullableLobValue(BaseConnection jdbcConnection) {
	super(jdbcConnection);
    }

    /**
     * The stored flag is also returned, so the read method's branch and later checks of nullFlag
     * agree.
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
	    // When the flag is set, BaseNullableLob.readParameterData is skipped and only skipNull
	    // runs.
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
