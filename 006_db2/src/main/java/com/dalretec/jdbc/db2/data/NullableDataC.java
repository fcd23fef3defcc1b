package com.dalretec.jdbc.db2.data;

import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.db2util.Db2Exception;

import java.sql.SQLException;

/** 
 * Wrapper for nullable data
 */
public class NullableDataC extends NullableDataBaseC implements NullableValue {
	private static String revision = "$Revision: #1 $";
	
	public NullableDataC(BaseConnection conn) {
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

		// The null indicator comes before the value on the wire, so it is read and stored first; a
		// true result means no value bytes follow.
		isNull = DrdaDataTypes.readNullIndicator(reader);
		return isNull;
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
		// Skipping the superclass reader for a null keeps the reader positioned at the next
		// column.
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
		// Null parameters are reported with this value's type code rather than dropped.
		if (decodeNullFlag(reader, descriptor))
			descriptor.output.setNull(typeCode);
		else
			super.readParameterData(m, reader, descriptor);
	}

	/**
	 * Sets the null flag.
	 */
	@Override
	public final void rejectNull(boolean b) throws SQLException {
		// Only records the flag; a null is accepted, never rejected here.
		isNull = b;
	}
	


}
