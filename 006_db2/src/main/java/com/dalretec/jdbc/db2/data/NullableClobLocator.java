/*
 * Adds null handling and copying to Db2ClobLocator, built with a connection, config and character
 * encoder. Both read methods call readNullFlag first, which stores the result of
 * DrdaDataTypes.isNullable in nullFlag. A set flag ends a row read, or makes a parameter read call
 * skipNull on the row buffer. A clear flag hands the read to Db2ClobLocator. copy recycles this
 * object when reusable. Otherwise it builds a new locator that shares source and moves
 * pendingStream over.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValueBase;

import java.sql.SQLException;

public class NullableClobLocator extends Db2ClobLocator implements WritableNullableData {
    public NullableClobLocator(BaseConnection jdbcConnection, DrdaConfig config, CharEncoder encoder) {
	super(jdbcConnection, config, encoder);
    }

    /**
     * In the reusable branch, reset runs and this same instance is returned, with pendingStream
     * left where it is.
     */
    @Override
    public final WritableValue copy() {
	if (reusable) {
	    reset();

	    return this;
        } else {
	    // The new locator gets the same connection, config and encoder, so it decodes characters
	    // the same way.
	    NullableClobLocator answer = new NullableClobLocator(getConnection(), config, encoder);
	    answer.reset();
	    answer.source = source;
	    // the copy takes over the pending stream
	    answer.pendingStream = pendingStream;
	    // Clearing the field here leaves the copy as the only holder of the stream. If this line
	    // were dropped, both objects would refer to it.
	    pendingStream = null;

	    return answer;
        }
    }

    /**
     * Both read methods depend on this flag being read from the reader before any locator data.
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
	    // With the flag set, skipNull is called on the row buffer in place of
	    // Db2ClobLocator.readParameterData.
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
