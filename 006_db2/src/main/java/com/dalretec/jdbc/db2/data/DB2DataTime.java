package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.CodepageConverter;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseDataValue;
import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.db2base.DateTimeValue;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Provides data conversions for a TIME type, held as the 8 bytes "hh.mm.ss".
 */
public class DB2DataTime extends BaseDataValue implements DB2DataValue
{
  private static String revision = "$Revision: #2 $";

  // The working buffer of characters we'll use for conversions.
  private char[] charBuffer = CodepageConverter.defaultChars;

  //====================================================================
  // "Structors"
  //====================================================================

  public DB2DataTime(BaseConnection conn)
  {
    // The last argument, 8, equals the length of the "hh.mm.ss" form that setData writes.
    super(conn, 0x98, 8);
  }

  //====================================================================
  // Implement the 'DB2DataValue' interface
  //====================================================================

  /**
   * Free any resources owned by this object.
   */
  public void flush() throws SQLException
  {
    // Nothing to do.
  }

  /**
   * Write the time part of the value into the buffer as "hh.mm.ss" and return the number of bytes written.
   */
  public static int encodeTime(DateTimeValue value, byte[] buffer, int offset, int maxSize)
  {
    // The buffer needs at least 8 bytes from offset.
    int hours = value.getHours();
    int minutes = value.getMinutes();
    int seconds = value.getSeconds();

    // Each field becomes two digit bytes from the lookup tables. decodeTime reads them back
    // through their low four bits.
    buffer[offset++] = CodepageConverter.DIGIT_TENS[hours];
    buffer[offset++] = CodepageConverter.DIGIT_UNITS[hours];
    buffer[offset++] = (byte)'.';
    buffer[offset++] = CodepageConverter.DIGIT_TENS[minutes];
    buffer[offset++] = CodepageConverter.DIGIT_UNITS[minutes];
    buffer[offset++] = (byte)'.';
    buffer[offset++] = CodepageConverter.DIGIT_TENS[seconds];
    buffer[offset++] = CodepageConverter.DIGIT_UNITS[seconds];

    return 8;
  }

  /**
   * Get this object as a <code>java.sql.Time</code>. Without a calendar, the default time zone is used.
   */
  private final Time getTimeValue(Calendar calendar)
  {
    // The low four bits of a digit character give its value. For "13.05.42", '1' and '3' give 13
    // hours. Bytes 2 and 5 are separators and are skipped.
    int hours = ((data[0] & 0x0F) * 10) + (data[1] & 0x0F);
    int minutes = ((data[3] & 0x0F) * 10) + (data[4] & 0x0F);
    int seconds = ((data[6] & 0x0F) * 10) + (data[7] & 0x0F);
    if (calendar == null)
      return new Time(hours, minutes, seconds);
    // clear() resets every field, so the date falls back to January 1st 1970 and only the time of
    // day is set here.
    calendar.clear();
    calendar.set(Calendar.HOUR_OF_DAY, hours);
    calendar.set(Calendar.MINUTE, minutes);
    calendar.set(Calendar.SECOND, seconds);
    return new Time(calendar.getTimeInMillis());
  }

  /**
   * Parse an "hh.mm.ss" time from the buffer into a date time value on January 1st 1970.
   */
  public static final DateTimeValue decodeTime(Calendar calendar,
                                               byte[] buffer,
                                               int offset,
                                               int length)
    throws SQLException
  {
    int hours = 0;
    int minutes = 0;
    int seconds = 0;
    
    // The layout is fixed at 8 bytes from offset. The separators at positions 2 and 5 are skipped
    // by the bare increments.
    hours += (buffer[offset++] & 0x0F) * 10;
    hours += (buffer[offset++] & 0x0F);
    ++offset;
    minutes += (buffer[offset++] & 0x0F) * 10;
    minutes += (buffer[offset++] & 0x0F);
    ++offset;
    seconds += (buffer[offset++] & 0x0F) * 10;
    seconds += (buffer[offset++] & 0x0F);

    // DB2 allows 24:00:00; that value is built with day 0 instead of day 1.
    int day = 0;
    if (!(hours == 24 && minutes == 0 && seconds == 0))
      day = 1;

    // For example, "13.05.42" gives day 1 at 13:05:42, while "24.00.00" gives day 0 at 24:00:00.
    return new DateTimeValue(1970, 0, day, hours, minutes, seconds, 0, calendar);  
  }

