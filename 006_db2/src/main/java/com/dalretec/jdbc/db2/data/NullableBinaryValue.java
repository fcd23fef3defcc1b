package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValueBase;

import java.sql.SQLException;

/**
 * Nullable binary value of a fixed length; a null indicator comes before the bytes.
 */
public class NullableBinaryValue extends BinaryValue implements NullableData {
    public NullableBinaryValue(BaseConnection jdbcConnection, int length) {
	super(jdbcConnection, length);
    }

    /**
     * Stores the indicator in nullFlag and returns it; true means SQL NULL.
     */
    public final boolean readNullFlag(DrdaReader in, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
	((DataValueBase) this).nullFlag = DrdaDataTypes.isNullable(in);
	return ((DataValueBase) this).nullFlag;
    }

    @Override
    public final void readRowData(DrdaRequest currentRequest,
                            DrdaReader in, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
        // When the value is null, no bytes follow the indicator, so the superclass read is
        // skipped.
        if (!readNullFlag(in, column)) {
	    super.readRowData(currentRequest, in, column);
	}
    }

    @Override
    public final void readParameterData(DrdaRequest currentRequest,
                                  DrdaReader in, DrdaColumnDescriptor column) throws SQLException, Db2Exception {
	// A null parameter still occupies buffer space; skipping it keeps the following columns
	// aligned.
	if (readNullFlag(in, column)) {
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
