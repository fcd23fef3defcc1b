/*
 * Adds null handling to BinaryValue for a column of the given length. readNullFlag sets nullFlag
 * from DrdaDataTypes.hasNonZeroValue on the packet reader, and both read methods call it first.
 * When it returns true, a row read stops with nothing more taken. A parameter read instead calls
 * setNull(2) on the request state's dbInfo. When it returns false, the same reader and state go on
 * to BinaryValue. rejectNull stores its argument in nullFlag as is.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValueBase;

import java.sql.SQLException;

public class NullableBinaryValue extends BinaryValue implements DB2DataNullable {
    public NullableBinaryValue(BaseConnection jdbcConnection, int length) {
	super(jdbcConnection, length);
    }

    /**
     * Returns the value it has just stored, so the caller's branch and later reads of nullFlag
     * agree.
     */
    public final boolean readNullFlag(DrdaPacketReader in, DrdaRequestState column) throws SQLException, DRDAProtocolException {
	((DataValueBase) this).nullFlag = DrdaDataTypes.hasNonZeroValue(in);
	return ((DataValueBase) this).nullFlag;
    }

    @Override
    public final void readRowData(DrdaOverflowReader currentRequest,
                            DrdaPacketReader in, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        if (!readNullFlag(in, column)) {
	    super.readRowData(currentRequest, in, column);
	}
    }

    @Override
    public final void readParameterData(DrdaOverflowReader currentRequest,
                                  DrdaPacketReader in, DrdaRequestState column) throws SQLException, DRDAProtocolException {
	// When the flag is true, BinaryValue.readParameterData is skipped entirely.
	if (readNullFlag(in, column)) {
	    column.dbInfo.setNull(2);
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
