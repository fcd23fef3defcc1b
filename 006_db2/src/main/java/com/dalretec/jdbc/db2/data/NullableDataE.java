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
public class NullableDataE extends NullableDataBaseE implements NullableValue {
	private static String revision = "$Revision: #1 $";
	
	/**
	 * The connection is handed to the superclass, which owns the driver state used while reading.
	 */
	public NullableDataE(BaseConnection conn) {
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
		// The indicator always precedes the value; storing it first lets readers skip the value
		// bytes for a null.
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
		// No value bytes follow a null indicator, so the superclass reader must not be called or
		// the stream would misalign.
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
		// Reports the null with this value's type code so the output keeps the declared type.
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
