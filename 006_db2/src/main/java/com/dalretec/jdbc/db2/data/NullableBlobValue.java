/*
 * Adds null handling and copying to Db2BlobValue. readNullFlag stores the result of
 * DrdaDataTypes.isNullable in nullFlag, and both read methods call it before deciding anything. A
 * set flag ends a row read and has a parameter read call skipNull on the column's row buffer. A
 * clear flag passes the read to Db2BlobValue. copy either recycles this object or builds a fresh
 * one that shares its source.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValueBase;

import java.sql.SQLException;

public class NullableBlobValue extends Db2BlobValue implements WritableNullableData {
    public NullableBlobValue(BaseConnection jdbcConnection, DrdaConfig config) {
	super(jdbcConnection, config);
    }

    /**
     * If reusable is true, this object itself is reset and returned, so the caller gets the same
     * instance back. Otherwise a new value is built on the same connection and config.
     */
    @Override
    public final WritableValue copy() {
	if (reusable) {
	    reset();

	    return this;
        } else {
	    NullableBlobValue answer = new NullableBlobValue(getConnection(), config);
	    // The reset comes before source is assigned, so the shared source reference is the one
	    // thing carried over to the new object.
	    answer.reset();
	    answer.source = source;

	    return answer;
        }
    }

    /**
     * Must run before any value data is read, because both read methods branch on its result.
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
	    // A null parameter still has skipNull called on the row buffer, and
	    // Db2BlobValue.readParameterData is not reached.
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
