package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseDecimalData;

import java.sql.SQLException;

/**
 * Placeholder for a small DECIMAL type; none of the conversions are implemented yet. <p>
 * 
 * $Revision: #1 $
 */
public class DB2DataSmallDecimal extends BaseDecimalData implements DB2DataValue
{
  private static String revision = "$Revision: #1 $";


  //====================================================================
  // "Structors"
  //====================================================================

  public DB2DataSmallDecimal(BaseConnection conn)
  {
    // Unlike the integer types, no type code is passed here; setup is left to init.
    init(conn);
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
   * Not implemented; always throws.
   * 
   * @param reader - The <code>DrdaReader</code> to pull the data from.
   * @param columnDescriptor - The column descriptor describing the data in the reader.
   */
  public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor columnDescriptor)
    throws SQLException, Db2Exception
  {
    throw DrdaDataTypes.internalError("readRowData not yet implemented on DB2DataSmallDecimal");
  }

  /**
   * Not implemented; always throws.
   * 
   * @param reader - The <code>DrdaReader</code> to pull the data from.
   * @param columnDescriptor - The column descriptor describing the data in the reader.
   */
  public void readParameterData(DrdaRequest request,
                                DrdaReader reader,
                                DrdaColumnDescriptor columnDescriptor)
    throws SQLException, Db2Exception
  {
    throw DrdaDataTypes.internalError("readParameterData not yet implemented on DB2DataSmallDecimal");
  }

  /**
   * Writes the null indicator; a non-null value is not supported yet and throws.
   * 
   * @param writer - The writer to write data to.
   * @param columnDescriptor - The column descriptor describing the data in this element.
   */
  public final void writeParameterData(DrdaRequest request,
                                       DrdaWriter writer,
                                       DrdaColumnDescriptor columnDescriptor)
    throws SQLException, Db2Exception
  {
    // The null indicator is always written first, so a null parameter can still be sent. Only a
    // non-null value reaches the throw.
    if (!DrdaDataTypes.writeBoolean(writer, isNull))
      throw DrdaDataTypes.internalError("writeParameterData not yet implemented on DB2DataSmallDecimal");
  }

  /**
   * Not implemented; always throws.
   */
  public final int getLength() throws SQLException
  {  
    // Both length methods throw, so a value of this type cannot be sized for sending.
    throw DrdaDataTypes.internalError("getBinaryLength not yet implemented on DB2DataSmallDecimal");
  }

  /**
   * Not implemented; always throws.
   */
  public final int convertStream(CharEncoder encoder) throws SQLException
  {
    throw DrdaDataTypes.internalError("getBinaryLengthForced not yet implemented on DB2DataSmallDecimal");
  }

  /**
   * Return <code>true</code> if this data value is capable of holding a stream.
   */
  public final boolean hasStream()
  {
    // Returns false rather than throwing, so stream checks still succeed on this type.
    return false;
  }

  /**
   * Not implemented; always throws.
   * 
   * @param nullable - The nullability to set.
   */
  public void rejectNull(boolean nullable) throws SQLException
  {
    // Unlike the sibling types, this throws for both true and false.
    throw DrdaDataTypes.internalError("setNull not yet implemented on DB2DataSmallDecimal");
  }

  @Override
  public final boolean matchesType(int sqlType)
  {
    // Matching needs no conversion support, so this class can be selected for a type even though
    // its reads and writes throw.
    return (sqlType == typeCode) || (sqlType == 0x15);
  }

}