  /**
   * Return the contents of this object formatted as "hh:mm:ss".
   */
  private final String formatTimeString()
    throws SQLException
  {
    // charBuffer is reused and only grows. Each digit is rebuilt by OR-ing its low four bits with
    // '0', so 7 gives '7'. The separators become ':' instead of '.'.
    if (charBuffer.length < dataLength) charBuffer = new char[dataLength];
    charBuffer[0] = (char)((data[0] & 0x0F) | '0');
    charBuffer[1] = (char)((data[1] & 0x0F) | '0');
    charBuffer[2] = ':';
    charBuffer[3] = (char)((data[3] & 0x0F) | '0');
    charBuffer[4] = (char)((data[4] & 0x0F) | '0');
    charBuffer[5] = ':';
    charBuffer[6] = (char)((data[6] & 0x0F) | '0');
    charBuffer[7] = (char)((data[7] & 0x0F) | '0');
    return new String(charBuffer, 0, dataLength);
  }

  /**
   * Get the data in this element as a <code>java.sql.Time</code>, or <code>null</code> if the value is null.
   */
  @Override
  public Time getTime(int idx, MessageHolder context) throws SQLException
  {
    if (isNull)
      return null;
    return getTimeValue(null);
  }

  /**
   * Get the data in this element as a <code>java.sql.Time</code>, or <code>null</code> if the value is null.
   * 
   * @param idx - The position of this element in the resultset or parameter set (depending on the context).
   * @param calendar - The calendar to use when extracting date and time information. If null, the default
   *                   date and time object is used.
   */
  @Override
  public Time getTime(int idx, Calendar calendar, MessageHolder context) throws SQLException
  {
    if (isNull)
      return null;
    return getTimeValue(calendar);
  }

  /**
   * Get the data in this element as a date time value.
   */
  @Override
  public DateTimeValue getDateValue(int idx, MessageHolder context) throws SQLException
  {
    if (isNull)
      return null;
    return decodeTime(null, data, 0, dataLength);
  }

  /**
   * Get the data in this element as a date time value.
   *
   * @param calendar - The calendar to use when extracting date and time information. If null, the default
   *                   date and time object is used.
   */
  @Override
  public DateTimeValue getDateValue(int idx, Calendar calendar, MessageHolder context) throws SQLException
  {
    if (isNull)
      return null;
    return decodeTime(calendar, data, 0, dataLength);
  }

  /**
   * Get the data in this object as a <code>java.sql.Time</code>, or <code>null</code> if the value is null.
   */
  @Override
  public Object getObject() throws SQLException
  {
    if (isNull)
      return null;
    return getTimeValue(null);
  }

  /**
   * Return the string representation of the data included in this object.
   */
  @Override
  public String getString(int idx, MessageHolder context) throws SQLException
  {
    if (isNull)
      return null;
    return formatTimeString();
  }

  /**
   * Get a copy of the bytes held by this object. A 'position' of <code>-1</code> returns all bytes;
   * otherwise at most 'position' bytes are returned.
   */
  @Override
  public byte[] getBytes(int position, CcsidConverter encoder, MessageHolder context) throws SQLException
  {
    if (isNull)
      return null;

    // -1, or any position at or beyond dataLength, returns all bytes. With 8 bytes stored,
    // position 3 returns the 3 bytes "hh.".
    int maxLength = position == -1 || position >= dataLength ? dataLength : position;
    // A new array is returned, so callers cannot change this object's buffer.
    byte[] buffer = new byte[maxLength];
    System.arraycopy(data, 0, buffer, 0, maxLength);
    return buffer; 
  }

  /**
   * Set the data in this object. Calling setData with a type for which matchesType returns false is a
   * development error.
   */
  @Override
  public final void setData(int type, Object data) throws SQLException
  {
    // The type is checked before any field changes, so a rejected type leaves the value as it was.
    if (!matchesType(type))
      throw new SQLException("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");

    // Any stream state from an earlier value is dropped.
    isStream = false;
    stream = null;

    if (data == null)
      isNull = true;
    else
    {
      isNull = false;
      if (data instanceof byte[])
      {
        // A byte[] is copied as it is.
        byte[] buffer = (byte[])data;
        // A byte[] is stored as given, without checking the "hh.mm.ss" layout. The buffer grows to
        // fit and dataLength takes the array's length.
        if (buffer.length > this.data.length) this.data = new byte[buffer.length];
        System.arraycopy(buffer, 0, this.data, 0, buffer.length);
        dataLength = buffer.length;
      }
      else
      {
        // Timestamp and Time values are stored formatted as "hh.mm.ss".
        int hours = 0, minutes = 0, seconds = 0;
        // Only hours, minutes and seconds are kept; the date and fractional seconds are dropped.
        // Any other non-null object leaves all three at zero, stored as "00.00.00".
        if (data instanceof Timestamp)
        {
          Timestamp stamp = (Timestamp)data;
          hours = stamp.getHours();
          minutes = stamp.getMinutes();
          seconds = stamp.getSeconds();
        }                     
        else if (data instanceof Time)
        {
          Time stamp = (Time)data;
          hours = stamp.getHours();
          minutes = stamp.getMinutes();
          seconds = stamp.getSeconds();
        }
        // This writes into the existing buffer, which must hold 8 bytes.
        byte[] target = this.data;
        target[0] = CodepageConverter.DIGIT_TENS[hours];
        target[1] = CodepageConverter.DIGIT_UNITS[hours];
        target[2] = (byte)'.';
        target[3] = CodepageConverter.DIGIT_TENS[minutes];
        target[4] = CodepageConverter.DIGIT_UNITS[minutes];
        target[5] = (byte)'.';
        target[6] = CodepageConverter.DIGIT_TENS[seconds];
        target[7] = CodepageConverter.DIGIT_UNITS[seconds];
        dataLength = 8;
      }
    }
  }

