/*
 * Maps Java values onto a DRDA VARGRAPHIC column, whose lengths on the wire count two-byte units
 * while the buffers hold bytes. Reads shift the prefix left by one to get a byte count, and byte
 * writes shift right by one to write the prefix. String and char writes check and prefix the
 * character count. Streams and locator sources are copied straight into the writer's buffer.
 * Non-text values become strings through writeString, as in VarcharType. writeDescriptor writes
 * the 3-byte descriptor entry or hands oversized or streamed values to LOB type 205.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2ByteSource;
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

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

public class VargraphicType extends AbstractVarBinaryType {
   private static String revision= "$Revision: #2 $";
   /**
    * Shared DrdaConstants.charBuffer until writeDouble needs at least 32 chars; it is then
    * replaced by a private array.
    */
   private char[] buffer = DrdaConstants.charBuffer;

   public VargraphicType(DrdaConfig config) {
      super(config, (short)56, 464, "VARGRAPHIC", config.useVarcharSqlType ? 12 : -9);
      this.graphic = true;
      this.variableLength = true;
      this.fixedLength = false;
      // Only long-row support changes the inline length here; wide-row support is not checked.
      if (this.types.supportsLongRows()) {
         this.inlineLength = 16369;
      } else {
         this.inlineLength = 16336;
      }

      // 16383 units are 32766 bytes, and 32766 is the limit the byte-oriented writes and
      // writeDescriptor compare against.
      this.maxLength = 16383;
      this.typeCode = this.types.graphicTypeCode;
      this.nullableTypeCode = this.types.nullableGraphicTypeCode;
      this.mixedCcsid = this.types.graphicMixedCcsid;
      this.sbcsCcsid = this.types.graphicSbcsCcsid;
   }

   @Override
   public DB2DataValue createData(DrdaColumnDescriptor column) {
      return new Db2DataImpl(((BaseDriverContext)this.types.driverContext).config, column.level);
   }

   @Override
   public final int readChars(DrdaReader reader, DrdaColumnDescriptor column, char[] chars, int offset, int length) throws Db2Exception, SQLException {
      // The prefix counts two-byte units, so a prefix of 5 reads 10 bytes. The length argument is
      // not consulted.
      return reader.readChars(chars, offset, reader.readLength() << 1, column.ccsid);
   }

   @Override
   public final void writeChars(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, char[] chars, int offset, int length) throws Db2Exception, SQLException {
      // Strings and char arrays are checked and prefixed by char count, not byte count.
      if (length > this.maxLength) {
         throw this.lengthError();
      } else {
         writer.writeLength(length);
         writer.writeChars(chars, offset, length, this.sbcsCcsid);
      }
   }

   @Override
   public final String readString(DrdaReader reader, DrdaColumnDescriptor column) throws Db2Exception, SQLException {
      return reader.readString(reader.readLength() << 1, column.ccsid);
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
      // A prefix of 7 copies 14 bytes and returns 14.
      int byteCount = reader.readLength() << 1;
      reader.readBytes(bytes, offset, byteCount);
      return byteCount;
   }

   @Override
   public final void writeRawBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte[] bytes, int offset, int length) throws Db2Exception, SQLException {
      // Byte lengths are halved for the prefix, so 10 bytes write a prefix of 5. Anything over
      // 32766 bytes is rejected.
      if (length > this.maxLength << 1) {
         throw this.lengthError();
      } else {
         writer.writeLength(length >> 1);
         writer.writeBytes(bytes, offset, length);
      }
   }

   @Override
   public final void writeBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, byte[] bytes, int offset, int length) throws Db2Exception, SQLException {
      // Same checks and layout as writeRawBytes.
      if (length > this.maxLength << 1) {
         throw this.lengthError();
      } else {
         writer.writeLength(length >> 1);
         writer.writeBytes(bytes, offset, length);
      }
   }

   @Override
   public final void writeStream(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, InputStream in) throws SQLException, Db2Exception {
      try {
         // 32769 bytes cover a 2-byte prefix, 32766 data bytes and one extra byte that shows the
         // value is too long.
         writer.ensureCapacity((this.maxLength << 1) + 3);
         // A mark with Integer.MAX_VALUE as its limit is set only on streams that support it.
         if (in.markSupported()) {
            in.mark(Integer.MAX_VALUE);
         }

         int start = writer.position;
         // The prefix is written as 0 here because the stream's length is known only after
         // reading; it is filled in below from start.
         writer.writeLength(0);
         int maxBytes = this.maxLength << 1;
         int total = 0;

         // reads one byte past the limit to detect values that are too long
         do {
            int read;
            // Each read goes straight into the writer's buffer and asks only for what is left up
            // to the limit. End of stream leaves the loop early.
            if ((read = in.read(writer.buffer, writer.position, maxBytes + 1 - total)) == -1) {
               break;
            }

            total += read;
            writer.position += read;
            writer.length += read;
         } while(total < maxBytes + 1);

         // total can reach maxBytes + 1 only when the stream held more than 32766 bytes.
         if (total == maxBytes + 1) {
            throw this.lengthError();
         }

         // The writer moves back to the prefix, stores half the byte count, then moves forward
         // past the data. A 6-byte stream gets prefix 3.
         writer.position = start;
         writer.setLengthField(total >> 1);
         writer.position += total;
      } catch (IOException e) {
         throw ((BaseDriverContext)this.types.driverContext).errors.wrap(e);
      }
   }

   @Override
   public void writeLocator(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, Db2ByteSource source) throws SQLException, Db2Exception {
      // The source length is cast to int and halved for the unit check. 32768 bytes give 16384 and
      // are rejected; 32766 give 16383 and pass.
      int byteCount = (int)source.length();
      if (byteCount >> 1 > this.maxLength) {
         throw this.lengthError();
      } else {
         writer.ensureCapacity(byteCount + 2);
         writer.writeLength(byteCount >> 1);
         // getBytes fills the writer's buffer directly, so position and length have to be advanced
         // by hand afterwards.
         source.getBytes(0L, writer.buffer, writer.position, byteCount);
         writer.position += byteCount;
         writer.length += byteCount;
      }
   }

   @Override
   public void writeLocatorBytes(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, Db2ByteSource source) throws SQLException, Db2Exception {
      // Identical to writeLocator: halved-length check, 2 extra bytes reserved for the prefix,
      // then a direct copy.
      int byteCount = (int)source.length();
      if (byteCount >> 1 > this.maxLength) {
         throw this.lengthError();
      } else {
         writer.ensureCapacity(byteCount + 2);
         writer.writeLength(byteCount >> 1);
         source.getBytes(0L, writer.buffer, writer.position, byteCount);
         writer.position += byteCount;
         writer.length += byteCount;
      }
   }

   @Override
   public final void writeTruncated(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, DateTimeValue value) throws SQLException, Db2Exception {
      // The first 10 characters of the value's text are kept; shorter text makes substring throw.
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
      // Level below 5 sends "t"/"f"; otherwise "true"/"false".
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
      // Plain doubles use Double.toString; otherwise Db2DoubleFormatter writes into the reusable
      // buffer.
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
      // The value is examined only when checkValue is set and it is non-null; otherwise just the
      // descriptor bytes are written.
      if (checkValue && data != null && !data.isNull()) {
         boolean useLob = false;
         int length = data.getLength();
         // With length -1 a stream goes to a LOB when locators are supported and the request is
         // not a DrdaResponse; otherwise matchesType supplies the length.
         if (length == -1) {
            if (this.types.supportsLocators && data.hasStream() && !(request instanceof DrdaResponse)) {
               useLob = true;
            } else {
               length = data.matchesType(this.sbcsCcsid);
            }
         }

         // values too long for VARGRAPHIC are described as a LOB column instead
         if (useLob || length > this.maxLength << 1) {
            // The request must also be a ConnectionContext. Type 205 takes over the length fields
            // and writes the descriptor itself, and true reports the switch.
            request.hasLobData = true;
            column.lobType = ((ConnectionContext)request).dataTypes.lookupType(205);
            column.lobType.setLengthFields(column, column.lobType.inlineLength, 0, 0, length);
            column.lobType.writeDescriptor(request, column, data, descriptor, offset, checkValue);
            return true;
         }
      }

      // Byte 0 is the descriptor code, plus 1 when the column is nullable and noNullFlag is off.
      // Bytes 1-2 hold inlineLength big-endian; for 16369 (0x3FF1) they are 0x3F and 0xF1.
      descriptor[offset] = (byte)(((DrdaDataTypes)column.lobType).descriptorCode + (!this.noNullFlag && column.nullable ? 1 : 0));
      descriptor[offset + 1] = (byte)(column.lobType.inlineLength >> 8 & 255);
      descriptor[offset + 2] = (byte)(column.lobType.inlineLength & 255);
      return false;
   }
}
