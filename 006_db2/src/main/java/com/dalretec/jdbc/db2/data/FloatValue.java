/*
 * Holds one 4-byte float from DRDA row or parameter data in the inherited value field. Reads use
 * the column's data type handler, and writes go back through writeFloat after the null marker. The
 * length is always a fixed 4 bytes.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseFloatValue;

import java.sql.SQLException;

/**
 *	Data value that stores 4-byte floats.
 */
public class FloatValue extends BaseFloatValue implements DB2DataValue {
	private static String revision = "$Revision: #1 $";
	
	public FloatValue(BaseConnection connection) {
		super(connection, 57);
	}
	
	public void flush() throws SQLException {
	}
	
	public void readRowData(DrdaOverflowReader reader, DrdaPacketReader dataSource, DrdaRequestState columnData)
		throws SQLException, DRDAProtocolException {
			// readFloat decodes the wire form for the column's type, and the null flag is left as
			// it was.
			value = columnData.dataType.readFloat(dataSource, columnData);
	}	// readRowData
	
	public void readParameterData(DrdaOverflowReader reader, DrdaPacketReader dataSource, DrdaRequestState columnData)
			throws SQLException, DRDAProtocolException {
		value = columnData.dataType.readFloat(dataSource, columnData);
		// setFloat copies the value into the parameter only when the parameter holds an object
		// other than this one.
		if (columnData.dbInfo.getObject() != this) {
			columnData.dbInfo.setFloat(value);
		}
	}
	
	public final void writeParameterData(DrdaOverflowReader reader, DrdaOutputStream writer, DrdaRequestState dtoSrc) 
			throws SQLException, DRDAProtocolException {
		if (!DrdaDataTypes.writeBoolean(writer, nullFlag)) {
			dtoSrc.dataType.writeFloat(reader, writer, dtoSrc, value);
		}
	}
	
	public final int getLength() throws SQLException {
		// The length is the fixed float width, not a count from the wire.
		return 4;
	}
	
	public final int convertStream(CcsidConverter encd) throws SQLException {
		return 4;
	}	// convertStream
	
	public final boolean hasStream() {
		return false;
	}
	
	public void rejectNull(boolean nullValueInGroup) throws SQLException {
		// This fails only when the group contains a null.
		if (nullValueInGroup) { throw DrdaDataTypes.unsupportedConversionError(this.getClass().toString(), "null"); }
	}
	
	@Override
	public final boolean matchesType(int drdaType) {
		// The value accepts its own data type code or code 6.
		return drdaType == dataType || drdaType == 6;
	}
	
	public final float getFloatValue() throws SQLException {
		// This returns the stored float without checking nullFlag.
		return value;
	}	// getFloatValue

}	// FloatValue
