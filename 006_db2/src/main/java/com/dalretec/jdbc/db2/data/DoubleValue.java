/*
 * Holds one double read from DRDA row or parameter data in the inherited value field. Reads go
 * through the column's data type handler, and writes send a null marker followed by the double.
 * The length is always a fixed 8 bytes.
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
import com.dalretec.jdbc.db2base.Db2DoubleFormatter;

import java.sql.SQLException;

public class DoubleValue extends Db2DoubleFormatter implements DB2DataValue {
	private static String revision = "$Revision: #1 $";
	
	
	public DoubleValue(BaseConnection connection) {
		super(connection, 58);
	}
	
	
	public void flush() throws SQLException {
	}
	
	
	public void readRowData(DrdaOverflowReader reader, DrdaPacketReader dataSource, DrdaRequestState columnData)
		throws SQLException, DRDAProtocolException {
			// readDouble decodes the wire form chosen by the column's type, and nullFlag is not
			// touched here.
			value = columnData.dataType.readDouble(dataSource, columnData);
	}	// readRowData
	
	
	public void readParameterData(DrdaOverflowReader reader, DrdaPacketReader dataSource, DrdaRequestState columnData)
			throws SQLException, DRDAProtocolException {
		value = columnData.dataType.readDouble(dataSource, columnData);
		// The value is mirrored into the parameter through setDouble unless the parameter already
		// holds this object.
		if (columnData.dbInfo.getObject() != this) {
			columnData.dbInfo.setDouble(value);
		}
	}
	
	
	public final void writeParameterData(DrdaOverflowReader reader, DrdaOutputStream writer, DrdaRequestState dtoSrc) 
			throws SQLException, DRDAProtocolException {
		if (!DrdaDataTypes.writeBoolean(writer, nullFlag)) {
			dtoSrc.dataType.writeDouble(reader, writer, dtoSrc, value);
		}
	}
	
	
	public final int getLength() throws SQLException {
		// A double is always 8 bytes, whatever was read.
		return 8;
	}
	

	public final int convertStream(CcsidConverter encd) throws SQLException {
		return 8;
	}	// convertStream
	

	public final boolean hasStream() {
		return false;
	}
	
	
	public void rejectNull(boolean nullValueInGroup) throws SQLException {
		// This throws only when a null appears in the group.
		if (nullValueInGroup) { throw DrdaDataTypes.unsupportedConversionError(this.getClass().toString(), "null"); }
	}


	@Override
	public final boolean matchesType(int drdaType) {
		// The value accepts its own data type code and code 7, and no others.
		return drdaType == dataType || drdaType == 7;
	}
	
	
	public final double getDoubleValue() throws SQLException {
		// This returns the stored double directly, without consulting nullFlag.
		return value;
	}	// getDoubleValue


}	// DoubleValue
