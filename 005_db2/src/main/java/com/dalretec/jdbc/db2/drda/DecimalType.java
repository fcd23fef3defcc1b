package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.mysqlutil.VersionUtil;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.DrdaWriteContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

// ---------------------------------------------------------------------------
//	Class:		DecimalType
//
//	Purpose:	DECIMAL(x) Data Class
//
/**
 * DECIMAL(x) Data Class.
 */
// ---------------------------------------------------------------------------

public class DecimalType extends ColumnValue
{
  private static String footprint = "$Revision: #1 $";

	/////////////////////////////////////////////////////////////////////////
	//	INSTANCE VARIABLES
	/////////////////////////////////////////////////////////////////////////

	// Packed decimal value read from the reply message.

	byte packed[];			// Packed decimal
	/**
	 * Last byte of the value. toBigDecimal reads its high nibble as the sign and its low nibble as
	 * the final digit.
	 */
	byte signNibble;

	//////////////////////////////////////////////////////////////////
	//
	//	CONSTRUCTORS
	//
	//////////////////////////////////////////////////////////////////

	// Public New Class Constructor

	public DecimalType(DrdaContext connection)
	{
          super(connection);

		// Set ColumnValue data members.

		super.rowCount = 16;				// Required size
		super.columnCount = 488;		// Count column type
		hasData = false;					// No data for this column

		isInitialized = false;		// Not initialized
		isSuspended = false;		// Not suspended
	}

	////////////////////////////////////////////////////////////////////
	//
	//	INSTANCE METHODS
	//
	////////////////////////////////////////////////////////////////////

	//////////////////////////////////////////////////////////////////
	//
	// WRITE DATA TO REPLY_MESSAGE
	//
	//////////////////////////////////////////////////////////////////

	/**	DDM Insert Column
	 *
	 *	Insert a column's data into reply message.
	 */

	@Override
	public void writeRequest (DrdaOutputStream outStream, DrdaWriteContext e) throws DRDAProtocolException, SQLException
	{
      // Store the value back as a decimal.
      info.dbInfo.setValue(info.dbInfo.getBigDecimal(connection.errorFactory));

      // Obtain the required decimal representation
      java.math.BigDecimal param = info.dbInfo.getBigDecimal(connection.errorFactory);
      if (param.scale() > info.scale)
        param = param.setScale(info.scale, java.math.RoundingMode.DOWN);

      // Obtain the string representation
      StringBuilder buffer;
      // The steps below build a packed-decimal nibble string: digits padded to scale and
      // precision, then a sign letter.
      if (VersionUtil.getJavaVersion() >= 1.5)
        buffer = new StringBuilder(CodepageConverter.decimalToString(param));
      else
        buffer = new StringBuilder(param.toString());
    


      // Sign nibble C for non-negative and D for negative; for example, -12.5 becomes "-12.5D".
      if (buffer.charAt(0) == '-')
        buffer.append('D');
      else
        buffer.append('C');

      // Drops the point and minus sign: "-12.5D" becomes "125D".
      for (int i = 0; i < buffer.length(); i ++)
      {
        if (buffer.charAt(i) == '.' || buffer.charAt(i) =='-')
          buffer.deleteCharAt(i);
      }

      // Pads the fraction to the scale in info.scale by inserting '0' before the sign letter.
      // With scale 2, "125D" becomes "1250D". A value with more fraction digits than the scale
      // gets no padding.
      int zeros2add = info.scale - param.scale();
      int justBefore = buffer.length() - 1;
      for (int i = 0; i < zeros2add; i++)
      {
        buffer.insert(justBefore, 0);
      }

      // Left-pads to the precision in info.precision. With precision 5, "1250D" becomes
      // "01250D".
      zeros2add = info.precision - (buffer.length() - 1);

      for (int i = 0; i < zeros2add; i++)
      {
        buffer.insert(0, 0);
      }

      // An odd nibble count gets one more leading zero so the hex maps to whole bytes. "01250D" is
      // already even and gives 01 25 0D.
      if (buffer.length() % 2 != 0)
        buffer.insert(0, 0);

      // Update the database information
      info.dbInfo.setValue(2, CodepageConverter.hexToBytes(buffer));

      // Write the length of the value.
      outStream.writeLong (info.dbInfo.getBytes().length);

	}

