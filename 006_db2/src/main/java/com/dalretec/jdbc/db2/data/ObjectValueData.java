package com.dalretec.jdbc.db2.data;

import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseValue;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;

import java.sql.SQLException;

/**
 * DB2 value holding an object read and written through the descriptor's codec.
 */
public class ObjectValueData extends BaseValue implements DB2DataValue {
	private static String revision = "$Revision: #1 $";

	/**
	 * @param connection associated with this value.
	 */
	public ObjectValueData(BaseConnection connection) {
		setConnection(connection);
	}

	/** 
	 * Nothing to flush for this value.
	 */
	public void flush() throws SQLException {
	}

	/** Reads the value from the ResultSet row. */
	public void readRowData(DrdaOverflowReader m, DrdaPacketReader reader, DrdaRequestState descriptor)
	 throws SQLException, DRDAProtocolException {
		// The codec decodes the object directly; this class adds no null indicator handling on
		// read.
		super.value = descriptor.dataType.readObject(reader, descriptor);
	}	

	/** Reads the value as parameter data and passes it to the descriptor's output. */
	public void readParameterData(DrdaOverflowReader m, DrdaPacketReader reader, DrdaRequestState descriptor)
	 throws SQLException, DRDAProtocolException {
		super.value = descriptor.dataType.readObject(reader, descriptor);
		// The output is only updated when it does not already hold this value, avoiding a
		// redundant self-assignment.
		if (descriptor.dbInfo.getObject() != this)
			descriptor.dbInfo.setValue(super.value);
	}	

	/**
	 * Writes this value as parameter data, unless it is null.
	 */
	public final void writeParameterData(DrdaOverflowReader m, DrdaOutputStream writer, DrdaRequestState descriptor)
	     throws SQLException, DRDAProtocolException {
		// The object is written only when the null indicator reports a non-null value.
		if (!DrdaDataTypes.writeBoolean(writer, isNull()))
			descriptor.dataType.writeObject(m, writer, descriptor, super.value);
	}

	/**
  	 * Get the type length.
  	 */
  	public final int getLength() throws SQLException {
 		// No fixed length is known for an object value, so -1 is returned.
 		return -1;
	}

	/**
	 * No conversion is done for this value.
     * 
     * @param descriptor the encoder.
     * @returns always -1.
	 */
	public final int convertStream (CcsidConverter descriptor) throws SQLException {
		// Objects are written through the codec without character conversion, so no encoded length
		// exists.
		return -1;
	}

    /**
     * This value does not support streaming.
     */
	public final boolean hasStream() {
		return false;
	}
	
	
    /**
     * Throws if asked to hold a null value.
     */
    public void rejectNull(boolean b) throws SQLException {
	    // A null cannot be held; asking for one becomes a conversion error naming this class.
	    if (b)
			throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
    }
 
	/**
     * Does this Value match the specified type.
     */
    @Override
    public final boolean matchesType(int type) {
    	// Type code 8 is accepted in addition to this value's own type code.
    	return (type == dataType || type == 8);
    }
}
