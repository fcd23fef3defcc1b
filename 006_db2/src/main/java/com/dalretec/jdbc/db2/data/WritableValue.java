/*
 * Declares the operations of a mutable DB2 data value: typed getters and setters for booleans,
 * longs, bytes and byte arrays, a null flag, attachment of byte streams and character readers, and
 * positioned reads of bytes or characters. writeValue sends the value in a given streaming mode,
 * split by a maximum chunk length. duplicate returns another WritableValue, and reset is declared
 * without arguments.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.CharConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2base.DrdaLengthedReader;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaColumn;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;

import java.sql.SQLException;

public interface WritableValue extends DB2DataValue {
	void setBooleanValue(boolean newValue);
	boolean getBooleanValue();
	void setLong(long newValue);
	long getLong();
	void setByte(byte newValue);
	byte getByte();
	byte[] getByteArray();
	void setBytes(byte[] newValue);
	void setStream(DrdaColumn newValue) throws SQLException;
	
	void setNullFlag(boolean newValue);
	DrdaLengthedStream getInputStream() throws SQLException;
	void setInputStream(DrdaLengthedStream newValue) throws SQLException;
	DrdaLengthedReader getReader() throws SQLException;
	void setReader(DrdaLengthedReader newValue) throws SQLException; 
	CcsidConverter getDescriptor();
	WritableValue duplicate();
	/**
	 * The streaming mode and maximum chunk length are passed through to the implementation, which
	 * decides how the value is split.
	 */
	void writeValue(DrdaOverflowReader reader, DrdaOutputStream writer, DrdaRequestState dtoColumnData, 
					short streamingMode, int maxChunkLength)
		throws SQLException, DRDAProtocolException;
	/**
	 * position is a long, so positions past the int range can be addressed; the return value is the
	 * count actually read.
	 */
	int readBytes(long position, byte[] buffer, int offset, int length) throws DRDAProtocolException, SQLException;
	/**
	 * This works like readBytes but fills a char array, taking a long position and returning the
	 * count read.
	 */
	int readChars(long position, char[] characters, int offset, int length) throws DRDAProtocolException, SQLException;
	/**
	 * The source is a CharConverter rather than a position, and the commit flag is passed through
	 * to the implementation.
	 */
	int readFromStream(CharConverter stream, byte[] buffer, int offset, int length, boolean commit) throws DRDAProtocolException, SQLException;
	void reset();

}
