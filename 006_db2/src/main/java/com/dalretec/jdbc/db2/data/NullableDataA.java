package com.dalretec.jdbc.db2.data;

import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.db2util.DRDAProtocolException;

import java.sql.SQLException;

/** 
 * Wrapper for nullable data
 */
public class NullableDataA extends DB2DataTime implements DB2DataNullable {
	private static String revision = "$Revision: #1 $";
	
	public NullableDataA(BaseConnection conn) {
		super(conn);
	}
	
	/**
	 * Reads in the null indicator and stores it as the null flag.
	 * 
	 * @param reader reads from stream
	 * @param descriptor the column descriptor associated with this value.
	 * @return boolean null flag.  
	 * @throws SQLException
	 * @throws DRDAProtocolException
	 */
	public final boolean decodeNullFlag(DrdaPacketReader reader, DrdaRequestState descriptor) throws SQLException,
		DRDAProtocolException {

		// The null indicator always precedes the value on the wire, so it must be read first;
		// callers then skip the value bytes when this returns true.
		isNull = DrdaDataTypes.hasNonZeroValue(reader);
		return isNull;
	}

	/**
	 * Reads row data; the value itself is only read when it is not null.
	 * 
	 * @param m the request
	 * @param reader reads from stream
	 * @param descriptor the column descriptor associated with this value.
	 * @throws SQLException on error
	 * @throws DRDAProtocolException on protocol errors
	 */
	@Override
	public final void readRowData(DrdaOverflowReader m, DrdaPacketReader reader, DrdaRequestState descriptor) throws SQLException, DRDAProtocolException {
		// When the indicator says null, no value bytes follow, so the superclass reader is not
		// called and the stream stays aligned.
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
	 * @throws DRDAProtocolException on protocol errors
	 */
	@Override
	public final void readParameterData(DrdaOverflowReader m, DrdaPacketReader reader, DrdaRequestState descriptor)
		throws SQLException, DRDAProtocolException {
		// A null parameter still reports its type code to the output, so the receiver knows which
		// type the null belongs to.
		if (decodeNullFlag(reader, descriptor))
			descriptor.dbInfo.setNull(typeCode);
		else
			super.readParameterData(m, reader, descriptor);
	}

	/**
	 * Sets the null flag.
	 */
	@Override
	public final void rejectNull(boolean b) throws SQLException {
		// Despite the name, this only stores the flag; it never throws for a null here.
		isNull = b;
	}
	


}
