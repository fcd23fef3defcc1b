/*
 * Turns Java values into fixed-length character column data and reads such columns back, using the
 * CHAR encoder and CCSIDs from the configuration. Most typed writers convert their value to text
 * and call writeString. writeString, writeChars and writeBytes each write the value's bytes and
 * then pad with encoded blanks up to column.length, or fail with a truncation error. The padding
 * comes from a blank buffer built on first use. Readers pass the column's length and charset to
 * the DrdaReader. writeNullable either writes this type's three-byte descriptor or retypes the
 * column through the connection's type factory and lets the new type write it.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.Db2DataImpl;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaResponse;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;
import com.dalretec.jdbc.db2base.DateTimeValue;
import com.dalretec.jdbc.db2base.Db2DoubleFormatter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Arrays;

public class DrdaCharType extends DrdaDataType
{
    private static String revision = "$Revision: #2 $";

   /**
    * Work array for Db2DoubleFormatter. It starts as DrdaConstants.blanks, is replaced by a new
    * 32-char array when that is shorter than 32, and is then reused by later writeDouble calls on
    * this instance.
    */
   private char[] scratch = DrdaConstants.blanks;

   /**
    * maxLength is 32765 when the configuration supports large rows and 254 otherwise, and the
    * default length starts at that limit.
    */
   public DrdaCharType(
           DrdaConfig pConfig
   )
   {
      super(pConfig, (short) 60, 452, "CHAR", java.sql.Types.CHAR);
      fixedLength = true;
      variableLength = false;
      if (config.supportsLargeRows()) {
          maxLength = 32765;
      } else {
          maxLength = 254;
      }
      length = maxLength;
      sbcsCcsid = config.charSbcs;
      mixedCcsid = config.charMixed;
      dbcsCcsid = config.charDbcs;
      encoder = config.charEncoder;
   }

   @Override
   protected void fillBlank()
   {
      try {
          CharEncoder enc = encoder;
          char[] blank = new char[maxLength];
          Arrays.fill(blank, ' ');
          buffer = enc.encode(blank, 0, maxLength);
      } catch (Exception e) {
          buffer = new byte[maxLength];
          Arrays.fill(buffer, (byte)' ');
      }
   }

   @Override
   public DB2DataValue createDataType(DrdaColumnDescriptor column)
   {
      // The value holder is sized to the column's declared length.
      return (new Db2DataImpl(((BaseDriverContext)config.baseContext).dbInfo, column.length));
   }

   /**
    * Different ccsid, use different type.
    */
   @Override
   public DrdaDataTypes typeForCcsid(boolean sbcs, int sbcsCcsid, int mixedCcsid)
   {
      // The sbcs flag wins and gives type 38. Otherwise a mixed CCSID of 1200 or 1386 gives type
      // 54, and any other CCSID keeps this instance.
      if (sbcs) {
          return config.typeFor(38);
      } else if (mixedCcsid == 1200 || mixedCcsid == 1386) {
          return config.typeFor(54);
      }
      return this;
   }
   /**
    * Read a character string.
    */
   @Override
   public final String readValue(
           DrdaReader pReader,
           DrdaColumnDescriptor column) throws Db2Exception, SQLException
   {
      // Length and charset come from the column descriptor, so one instance serves CHAR columns of
      // any declared length.
      return pReader.readString(column.length, column.charset);
   }

   @Override
   public final void writeString(
           DrdaRequest pRequest,
           DrdaWriter pWriter,
           DrdaColumnDescriptor column,
           String pValue) throws Db2Exception, SQLException
   {
      // The count returned by encodeString is taken as the encoded byte length, and the rest of
      // column.length is filled with blanks. In a CHAR(10) column, a value that encodes to 7 bytes
      // gives count 3, so 3 blank bytes follow. A value that encodes to 12 bytes gives -2 and a
      // truncation error, which is raised only after encodeString has run.
      int count = pWriter.encodeString(pValue, encoder);
      count = column.length - count;
      if (count < 0) {
         throw truncationError();
      }
      if (count > 0) {
          if (buffer == null) {
              fillBlank();
          }
          pWriter.writeBytes(buffer, 0, count);
      }
   }

   @Override
   public final int readChars(
           DrdaReader pReader,
           DrdaColumnDescriptor column,
           char[] pBuffer,
           int offset,
           int length
   ) throws Db2Exception, SQLException
   {
      // The reader is asked for column.length chars at offset, decoded with the column charset;
      // the length argument is not passed on.
      return (pReader.readChars(pBuffer, offset, column.length, column.charset));
   }

   @Override
   public final void writeChars(
           DrdaRequest pRequest,
           DrdaWriter pWriter,
           DrdaColumnDescriptor column,
           char[] pBuffer,
           int offset,
           int pLength
   ) throws Db2Exception, SQLException
   {
       // Applies the same pad-or-fail rule as writeString to pBuffer[offset, offset + pLength).
       int count = pWriter.encodeChars(pBuffer, offset, pLength, encoder);
       count = column.length - count;
       if (count < 0) {
           throw truncationError();
       }
       if (count > 0) {
           if (buffer == null) {
               fillBlank();
           }
           pWriter.writeBytes(buffer, 0, count);
       }
   }

   /**
    * Read the column's bytes.
    */
   @Override
   public final int readBytes(DrdaReader pReader,
                              DrdaColumnDescriptor column,
                              byte[] pBuffer,
                              int pStart,
                              int maxLength)
         throws Db2Exception, SQLException
   {
      return (pReader.readBytes(pBuffer, pStart, column.length));
   }

   /**
    * Write a byte array as a character string padded with blanks.
    */
   @Override
   public final void writeBytes(DrdaRequest pRequest,
                                DrdaWriter pWriter,
                                DrdaColumnDescriptor column,
                                byte[] pBuffer,
                                int pStart,
                                int pLength)
         throws Db2Exception, SQLException
   {
      // The bytes are sent without encoding, so the length check can come before any write. For
      // example, 4 bytes into CHAR(6) are followed by 2 blank bytes.
      if (pLength > column.length) {
          throw truncationError();
      }
      pWriter.writeBytes(pBuffer, pStart, pLength);
      pLength = column.length - pLength;
      if (pLength > 0) {
          if (buffer == null) {
              fillBlank();
          }
          pWriter.writeBytes(buffer, 0, pLength);
      }
   }

   @Override
   public final void writeObjectText(DrdaRequest pRequest,
                                     DrdaWriter pWriter,
                                     DrdaColumnDescriptor column,
                                     DateTimeValue pValue)
         throws SQLException, Db2Exception
   {
      // Keeps the first 10 characters of the text form. A text shorter than that makes substring
      // throw StringIndexOutOfBoundsException.
      writeString(pRequest, pWriter, column, pValue.toString().substring(0, 10));
   }

   @Override
   public final void writeObjectLength(DrdaRequest pRequest,
                                       DrdaWriter pWriter,
                                       DrdaColumnDescriptor column,
                                       DateTimeValue pValue)
         throws SQLException, Db2Exception
   {
      writeString(pRequest, pWriter, column, pValue.toDateText());
   }

   @Override
   public final void writeObjectString(DrdaRequest pRequest,
                                       DrdaWriter pWriter,
                                       DrdaColumnDescriptor column,
                                       DateTimeValue pValue)
         throws SQLException, Db2Exception
   {
      writeString(pRequest, pWriter, column, pValue.toString());
   }

   @Override
   public final void writeBoolean(DrdaRequest pRequest,
                                  DrdaWriter pWriter,
                                  DrdaColumnDescriptor column,
                                  boolean pValue)
         throws SQLException, Db2Exception
   {
      String svalue;
      // "false" needs 5 characters, so narrower columns get a single t or f. CHAR(4) receives t
      // plus padding, while CHAR(5) holds false exactly.
      if (column.length < 5) {
          svalue = pValue ? "t" : "f";
      } else {
          svalue = Boolean.toString(pValue);
      }
      writeString(pRequest, pWriter, column, svalue);
   }

   @Override
   public final void writeByte(DrdaRequest pRequest,
                               DrdaWriter pWriter,
                               DrdaColumnDescriptor column,
                               byte pValue)
         throws SQLException, Db2Exception
   {
      writeString(pRequest, pWriter, column, Byte.toString(pValue));
   }

   @Override
   public final void writeShort(DrdaRequest pRequest,
                                DrdaWriter pWriter,
                                DrdaColumnDescriptor column,
                                short pValue)
         throws SQLException, Db2Exception
   {
      writeString(pRequest, pWriter, column, Short.toString(pValue));
   }

   @Override
   public final void writeInt(DrdaRequest pRequest,
                              DrdaWriter pWriter,
                              DrdaColumnDescriptor column,
                              int pValue)
         throws SQLException, Db2Exception
   {
      // Integer.MIN_VALUE prints as 11 characters, so ints can overflow narrower columns.
      writeString(pRequest, pWriter, column, Integer.toString(pValue));
   }

   @Override
   public final void writeLong(DrdaRequest pRequest,
                               DrdaWriter pWriter,
                               DrdaColumnDescriptor column,
                               long pValue)
         throws SQLException, Db2Exception
   {
      writeString(pRequest, pWriter, column, Long.toString(pValue));
   }

   @Override
   public final void writeFloat(DrdaRequest pRequest,
                                DrdaWriter pWriter,
                                DrdaColumnDescriptor column,
                                float pValue)
         throws SQLException, Db2Exception
   {
      writeString(pRequest, pWriter, column, Float.toString(pValue));
   }

   @Override
   public final void writeDouble(DrdaRequest pRequest,
                                 DrdaWriter pWriter,
                                 DrdaColumnDescriptor column,
                                 double pValue)
         throws SQLException, Db2Exception
   {
       // The database info picks the text form: Java's Double.toString, or Db2DoubleFormatter
       // writing into scratch.
       if (((BaseDriverContext)config.baseContext).dbInfo.usesJavaDoubleString()) {
           writeString(pRequest, pWriter, column, Double.toString(pValue));
       } else {
           if (scratch.length < 32) {
               scratch = new char[32];
           }
           writeString(pRequest, pWriter, column,
                   Db2DoubleFormatter.format(pValue, scratch));
       }
   }

   @Override
   public final void writeDecimal(DrdaRequest pRequest,
                                  DrdaWriter pWriter,
                                  DrdaColumnDescriptor column,
                                  BigDecimal pValue)
         throws SQLException, Db2Exception
   {
      writeString(pRequest, pWriter, column, pValue.toString());
   }

   /**
    * Write the FDOCA descriptor data for nullable STRING types.
    */
   @Override
   public final boolean writeNullable(DrdaRequest pRequest,
                                      DrdaColumnDescriptor column,
                                      DB2DataValue dataValue,
                                      byte[] bytes,
                                      int offset,
                                      boolean pNullable)
         throws Db2Exception, SQLException
   {
      // Returns true when column.dataType has been replaced and the new type wrote the descriptor.
      // Returns false when this type wrote it. Without a null indicator, every nullable column is
      // moved to type 63.
      boolean useLong = (pNullable && config.noNullIndicator);

      if (!useLong && pNullable && dataValue != null && !dataValue.isNull()) {
         int length = dataValue.getLength();
         // A stream of unknown length (-1) is described with type 207 instead, but only when
         // locator descriptors are on and the request is not a DrdaResponse. Its length indicators
         // come from the new type's default length.
         if (length == -1 && config.useLocatorDescriptor && dataValue.hasStream() && !(pRequest instanceof DrdaResponse)) {
            column.dataType = ((ConnectionContext)pRequest).typeFactory.typeFor(207);
            column.dataType.setLengthIndicators(column, column.dataType.length, 0, 0, length);
            column.dataType.writeNullable(pRequest, column, dataValue, bytes, offset, pNullable);
            return true;
         }
         // Length unknown: get it by converting the stream.
         if (length == -1) {
            length = dataValue.convertStream(encoder);
         }
         // In a nullable CHAR(20) column, a value of length 3 stays with this type, while an empty
         // value or one of length 25 moves to type 63. Non-nullable columns never move.
         if (length < 1 || length > column.length) {
            useLong = true;
         }
      } else if (pNullable) {
         useLong = true;
      }

      if (useLong) {
         // Retyping casts pRequest to ConnectionContext, so it must be one here.
         column.dataType = ((ConnectionContext)pRequest).typeFactory.typeFor(63);
         column.dataType.writeNullable(pRequest, column, dataValue, bytes, offset, pNullable);
         return true;
      }

      // The descriptor is the type code, plus 1 when nullable and not in legacy mode, followed by
      // a 2-byte length, high byte first.
      bytes[offset] = (byte) (column.dataType.typeCode + (!legacyIndicator && column.nullable ? 1 : 0));
      // Example: column.length 300 (0x012C) writes 0x01 and then 0x2C.
      bytes[offset + 1] = (byte) (column.length >> 8);
      bytes[offset + 2] = (byte) column.length;

      return false;
   }

}