	//////////////////////////////////////////////////////////////////
	//
	// READ DATA FROM REPLY_MESSAGE
	//
	//////////////////////////////////////////////////////////////////

	/**	DDM Extract Column
	 *
	 *	Extract a column's data from reply message and store it in the column info.
	 */

	@Override
	public void readResponse (DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException
	{
        // Read a numeric value.
        if (info.length < 1)
          throw new SQLException ("Invalid decimal precision: " + info.length);
        // The length is the precision. The last byte is read separately, so only length - 1
        // digit bytes come first. A precision below 1 is rejected above because it would make this
        // count negative.
        packed = connection.byteArrayCache.ensureCapacity(packed, info.length - 1);
        reader.inputStream.readBytes(packed, 0, info.length - 1);

        // Read the signed nibble.
        signNibble = reader.inputStream.readByte ();
	}

	/**
     * Constucts a BigDecimal object from the packed representation
     * of the data.
     *
     * @return a {@link java.math.BigDecimal} containing the same
     * data value as the packed representation.
     */
    private final BigDecimal toBigDecimal () throws DRDAProtocolException
    {
      StringBuilder decimalString = new StringBuilder(info.requestBuffer.decode(packed, 0, info.length - 1));
      // The byte is sign-extended when widened, but masking after the shift still isolates the
      // high nibble: 0xD5 gives 0xD, a negative value.
      switch ((signNibble >>> 4) & 0xF) {
        case 0x0D: // Negative number, do not discard sign
          decimalString.insert(0, '-');
          break;
        default:
      }
      // The low nibble becomes the last digit. Digits "1234" with byte 0xD5 and scale 2 give
      // -123.45.
      decimalString.append(String.valueOf(signNibble & 0xF));
      return new BigDecimal(new BigInteger(decimalString.toString()), info.flags);        
    }
    

	//////////////////////////////////////////////////////////////////
	//
	// COMMAND INTERFACE
	//
	//////////////////////////////////////////////////////////////////

	// Set length information

	@Override
	public void setLengths (int fdoca, int precision, int scale, long length)
	{
		info.precision = precision;
		// The display size is always precision plus 3, so precision 5 gives 8. Scale is kept in both
		// scale and flags.
		info.displaySize = info.precision + 3;

		info.length = info.precision;
		info.scale = scale;
		info.flags = info.scale;
	}

	// read header
	@Override
	public void readHeader (DrdaInputReader reader, DrdaReadContext context) throws DRDAProtocolException, SQLException
	{
		// Precision and scale each arrive as a single byte.
		info.precision = reader.inputStream.readByte ();
		info.scale = reader.inputStream.readByte ();
		info.flags = info.scale;
		info.length = info.precision;
		info.displaySize = info.precision + 3;
	}

	@Override
	public DataValue fetchRow (int forJdbcType, DrdaColumn  dc) throws DRDAProtocolException, SQLException
	{
		DataValue result = connection.valueFactory.newDecimalValue();
		result.setValue(toBigDecimal());

		return result;
	}

  @Override
  public void finish() throws DRDAProtocolException, SQLException
  {
    // Save the decimal value
    info.dbInfo.setValue(toBigDecimal());
  }

	// implements com.dalretec.db2util.IUtilCacheableArgs

	@Override
	public void initCache (IUtilCacheableArgs args)
	{
		super.initCache (args);
		// Starts empty; ensureCapacity sizes it on the first read and reuses it for later rows.
		packed = UtilByteArrayCache.EMPTY;
	}

	@Override
	public void releaseCache (IUtilCacheableArgs args)
        {
	   connection.byteArrayCache.release (packed);
        }

}
