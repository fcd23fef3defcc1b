/*
 * Holds one 4-byte integer from DRDA row or parameter data in the inherited value field. Reading
 * and writing both go through the column descriptor's typeHandler. Writing is guarded by
 * writeNull, so the integer follows only for non-null values.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseIntegerValue;

import java.sql.SQLException;

/**
 *	Data value that stores 4-byte integers.
 */
public class IntegerValue extends BaseIntegerValue implements DB2DataValue {
	private static String revision = "$Revision: #1 $";
	
	public IntegerValue(BaseConnection connection) {
		super(connection, 55);
	}
	
	public void flush() throws SQLException {
	}
	
	public void readRowData(DrdaRequest reader, DrdaReader dataSource, DrdaColumnDescriptor columnData)
		throws SQLException, Db2Exception {
		// Rows are read through the type handler, as in readParameterData, so any wire
		// type conversion is applied.
		value = columnData.typeHandler.readInt(dataSource, columnData);
	}	// readRowData
	
	public void readParameterData(DrdaRequest reader, DrdaReader dataSource, DrdaColumnDescriptor columnData)
			throws SQLException, Db2Exception {
		// The int is read first, then copied into the parameter through setInt unless the
		// parameter already holds this object.
		value = columnData.typeHandler.readInt(dataSource, columnData);
		if (columnData.parameter.getValue() != this) {
			columnData.parameter.setInt(value);
		}
	}
	
	public final void writeParameterData(DrdaRequest reader, DrdaWriter writer, DrdaColumnDescriptor dtoSrc) 
			throws SQLException, Db2Exception {
		// When writeNull returns true, only the null marker is written and the int is skipped.
		if (!DrdaDataTypes.writeNull(writer, nullFlag)) {
			dtoSrc.typeHandler.writeInt(reader, writer, dtoSrc, value);
		}
	}
	
	public final int getLength() throws SQLException {
		// The length is always 4 bytes, matching the stored int.
		return 4;
	}
	
	public final int convertStream(CharEncoder encd) throws SQLException {
		return 4;
	}	// convertStream
	
	public final boolean hasStream() {
		return false;
	}
	
	public void rejectNull(boolean nullValueInGroup) throws SQLException {
		// This throws only when the group contains a null, and reports the conversion with the
		// fixed name "Integer".
		if (nullValueInGroup) { throw DrdaDataTypes.conversionException("Integer", "null"); }
	}
	
	@Override
	public final boolean matchesType(int drdaType) {
		// The value matches its own data type code and code 4.
		return drdaType == dataType || drdaType == 4;
	}
		
	@Override
	public final int getIntValue() throws SQLException {
		// This returns the stored int as is, with no null check.
		return value;
	}	// getIntValue

}	// IntegerValue
