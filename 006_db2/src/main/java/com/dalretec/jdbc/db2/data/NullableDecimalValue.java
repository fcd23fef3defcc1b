/*
 * Adds null handling to DecimalValue. readNullFlag sets nullFlag from
 * DrdaDataTypes.hasNonZeroValue on the packet reader, and both read methods call it before
 * anything else. A true result ends a row read with no value taken. For a parameter, a true result
 * calls setNull(2) on the request state's dbInfo. A false result hands the reader, overflow reader
 * and state to DecimalValue. rejectNull stores its argument in nullFlag as is.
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

public class NullableDecimalValue extends DecimalValue implements DB2DataNullable {
    public NullableDecimalValue(BaseConnection jdbcConnection) {
	super(jdbcConnection);
    }

    /**
     * The flag must come off the reader first, since both read methods branch on the value
     * returned here.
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
	if (readNullFlag(in, column)) {
	    // On this path DecimalValue.readParameterData is never called.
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
