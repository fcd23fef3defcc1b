package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.Db2DoubleFormatter;

import java.sql.SQLException;

public class DoubleValue extends Db2DoubleFormatter implements DB2DataValue {
	private static String revision = "$Revision: #1 $";
	
	
	public DoubleValue(BaseConnection connection) {
		// The same 58 is kept in dataType and tested first by matchesType.
		super(connection, 58);
	}
	
	
	public void flush() throws SQLException {
	}
	
	
	public void readRowData(DrdaRequest reader, DrdaReader dataSource, DrdaColumnDescriptor columnData)
		throws SQLException, Db2Exception {
			// The read goes through the column's type handler, which decides how the wire form
			// becomes a double.
			value = columnData.typeHandler.readDouble(dataSource, columnData);
	}	// readRowData
	
	
	public void readParameterData(DrdaRequest reader, DrdaReader dataSource, DrdaColumnDescriptor columnData)
			throws SQLException, Db2Exception {
		value = columnData.typeHandler.readDouble(dataSource, columnData);
		// Writing back is skipped when the parameter already holds this value, which would
		// otherwise be set from itself.
		if (columnData.parameter.getValue() != this) {
			columnData.parameter.setDouble(value);
		}
	}
	
	
	public final void writeParameterData(DrdaRequest reader, DrdaWriter writer, DrdaColumnDescriptor dtoSrc) 
			throws SQLException, Db2Exception {
		if (!DrdaDataTypes.writeNull(writer, nullFlag)) {
			dtoSrc.typeHandler.writeDouble(reader, writer, dtoSrc, value);
		}
	}
	
	
	public final int getLength() throws SQLException {
		// A double always occupies 8 bytes regardless of the value, including when it is null.
		return 8;
	}
	

	public final int convertStream(CharEncoder encd) throws SQLException {
		return 8;
	}	// convertStream
	

	public final boolean hasStream() {
		return false;
	}
	
	
	public void rejectNull(boolean nullValueInGroup) throws SQLException {
		if (nullValueInGroup) { throw DrdaDataTypes.conversionException(this.getClass().toString(), "null"); }
	}


	@Override
	public final boolean matchesType(int drdaType) {
		// Type 7 is accepted alongside this value's own type as a match for double data.
		return drdaType == dataType || drdaType == 7;
	}
	
	
	public final double getDoubleValue() throws SQLException {
		return value;
	}	// getDoubleValue


}	// DoubleValue
