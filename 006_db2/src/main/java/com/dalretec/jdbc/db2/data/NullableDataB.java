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
public class NullableDataB extends NullableDataBaseB implements NullableValue {
	private static String revision = "$Revision: #1 $";
	
	public NullableDataB(BaseConnection conn) {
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

		// The indicator precedes the value on the wire; storing it before returning lets callers
		// skip reading value bytes for a null.
		super.isNull = DrdaDataTypes.readNullIndicator(reader);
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
		// For a null no value bytes follow, so the superclass reader is skipped to keep the stream
		// aligned.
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
		// A null parameter is still reported with its type code so the output keeps the value's
		// type.
		if (decodeNullFlag(reader, descriptor))
			descriptor.output.setNull(super.typeCode);
		else
			super.readParameterData(m, reader, descriptor);
	}

	/**
	 * Sets the null flag.
	 */
	@Override
	public final void rejectNull(boolean b) throws SQLException {
		// Only stores the flag; unlike stream values, a null is accepted here rather than
		// rejected.
		super.isNull = b;
	}
	


}
