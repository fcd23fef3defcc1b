package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;

import java.sql.SQLException;

/**
 * Interface for a value that can be read from a DrdaPacketReader and written to a DrdaOutputStream.
 */
public interface DB2DataValue {

    /**
     * Reads a rows value from the given reader.
     *
     * @param request     the current DRDA request in which we're reading this row
     * @param reader      the reader from which to read the value
     * @param column      the DrdaRequestState for this value's column
     * @throws SQLException if an SQL exception occurs reading the value or converting it to the underlying type.
     * @throws DRDAProtocolException if a DB2 processing exception occurs retrieving the value from the database.
     */
    void readRowData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column)
      throws SQLException, DRDAProtocolException;

    /**
     * Reads a parameter value from the given reader.
     *
     * @param request     the current DRDA request in which we're reading this parameter
     * @param reader      the reader from which to read the value
     * @param column      the DrdaRequestState for this value's column
     * @throws SQLException if an SQL exception occurs reading the value or converting it to the underlying type.
     * @throws DRDAProtocolException if a DB2 processing exception occurs retrieving the value from the database.
     */
    void readParameterData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState column)
      throws SQLException, DRDAProtocolException;

    /**
     * Writes the next bytes from this Object to the given writer.
     *
     * @param request     the current DRDA request in which we're writing this parameter
     * @param writer      the writer to which to write the value
     * @param column      the DrdaRequestState for this value's column
     * @throws SQLException if an SQL exception occurs writing the value.
     * @throws DRDAProtocolException if a DB2 processing exception occurs writing the value.
     */
    void writeParameterData(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState column) 
      throws SQLException, DRDAProtocolException;

    /**
     * Allows this value to flush any not yet written stream data to its underlying stream source, if any.
     *
     * @throws SQLException if an error occurs flushing the stream.
     */
    void flush() throws SQLException;

    /**
     * Returns the number of bytes of the current contents of this <code>DB2DataValue</code>, or -1 if not known.
     *
     * @throws SQLException if an error occurs retrieving the data.
     */
    int getLength() throws SQLException;

    /**
     * Converts the incoming data for this value from its incoming encoding to the given encoding. The original
     * stream is discarded after conversion.
     *
     * @param toEncoding    the <code>CcsidConverter</code> into which to convert the data of this value
     * @return the total number of bytes into which the data contained in this <code>DB2DataValue</code> is encoded.
     * @throws SQLException if any errors occur during the conversion of this value to the given encoding.
     */
    int convertStream(CcsidConverter toEncoding) throws SQLException;

    /**
     * Determines whether or not this value has a stream associated with it.
     */
    boolean hasStream();

    /**
     * Determines whether or not this value retrieved a null value from the database.
     */
    boolean isNull();

    /**
     * If <code>rejectNull</code>, then it is an error for this value to be set to <code>null</code>. Nullable
     * subtypes record the flag as their null state instead.
     */
    void rejectNull(boolean rejectNull) throws SQLException;

    /**
     * Determines whether this DB2DataValue can load a value of the given type.
     */
    public boolean matchesType(int type);   
}
