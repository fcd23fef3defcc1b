/*
 * Decodes a 7- or 11-byte timestamp held in data into year, month, day, time and nanosecond
 * fields, and turns them into either text or a java.sql.Timestamp. Fields are decoded on demand
 * through decodeFields. getString caches its unlimited result in cachedValue with cachedType 10,
 * and getTimestamp caches its result with cachedType 13. Because both share the one slot, only the
 * most recent kind stays cached.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.oracleutil.DigitFormatter;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/* accessor for Timestamp
 */
public class OracleTimestampValue extends OracleDateAccessor2
{
  private static String footprint = "$Revision: #4 $";

  int nanos;

  public OracleTimestampValue (OracleTimestampValue oldValue)
  {
    super(oldValue);
  }

  public OracleTimestampValue (OracleImplConnection connection, BindInfo bindInfo)
  {
    // Uses internal type 157 and an arraySize of 11 when none is given.
    super(connection, 157, bindInfo, 11);
    sqlType = bindInfo.getSqlType();
  }

  public OracleTimestampValue (OracleImplConnection connection, int internalType, BindInfo bindInfo, int arraySize)
  {
    super(connection, internalType, bindInfo, arraySize);
    sqlType = bindInfo.getSqlType();
  }

  @Override
  public BaseAccessor copy() throws SQLException
  {
    return new OracleTimestampValue(this);
  }

  @Override
  void decodeFields()
  {
    byte[] buffer = data; int length = dataLength;
    // The year comes from two excess-100 bytes, century first, then year within the century, each
    // read as unsigned.
    year = ((buffer[0]>=0 ? buffer[0] : 256 + buffer[0]) - 100) * 100 +
           ((buffer[1]>=0 ? buffer[1] : 256 + buffer[1]) - 100);
    month = buffer[2]-1; day = buffer[3];
    // Month, hour, minute and second are stored one higher, so 1 is subtracted; the month ends up
    // zero-based, as Calendar expects.
    hour = buffer[4]-1; minute = buffer[5]-1; second = buffer[6]-1;
    // When present, bytes 7 to 10 form the nanoseconds big-endian; for example, 0, 0, 1, 0 gives
    // 256.
    if (length > 7)
      nanos =
        ((buffer[7]>=0 ? buffer[7] : 256 + buffer[7]) << 24) +
        ((buffer[8]>=0 ? buffer[8] : 256 + buffer[8]) << 16) +
        ((buffer[9]>=0 ? buffer[9] : 256 + buffer[9]) << 8) +
         (buffer[10]>=0? buffer[10]: 256 + buffer[10]) << 0;
    else
      nanos = 0;
  }

  // Accessor methods

  @Override
  public String getString(int length, Binder binder) throws SQLException
  {
    if (isNull)
      return null;
    else {
      String result;
      int maxLen = length & 0x7fffffff;  // mask out the high bit

      if (maxLen==Integer.MAX_VALUE) {
        // no limit on length
        if (cachedType==10)
          result = (String)cachedValue;
        else {
          result = formatString();
          cachedValue = result;
          cachedType = 10;
        }
      } else {
        // limited length
        if (cachedType==10)
          result = (String)cachedValue;
        else {
          result = formatString();
        }

        if (maxLen < result.length())
          result = result.substring(0, maxLen);
      }
      return result;
    }
  }

  @Override
  String formatString()
  {
    decodeFields();

    // Formats into the connection's shared char buffer, which is copied into a new String at the
    // end.
    char[] tempBuffer = connection.charBuffer;
    int offset = 0, len;

    // The year is zero-padded to at least 4 digits and widens to 5 or 6 digits for larger values.
    if (year <= 9999)
      len = 4;
    else if (year <= 99999)
      len = 5;
    else
      len = 6;

    offset = DigitFormatter.appendPadded(tempBuffer, offset, year, len);
    tempBuffer[offset++] = '-';
    offset = DigitFormatter.append(tempBuffer, offset, month + 1);
    tempBuffer[offset++] = '-';
    offset = DigitFormatter.append(tempBuffer, offset, day);
    tempBuffer[offset++] = ' ';
    offset = DigitFormatter.append(tempBuffer, offset, hour);
    tempBuffer[offset++] = ':';
    offset = DigitFormatter.append(tempBuffer, offset, minute);
    tempBuffer[offset++] = ':';
    offset = DigitFormatter.append(tempBuffer, offset, second);
    tempBuffer[offset++] = '.';
    // Nanos are padded to 9 digits and trailing zeros are dropped, so 500000000 prints as .5 and
    // zero prints as .0. The trimming loop stops before the dot, because a positive value has at
    // least one non-zero digit.
    if (nanos > 0) {
      offset = DigitFormatter.appendPadded(tempBuffer, offset, nanos, 9);
      while (tempBuffer[offset-1] == 48)  // trim trailing zeros
        offset--;
    }
    else
      tempBuffer[offset++] = '0';

    return new String(tempBuffer, 0, offset);
  }

  @Override
  public Timestamp getTimestamp(Binder binder)
  {
    if (isNull)
      return null;
    else if (cachedType==13)
      return (Timestamp)cachedValue;
    else {
      decodeFields();
      Calendar cal = getCalendar();
      cal.clear();

      int era = GregorianCalendar.AD;
      // A negative year becomes a positive year in the BC era; this overwrites the year field,
      // which decodeFields recomputes on the next call.
      if (year < 0) {
        year = -year;
        era = GregorianCalendar.BC;
      }
      cal.set(year, month, day, hour, minute, second);
      cal.set(GregorianCalendar.ERA, era);

      Timestamp result = new Timestamp(cal.getTimeInMillis());
      // setNanos replaces the sub-second part of the millisecond time.
      result.setNanos(nanos);
      cachedValue = result;
      cachedType = 13;

      return result;
    }
  }

  @Override
  public Timestamp getTimestampUsing(Calendar cal, Binder binder) throws SQLException
  {
    if (isNull)
      return null;
    else {
      // Uses the caller's calendar, with no era handling and no caching.
      decodeFields();
      cal.clear();
      cal.set(year, month, day, hour, minute, second);

      Timestamp result = new Timestamp(cal.getTimeInMillis());
      result.setNanos(nanos);

      return result;
    }
  }
}
