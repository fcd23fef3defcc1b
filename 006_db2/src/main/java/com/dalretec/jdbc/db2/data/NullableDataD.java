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
public class NullableDataD extends NullableDataBaseD implements NullableValue {
	private static String revision = "$Revision: #1 $";
	
	/**
	 * The connection is passed up so the superclass can reach driver state when reading values.
	 */
	public NullableDataD(BaseConnection conn) {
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
		// The flag is stored before returning so later accessors see the null state of this row;
		// the indicator is always read before the value.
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
		// When null, no value bytes follow on the wire, so the superclass read is skipped to keep
		// the stream aligned.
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
		// A null parameter still carries its type code to the output, so the type is known even
		// without a value.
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
