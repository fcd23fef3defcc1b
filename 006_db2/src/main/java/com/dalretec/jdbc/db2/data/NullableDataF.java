package com.dalretec.jdbc.db2.data;

import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.db2util.Db2Exception;

import java.sql.SQLException;

/** 
 * Wrapper for nullable data
 */
public class NullableDataF extends NullableDataBaseF implements NullableValue {
	private static String revision = "$Revision: #1 $";
	
	/**
	 * The connection goes to the superclass, which holds the driver state used while reading.
	 */
	public NullableDataF(BaseConnection conn) {
		super(conn);
	}
	
	/**
	 * Reads in the null indicator and stores it as the null flag.
	 * 
	 * @param reader reads from stream
	 * @param descriptor the column descriptor associated with this value.
	 * @return boolean null flag.  
	 * @throws SQLException
	 * @throws Db2Exception
	 */
	public final boolean decodeNullFlag(DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException,
		Db2Exception {

		((DataValue) this).isNull = DrdaDataTypes.readNullIndicator(reader);
		// The indicator is read before any value bytes; storing it keeps the null state available
		// after this call returns.
		return ((DataValue) this).isNull;
	}

	/**
	 * Reads row data; the value itself is only read when it is not null.
	 * 
	 * @param m the request
	 * @param reader reads from stream
	 * @param descriptor the column descriptor associated with this value.
	 * @throws SQLException on error
	 * @throws Db2Exception on protocol errors
	 */
	@Override
	public final void readRowData(DrdaRequest m, DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException, Db2Exception {
		// A null has no value bytes after it, so the superclass reader is skipped to leave the
		// reader at the next column.
		if (!decodeNullFlag(reader, descriptor))
			super.readRowData(m, reader, descriptor);
	}

	/**
	 * Reads parameter data from the protocol reader.
	 * A null value is reported to the descriptor's output with this value's type.
	 * 
	 * @param m the request
	 * @param reader reads from stream
	 * @param descriptor the column descriptor associated with this value.
	 * @throws SQLException on error
	 * @throws Db2Exception on protocol errors
	 */
	@Override
	public final void readParameterData(DrdaRequest m, DrdaReader reader, DrdaColumnDescriptor descriptor)
		throws SQLException, Db2Exception {
		// For null parameters only the type code is passed to the output; no value is read from
		// the stream.
		if (decodeNullFlag(reader, descriptor))
			descriptor.output.setNull(((DataValue) this).typeCode);
		else
			super.readParameterData(m, reader, descriptor);
	}

	/**
	 * Sets the null flag.
	 */
	@Override
	public final void rejectNull(boolean b) throws SQLException {
		((DataValue) this).isNull = b;
	}
	


}
