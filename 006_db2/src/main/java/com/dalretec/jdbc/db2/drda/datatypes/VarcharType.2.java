/*
 * Maps Java values onto a DRDA VARCHAR column and back. Every value written is a length prefix
 * followed by the value's data: numbers, booleans, decimals and date/time values are first turned
 * into text and sent through writeString, encoded in the type's sbcsCcsid. Reads take their count
 * from the wire prefix and decode with the column's own ccsid. writeDescriptor writes the column's
 * 3-byte descriptor entry, or hands the column to a LOB type when the value is streamed or longer
 * than maxLength. resolveType sends binary data and some CCSIDs to other registered types.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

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

public class VarcharType extends AbstractVarBinaryType {
   private static String revision= "$Revision: #3 $";
   /**
    * Starts as the shared DrdaConstants.charBuffer. writeDouble swaps in a private 32-char array
    * only when that buffer is shorter than 32, and later doubles on this instance reuse it.
    */
   private char[] buffer = DrdaConstants.charBuffer;

   public VarcharType(DrdaConfig config) {
      super(config, (short)50, 448, "VARCHAR", 12);
      this.variableLength = true;
      this.fixedLength = false;
      // The long-row inline length is checked first, so it wins over the wide-row one.
      if (this.types.supportsLongRows()) {
         this.inlineLength = 32740;
      } else if (this.types.supportsWideRows()) {
         this.inlineLength = 32700;
      } else {
         this.inlineLength = 32672;
      }

      // The write methods reject any value longer than maxLength, and writeDescriptor moves such a
      // value to a LOB type; the descriptor itself advertises inlineLength, not maxLength.
      this.maxLength = 32767;
      // Type codes and CCSIDs come from the shared types table, so every write encodes in
      // sbcsCcsid while reads decode in each column's ccsid.
      this.typeCode = this.types.typeCode;
      this.nullableTypeCode = this.types.nullableTypeCode;
      this.mixedCcsid = this.types.mixedCcsid;
      this.sbcsCcsid = this.types.sbcsCcsid;
   }

   @Override
   public DrdaDataTypes resolveType(boolean binary, int length, int ccsid) {
      if (binary) {
         return this.types.lookupType(40);
      } else {
         switch(ccsid) {
         case 943:
         case 1386:
            return this.types.lookupType(62);
         case 1200:
            return this.types.lookupType(56);
         case 1208:
            return this.types.lookupType(62);
         default:
            return this;
         }
      }
   }

   @Override
   public DB2DataValue createData(DrdaColumnDescriptor column) {
      // The value holder gets the driver config and the column's level, the same level that
      // writeBoolean tests.
      return new Db2DataImpl(((BaseDriverContext)this.types.driverContext).config, column.level);
   }

   @Override
   public final int readChars(DrdaReader reader, DrdaColumnDescriptor column, char[] chars, int offset, int length) throws Db2Exception, SQLException {
      // The character count comes from the length prefix on the wire, not from the length
      // argument.
      return reader.readChars(chars, offset, reader.readLength(), column.ccsid);
   }

   @Override
   public final void writeChars(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, char[] chars, int offset, int length) throws Db2Exception, SQLException {
      // The check counts chars, and the prefix written is that char count.
      if (length > this.maxLength) {
         throw this.lengthError();
      } else {
         writer.writeLength(length);
         writer.writeChars(chars, offset, length, this.sbcsCcsid);
      }
   }

   @Override
   public final String readString(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
      return reader.readString(reader.readLength(), column.ccsid);
   }

   @Override
   public final void writeString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, String value) throws Db2Exception, SQLException {
      if (value.length() > this.maxLength) {
         throw this.lengthError();
      } else {
         writer.writeLength(value.length());
         writer.writeString(value, this.sbcsCcsid);
      }
   }

   @Override
   public final int readBytes(DrdaReader reader, DrdaColumnDescriptor column, byte[] bytes, int offset, int length) throws Db2Exception, SQLException {
      // The prefix is read as a short and gives both how many bytes are copied into the array and
      // the count that is returned.
      short byteCount = reader.readLength();
      reader.readBytes(bytes, offset, byteCount);
      return byteCount;
   }

   @Override
   public final void writeRawBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte[] bytes, int offset, int length) throws Db2Exception, SQLException {
      if (length > this.maxLength) {
         throw this.lengthError();
      } else {
         writer.writeLength(length);
         writer.writeBytes(bytes, offset, length);
      }
   }

   @Override
   public final void writeTruncated(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, DateTimeValue value) throws SQLException, Db2Exception {
      // The first 10 characters of the value's text are kept. A value whose text is shorter than
      // 10 characters makes substring throw StringIndexOutOfBoundsException.
      this.writeString(request, writer, column, value.toString().substring(0, 10));
   }

   @Override
   public final void writeDbValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, DateTimeValue value) throws SQLException, Db2Exception {
      this.writeString(request, writer, column, value.toTimeString());
   }

   @Override
   public final void writeDbString(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, DateTimeValue value) throws SQLException, Db2Exception {
      this.writeString(request, writer, column, value.toString());
   }

   @Override
   public final void writeBoolean(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, boolean value) throws SQLException, Db2Exception {
      // Columns below level 5 get the one-letter forms "t"/"f"; from level 5 on they get
      // "true"/"false".
      if (column.level < 5) {
         this.writeString(request, writer, column, value ? "t" : "f");
      } else {
         this.writeString(request, writer, column, Boolean.toString(value));
      }

   }

   @Override
   public final void writeByte(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte value) throws SQLException, Db2Exception {
      this.writeString(request, writer, column, Byte.toString(value));
   }

   @Override
   public final void writeShort(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, short value) throws SQLException, Db2Exception {
      this.writeString(request, writer, column, Short.toString(value));
   }

   @Override
   public final void writeInt(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, int value) throws SQLException, Db2Exception {
      this.writeString(request, writer, column, Integer.toString(value));
   }

   @Override
   public final void writeLong(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, long value) throws SQLException, Db2Exception {
      this.writeString(request, writer, column, Long.toString(value));
   }

   @Override
   public final void writeFloat(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, float value) throws SQLException, Db2Exception {
      this.writeString(request, writer, column, Float.toString(value));
   }

   @Override
   public final void writeDouble(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, double value) throws SQLException, Db2Exception {
      // When the config asks for plain doubles, Double.toString is used; otherwise
      // Db2DoubleFormatter formats the value into the reusable buffer.
      if (((BaseDriverContext)this.types.driverContext).config.usesPlainDouble()) {
         this.writeString(request, writer, column, Double.toString(value));
      } else {
         if (this.buffer.length < 32) {
            this.buffer = new char[32];
         }

         this.writeString(request, writer, column, Db2DoubleFormatter.format(value, this.buffer));
      }

   }

   @Override
   public final void writeDecimal(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, BigDecimal value) throws SQLException, Db2Exception {
      this.writeString(request, writer, column, value.toString());
   }

   @Override
   public boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor column, DB2DataValue data, byte[] descriptor, int offset, boolean checkValue) throws Db2Exception, SQLException {
      // The value is examined only when checkValue is set and the data holds a non-null value;
      // otherwise only the 3 descriptor bytes are written.
      if (checkValue && data != null && !data.isNull()) {
         boolean useLob = false;
         int length = data.getLength();
         // A length of -1 means the length is unknown. A stream goes the LOB route only if
         // locators are supported and the request is not a DrdaResponse; otherwise matchesType
         // supplies the length.
         if (length == -1) {
            if (this.types.supportsLocators && data.hasStream() && !(request instanceof DrdaResponse)) {
               useLob = true;
            } else {
               length = data.matchesType(this.sbcsCcsid);
            }
         }

         // values too long for VARCHAR are described as a LOB column instead
         if (useLob || length > this.maxLength) {
            // The cast means the request must also be a ConnectionContext. Type 203 then takes
            // over the column's length fields and its descriptor bytes, and returning true tells
            // the caller the column was redescribed.
            request.hasLobData = true;
            column.lobType = ((ConnectionContext)request).dataTypes.lookupType(203);
            column.lobType.setLengthFields(column, column.lobType.inlineLength, 0, 0, length);
            column.lobType.writeDescriptor(request, column, data, descriptor, offset, checkValue);
            return true;
         }
      }

      // Byte 0 is the descriptor code, plus 1 when the column is nullable and noNullFlag is off.
      // Bytes 1-2 hold inlineLength big-endian; for 32740 (0x7FE4) they are 0x7F and 0xE4.
      descriptor[offset] = (byte)(((DrdaDataTypes)column.lobType).descriptorCode + (!this.noNullFlag && column.nullable ? 1 : 0));
      descriptor[offset + 1] = (byte)(column.lobType.inlineLength >> 8 & 255);
      descriptor[offset + 2] = (byte)(column.lobType.inlineLength & 255);
      return false;
   }
}
