package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseShortData;

import java.sql.SQLException;

/**
 * Provides data conversions for a 2-byte integer type.<p>
 * 
 * $Revision: #1 $
 */
public class DB2DataSmallInt extends BaseShortData implements DB2DataValue
{
  private static String revision = "$Revision: #1 $";


  //====================================================================
  // "Structors"
  //====================================================================

  public DB2DataSmallInt(BaseConnection conn)
  {
    super(conn, 0x36);
  }

  //====================================================================
  // Implement the 'DB2DataValue' interface
  //====================================================================

  /**
   * Free any resources owned by this object.
   */
  public void flush() throws SQLException
  {
    // Nothing to do...
  }

  /**
   * Read the next row element from the provided reader into this object.
   * 
   * @param reader - The <code>DrdaReader</code> to pull the data from.
   * @param columnDescriptor - The column descriptor describing the data in the reader.
   */
  public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor columnDescriptor)
    throws SQLException, Db2Exception
  {
    // Row data goes through the descriptor's converter, as in readParameterData.
    super.value = columnDescriptor.converter.readShort(reader, columnDescriptor);
  }

  /**
   * Read the next parameter element from the provided reader into this object. If the descriptor's parameter
   * holds a different data value, that parameter's value is updated as well.
   * 
   * @param reader - The <code>DrdaReader</code> to pull the data from.
   * @param columnDescriptor - The column descriptor describing the data in the reader.
   */
  public void readParameterData(DrdaRequest request,
                                DrdaReader reader,
                                DrdaColumnDescriptor columnDescriptor)
    throws SQLException, Db2Exception
  {
    // Parameter data goes through the descriptor's converter, as row data does.
    super.value = columnDescriptor.converter.readShort(reader, columnDescriptor);
    // The value is copied only when the parameter holds another data value. If it holds this
    // object, the value is already in place.
    if (columnDescriptor.parameter.getDataValue() != this)
      columnDescriptor.parameter.setShort(super.value);
  }

  /**
   * Write all of the data in this column to the provided writer..
   * 
   * @param writer - The writer to write data to.
   * @param columnDescriptor - The column descriptor describing the data in this element.
   */
  public final void writeParameterData(DrdaRequest request,
                                       DrdaWriter writer,
                                       DrdaColumnDescriptor columnDescriptor)
    throws SQLException, Db2Exception
  {
    // writeBoolean writes the null indicator first. The 2-byte value follows only when it returns
    // false, so a null sends no value bytes.
    if (!DrdaDataTypes.writeBoolean(writer, isNull))
      columnDescriptor.converter.writeShort(request, writer, columnDescriptor, value);
  }

  /**
   * Return the number of bytes required to send the current value of this column. The answer returned should
   * be in bytes.
   */
  public final int getLength() throws SQLException
  {  
    // Always 2, even when the value is null, because the short form has a fixed width.
    return 2;
  }

  /**
   * Return the number of bytes required to send the current value of this column. The answer returned should
   * be in bytes.
   *
   * @param encoder - The <code>CharEncoder</code> to use when converting from a string to bytes.
   */
  public final int convertStream(CharEncoder encoder) throws SQLException
  {
    // The width is fixed, so the encoder is not used.
    return 2;
  }

  /**
   * Return <code>true</code> if this data value is capable of holding a stream.
   */
  public final boolean hasStream()
  {
    return false;
  }

  /**
   * Fails if a null value is requested, since this type does not accept one.
   * 
   * @param nullable - The nullability to set.
   */
  public void rejectNull(boolean nullable) throws SQLException
  {
    // Only a nullable request fails; false is accepted without change.
    if (nullable)
      throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
  }

  @Override
  public final boolean matchesType(int sqlType)
  {
    // Accepts its own type code plus one other SQL type code.
    return (sqlType == typeCode) || (sqlType == 3);
  }
}