  /**
   * Read the next row element from the provided reader into this object.
   * 
   * @param reader - The <code>DrdaPacketReader</code> to pull the data from.
   * @param columnDescriptor - The column descriptor describing the data in the reader.
   */
  public void readRowData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState columnDescriptor)
    throws SQLException, DRDAProtocolException
  {
    // Up to columnDescriptor.length bytes go straight into the buffer. dataLength takes the value
    // readBytes returns.
    dataLength = reader.readBytes(data, 0, columnDescriptor.length);
  }

  /**
   * Read the next parameter element from the provided reader into this object. If the descriptor's parameter
   * holds a different data value, that parameter's value is updated as well.
   *
   * @param reader - The <code>DrdaPacketReader</code> to pull the data from.
   * @param columnDescriptor - The column descriptor describing the data in the reader.
   */
  public void readParameterData(DrdaOverflowReader request,
                                DrdaPacketReader reader,
                                DrdaRequestState columnDescriptor)
    throws SQLException, DRDAProtocolException
  {
    // Type 35 is read as raw bytes; anything else is read as a date time value.
    if (columnDescriptor.dataType.sqlType == 0x23)
    {
      dataLength = columnDescriptor.dataType.readBytes(reader, columnDescriptor, data, 0, columnDescriptor.length);
      if (columnDescriptor.dbInfo.getObject() != this)
      {
        byte[] buffer = data;
        // The parameter gets an array of exactly dataLength bytes, copied when the buffer is
        // larger.
        if (buffer.length != dataLength)
        {
          buffer = new byte[dataLength];
          System.arraycopy(this.data, 0, buffer, 0, dataLength);
        }
        columnDescriptor.dbInfo.setValue(2, buffer);
      }
    }
    else
    {
      DateTimeValue value = columnDescriptor.dataType.readTime(reader, columnDescriptor);
      // When the parameter holds this object, the value is re-encoded in place as "hh.mm.ss".
      if (columnDescriptor.dbInfo.getObject() != this)
        columnDescriptor.dbInfo.setValue(value);
      else
        encodeTime(value, data, 0, dataLength);
    }
  }

  /**
   * Write this data value to the provided writer, according to the column descriptor.
   *  
   * @param writer - The <code>DrdaOutputStream</code> which will write this element to the database.
   * @param columnDescriptor - The description of this element according to the database.
   */
  public final void writeParameterData(DrdaOverflowReader request,
                                       DrdaOutputStream writer,
                                       DrdaRequestState columnDescriptor)
    throws SQLException, DRDAProtocolException
  {
    // writeBoolean writes the null indicator first, and the value follows only when it returns
    // false. Date-time targets get the bytes through decodeTime, so they must hold the "hh.mm.ss"
    // layout.
    if (!DrdaDataTypes.writeBoolean(writer, isNull))
    {
      // Types 34 and 35 get the raw bytes; all other types get a date time value.
      if (0x23 != columnDescriptor.dataType.sqlType && 0x22 != columnDescriptor.dataType.sqlType)
        columnDescriptor.dataType.writeTime(request, writer, columnDescriptor, decodeTime(null, data, 0, dataLength));
      else
        columnDescriptor.dataType.writeBytes(request, writer, columnDescriptor, data, 0, dataLength);
    }
  }

  /**
   * Return the number of bytes required to send the current value of this column. The answer returned should
   * be in bytes.
   */
  public final int getLength() throws SQLException
  {
    // This is the length of the stored bytes, 8 for values set from Time or Timestamp.
    return dataLength;
  }

  /**
   * Return the number of bytes required to send the current value of this column. The answer returned should
   * be in bytes.
   *
   * @param encoder - The <code>CcsidConverter</code> to use when converting from a string to bytes.
   */
  public final int convertStream(CcsidConverter encoder) throws SQLException
  {
    // The stored bytes are already in wire form, so the encoder is not used.
    return dataLength;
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

  /**
   * Check whether or not the provided sqlType matches this object.
   */
  @Override
  public final boolean matchesType(int sqlType)
  {
    // setData rejects any type for which this returns false.
    return (sqlType == typeCode) || (sqlType == 0x0c);
  }
}
