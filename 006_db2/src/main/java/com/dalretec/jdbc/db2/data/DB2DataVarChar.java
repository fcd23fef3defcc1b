package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.BaseStringData;

import java.sql.SQLException;

/**
 * Provides data conversions for a VARCHAR type. <p>
 * 
 * $Revision: #2 $
 */
public class DB2DataVarChar extends BaseStringData implements DB2DataValue
{
  private static String revision = "$Revision: #2 $";

  // -1 means the value has not been converted to bytes yet.
  private int length = -1;
  /**
   * Reused across values and only ever grown. Bytes beyond length may belong to an earlier value,
   * so always use it together with length.
   */
  private byte[] buffer = DrdaConstants.EMPTY_BYTES;

  //====================================================================
  // "Structors"
  //====================================================================

  public DB2DataVarChar(BaseConnection conn)
  {
    init(conn);
  }

  //====================================================================
  // Package scoped services
  //====================================================================

  private final void resetLength()
  {
    length = -1;
  }

  //====================================================================
  // Implement the 'DB2DataValue' interface
  //====================================================================

  /**
   * Discard the converted byte length, so the value is converted again on the next call to convertStream.
   */
  public void flush() throws SQLException
  {
    // Only the cached length is dropped; the buffer is kept for reuse.
    this.length = -1;
  }

  /**
   * Set the data in this object. The converted byte length is reset, so it will be computed again the next
   * time convertStream is called.
   * 
   * @param data - The data to set the value of this element to, or <code>null</code>.
   */
  @Override
  public final void setData(int type, Object data) throws SQLException
  {
    // Reset before the value changes, so cached bytes of the old value are never written for the
    // new one.
    resetLength();
    super.setData(type, data);
  }

  /**
   * Set the data in this object from another data value, resetting the converted byte length.
   */
  @Override
  public final void setData(BaseData wrapped) throws SQLException
  {
    resetLength();
    super.setData(wrapped);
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
    resetLength();
    super.value = columnDescriptor.converter.readString(reader, columnDescriptor);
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
    resetLength();
    super.value = columnDescriptor.converter.readString(reader, columnDescriptor);
    if (columnDescriptor.parameter.getDataValue() != this)
      columnDescriptor.parameter.setString(super.value);
  }

  /**
   * Write all of the data in this column to the provided writer. If the value has already been converted to
   * bytes, the converted bytes are written; otherwise the string is written.
   * 
   * @param writer - The writer to write data to.
   * @param columnDescriptor - The column descriptor describing the data in this element.
   */
  public final void writeParameterData(DrdaRequest request,
                                       DrdaWriter writer,
                                       DrdaColumnDescriptor columnDescriptor)
    throws SQLException, Db2Exception
  {
    if (!DrdaDataTypes.writeBoolean(writer, super.isNull))
    {
      // A length other than -1 means convertStream has run for this value. Its first length bytes
      // are sent instead of encoding the string again.
      if (this.length != -1)
        columnDescriptor.converter.writeBytesChunk(request, writer, columnDescriptor, buffer, 0, length);
      else
        columnDescriptor.converter.writeString(request, writer, columnDescriptor, value);
    }
  }

  /**
   * Return the number of bytes computed by the last call to convertStream, or <code>-1</code> if the value
   * has not been converted since it was last changed.
   */
  public final int getLength() throws SQLException
  {  
    // Stays -1 until convertStream has run.
    return this.length;
  }

  /**
   * Convert the current value to bytes, if not already done, and return the number of bytes required to send
   * it. With an encoder, the string is encoded; without one, the string is parsed as hex digits.
   *
   * @param encoder - The <code>CharEncoder</code> to use when converting from a string to bytes.
   */
  public final int convertStream(CharEncoder encoder) throws SQLException
  {
    // The conversion is cached. Later calls return the same length until setData or flush resets
    // it.
    if (this.length == -1)
    {
      // A null value converts to 0 bytes.
      if (super.value == null)
        this.length = 0;
      else
      {
        if (encoder != null)
        {
          // Worst-case size: 10 characters at up to 3 bytes each need 30 bytes. encode returns the
          // number of bytes actually used.
          int expectedLength = super.value.length() * encoder.maxBytesPerChar();
          if (this.buffer.length < expectedLength) this.buffer = new byte[expectedLength];
          try
          {
            this.length = encoder.encode(super.value, this.buffer, 0);
          }
          catch (Db2Exception d)
          {
            // Encoder failures become an SQLException through the connection's error handler.
            throw ((BaseDriverContext) connection.driverContext).errorHandler.toSQLException(d);
          }
        }
        else
        {
          // Without an encoder the string is hex text, two digits per byte, so "0A1F" gives 2
          // bytes. An odd count cannot form whole bytes.
          if (super.value.length() % 2 != 0)
            throw new SQLException("Invalid hex string - string contains odd number of digits");
          
          this.length = super.value.length() / 2;
          // no conversion - LOB Data
          if (this.buffer.length < this.length) this.buffer = new byte[this.length];
          
          // At even positions a byte starts with the high digit shifted up four bits. At odd
          // positions the low digit is added and index moves on. Example "3F": '3' gives 0x30,
          // then 'F' adds 15 for 0x3F.
          for (int myCount = 0, index = 0; myCount < super.value.length(); ++myCount)
          {
            // c & 15 keeps the low four bits. '7' (0x37) gives 7, and 'F' (0x46) or 'f' (0x66)
            // gives 6, plus 9 is 15.
            char c = super.value.charAt(myCount);

            // The buffer may be reused, so start each byte from zero.
            if (myCount % 2 == 0)
              this.buffer[index] = 0;
            
            /*
             * A: handle hex value of A-F and a-f
             * B: handle hex value of 0-9
             * anything else should fail
             */
            if ((c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
              this.buffer[index] += (c & 15) + 9;
            else if (c >= '0' && c <= '9')
              this.buffer[index] += (c & 15);
            else
            {
              resetLength();
              throw new SQLException("Invalid hex string - string contains invalid hex character");
            }

            if (myCount % 2 == 0)
              this.buffer[index] = (byte)(this.buffer[index] << 4);
            else
              index++;
          }
        }
      }
    }
    return this.length;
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
    if (nullable)
      throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
  }

  /**
   * Check whether or not the provided sqlType matches this object.
   */
  @Override
  public final boolean matchesType(int sqlType)
  {
    return (sqlType == typeCode) || (sqlType == 0x0a);
  }


  /**
   * Return the <code>String</code> value of this object.
   */
  @Override
  public final String getString() throws SQLException
  {
    // Returns the stored string without conversion, which may be null.
    return super.value;
  }
}
