/*
 * Adds null handling to BaseNullableValue. Every row or parameter read first calls readNullFlag,
 * which stores the result of DrdaDataTypes.isNullable on the reader in nullFlag. If the flag is
 * set, a row read takes no value data. A parameter read with the flag set has the column's row
 * buffer skip the null using this value's config. If the flag is clear, the read goes on to the
 * superclass. rejectNull writes its argument straight into the same nullFlag.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValueBase;

import java.sql.SQLException;

public class NullableBaseValue extends BaseNullableValue implements NullableData {
    public NullableBaseValue(BaseConnection jdbcConnection) {
	super(jdbcConnection);
    }

    /**
     * Both read methods call this before anything else, so the flag is taken from the reader ahead
     * of any value data.
     */
    public final boolean readNullFlag(DrdaReader in, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
	((DataValueBase) this).nullFlag = DrdaDataTypes.isNullable(in);
	return ((DataValueBase) this).nullFlag;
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
	    // Unlike a row read, a parameter read with the flag set still calls skipNull on the row
	    // buffer, and the superclass is never reached.
	    column.rowBuffer.skipNull(((DataValueBase) this).config);
	} else {
	    super.readParameterData(currentRequest, in, column);
	}
    }

    @Override
    public final void rejectNull(boolean newValue) throws SQLException {
        ((DataValueBase) this).nullFlag = newValue;
    }

    private static String revision = "$Revision: #1 $";
}
