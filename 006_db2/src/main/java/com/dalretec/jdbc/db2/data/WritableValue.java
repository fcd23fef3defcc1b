package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2ByteBuffer;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.db2util.Db2UtilSource;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaQuery;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;

import java.sql.SQLException;

/**
 * Adds setters, stream access and chunked writing to DB2DataValue for values built on the client
 * and sent as parameters.
 */
public interface WritableValue extends DB2DataValue {
	void setBooleanValue(boolean newValue);
	boolean getBooleanValue();
	void setLong(long newValue);
	long getLong();
	void setByte(byte newValue);
	byte getByte();
	byte[] getByteArray();
	void setBytes(byte[] newValue);
	void setStream(DrdaQuery newValue) throws SQLException;
	
	/**
	 * The null flag is separate from the stored data, so a value can be marked null without
	 * clearing it.
	 */
	void setNullFlag(boolean newValue);
	Db2ByteSource getInputStream() throws SQLException;
	void setInputStream(Db2ByteSource newValue) throws SQLException;
	Db2ByteBuffer getReader() throws SQLException;
	void setReader(Db2ByteBuffer newValue) throws SQLException; 
	CharEncoder getDescriptor();
	WritableValue duplicate();
	/**
	 * streamingMode and maxChunkLength govern how long values are split when written;
	 * maxChunkLength bounds each piece.
	 */
	void writeValue(DrdaRequest reader, DrdaWriter writer, DrdaColumnDescriptor dtoColumnData, 
					short streamingMode, int maxChunkLength)
		throws SQLException, Db2Exception;
	/**
	 * postix is a long, so positions past the int range can be addressed; the return value is the
	 * count actually read.
	 */
	int readBytes(long postix, byte[] buffer, int offset, int length) throws Db2Exception, SQLException;
	int readChars(long postix, char[] characters, int offset, int length) throws Db2Exception, SQLException;
	/**
	 * The commit flag is passed on with each read; its effect is set by the implementing class.
	 */
	int readFromStream(Db2UtilSource stream, byte[] buffer, int offset, int length, boolean commit) throws Db2Exception, SQLException;
	void reset();

}
