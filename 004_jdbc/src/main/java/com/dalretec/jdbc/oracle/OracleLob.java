/*
 * Holds an object-typed value (type code 172) as raw bytes in a growable chunk buffer and decodes
 * those bytes only when a getter asks. readDefined and writeValue fill the buffer from the
 * network, and writeTo and readFrom serialize it together with the descriptor's schema name,
 * description and schema flag. The getters re-parse the buffer on each call through the static
 * readStructure, readArray and readColumn decoders. These recurse over struct attributes or array
 * elements to build StructValue and ArrayDatum trees, and OracleNullValue stands in for absent
 * parts. Every PacketReader or PacketReader2 read ends by running the ProtocolStep from
 * setCallback, so setCallback must come first.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.ArrayValue;
import com.dalretec.jdbc.oraclebase.ColumnContext;
import com.dalretec.jdbc.oraclebase.LobValue;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.OracleDataOutput;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.OracleObjectBase;
import com.dalretec.jdbc.oraclebase.OracleStruct;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.NetInputReader;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.ChunkBuffer;
import com.dalretec.oracleutil.NetException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Clob;
import java.sql.SQLException;

public class OracleLob
  extends LobValue
  implements ValueAccessor, OpaqueValue
{
  private static String footprint =
    "$Revision: #8 $";
  /**
   * Shape used to decode the buffer; when null, getObject falls back to getClob, and getArray and
   * getCursorAt reject the value.
   */
  private TypeDescriptor typeDescriptor;
  /**
   * Carried through copies and writeTo; the getters pass it to the decoders as their last argument
   * (omitFlag), not as their schemaFlag parameter.
   */
  boolean schemaFlag;
  /**
   * Set only by setTypeDescriptor; the copy constructor and copyFrom assign typeDescriptor
   * directly and leave this flag as it was.
   */
  boolean xmlType;
  /**
   * Step run on the reader after readDefined or readRaw has consumed this value's bytes.
   */
  ProtocolStep sink;
  /** The converter a cursor hands over for the value's text; the decoders below use the connection's. */
  CharConverter charConverter;

  public void assignFrom(CharConverter converter)
  {
    this.charConverter = converter;
  }

  /**
   * Copies the null flag, descriptor and schema flag; the buffer's bytes are not touched here,
   * unlike in copyFrom.
   */
  public OracleLob(OracleLob other)
  {
    super(((BaseAccessor)other).context, ((BaseAccessor)other).typeCode);
    this.isNull = ((BaseAccessor)other).isNull;
    this.typeDescriptor = other.typeDescriptor;
    this.schemaFlag = other.schemaFlag;
  }

  /**
   * Starts with an empty buffer whose only bound is Integer.MAX_VALUE; the bind info is not
   * consulted.
   */
  public OracleLob(OracleImplConnection connection, BindInfo info)
  {
    super(((OracleConnection)connection).context, 172);
    this.buffer = new ChunkBuffer(Integer.MAX_VALUE);
  }

  @Override
  public boolean isXmlType()
  {
    return this.xmlType;
  }

  public TypeDescriptor getTypeDescriptor()
  {
    return this.typeDescriptor;
  }

  /**
   * compareTo returns 0 only for an exact, case-sensitive match, so a description of xmltype would
   * leave xmlType false.
   */
  public void setTypeDescriptor(TypeDescriptor value) {
    this.typeDescriptor = value;
    this.xmlType = false;
    if ((value != null) && (value.description.compareTo("XMLTYPE") == 0))
    {
      this.xmlType = true;
    }
  }
  public void setCallback(ProtocolStep sink) {
    this.sink = sink;
  }

  public void setSchemaFlag(boolean schemaFlag)
  {
    this.schemaFlag = schemaFlag;
  }

  /**
   * Consumes a header (a compact int n followed by n + 4 skipped bytes, then a compact length and
   * a short) before the body; only whether the length is zero is used. Example: n = 3 skips 7
   * bytes.
   */
  public void readDefined(PacketReader reader) throws NetException, SQLException
  {
    // Clearing first means a null row keeps no bytes from the previous row.
    this.buffer.clear();
    reader.skipBytes(4 +
      reader.readCompactInt());
    int length = (int)reader.readCompactLong();
    reader.skipShort();
    if (length == 0) {
      this.isNull = true;
    } else {
      this.isNull = false;
      // A zero byte is placed at offset 0, and the transferred body then starts at offset 1.
      this.buffer.writeByte(0L, (byte)0);
      // Any failure during the transfer is reported as an SQLException.
      try {
        reader.transferBytes(1L, this.buffer);
      }
      catch (Exception e)
      {
        throw this.context.getBinder().toSqlException(e);
      }
    }
    // Runs for null and non-null values alike, once the value's bytes have been consumed.
    this.sink.execute(reader);
  }

  public void readValue(PacketReader reader)
    throws NetException, SQLException
  {
    readDefined(reader);
  }

  /**
   * Reads exactly length bytes from reader into a fresh array and appends them to the just-cleared
   * buffer, that is, at offset 0; a length of 0 leaves the buffer empty and so marks the value
   * null.
   */
  public void writeValue(Net8DataOutput reader, int length)
    throws NetException, SQLException
  {
    this.buffer.clear();
    byte[] input = new byte[length];
    reader.readFully(input, 0, length);
    this.buffer.writeBytes(this.buffer.length(), input);
    this.isNull = (this.buffer.length() == 0L);
  }
  /**
   * Consumes the same header as readDefined but stores nothing, skipping the length-prefixed body
   * only when the length is non-zero; the buffer and isNull keep their earlier state.
   */
  public void readRaw(PacketReader2 reader) throws NetException, SQLException {
    reader.skipBytes(4 + reader.readCompactInt());
    int length = (int)reader.readCompactLong();
    reader.skipBytes(2);
    if (length != 0) {
      reader.skipLengthPrefixed();
    }
    this.sink.execute(reader);
  }

  /**
   * The buffer is cleared by readDefined and writeValue instead, so there is nothing to do between
   * rows.
   */
  public void reset() {
  }

  @Override
  public BaseAccessor copy() throws SQLException {
    return new OracleLob(this);
  }

  @Override
  public void copyFrom(BaseAccessor that) throws SQLException
  {
    // Beyond the base copy, the descriptor, schema flag and bytes are taken only when the copied
    // value is non-null and the source's type code is 172.
    super.copyFrom(that);
    if ((!this.isNull) && (that.getTypeCode() == 172)) {
      OracleLob thatLob = (OracleLob)that;
      this.typeDescriptor = thatLob.typeDescriptor;
      this.schemaFlag = thatLob.schemaFlag;
      // A missing buffer is created, and an existing one is truncated to 0 so that no old bytes
      // trail the copied ones.
      if (this.buffer == null) {
        this.buffer = new ChunkBuffer(Integer.MAX_VALUE);
      }
      else try {
          this.buffer.truncate(0L);
        } catch (NetException e) {
          throw this.context.getBinder().toSqlException(e);
        }
      try
      {
        // Any failure while streaming, a NetException or otherwise, is converted through the
        // binder into an SQLException.
        this.buffer.writeStream(0L, thatLob.buffer.openStream());
      }
      catch (Exception e) {
        throw this.context.getBinder().toSqlException(e);
      }
    }
  }

  @Override
  public void writeTo(OracleDataOutput output)
    throws SQLException
  {
    // Field order must match readFrom exactly; a non-null value needs a type descriptor here.
    output.writeBoolean(this.isNull);
    if (!this.isNull) {
      output.writeString(this.typeDescriptor.schemaName);
      output.writeString(this.typeDescriptor.description);
      output.writeBoolean(this.schemaFlag);
      output.writeStream(this.buffer.openStream(), false);
    }
  }

  @Override
  public void readFrom(DefineInfo input)
    throws SQLException
  {
    this.isNull = input.readBoolean();
    if (!this.isNull) {
      String schname = input.readString();
      String type = input.readString();
      // The descriptor is looked up on the connection rather than deserialized, and going through
      // setTypeDescriptor recomputes xmlType.
      setTypeDescriptor(((OracleImplConnection)this.context.connection).lookupTypeDescriptor(schname, type));
      this.schemaFlag = input.readBoolean();
      InputStream source = input.readStream();
      // Truncating to 0 makes the streamed bytes replace the old content rather than follow it.
      if (this.buffer == null) {
        this.buffer = new ChunkBuffer(Integer.MAX_VALUE);
      }
      else try {
          this.buffer.truncate(0L);
        } catch (NetException e) {
          throw this.context.getBinder().toSqlException(e);
        }
      try
      {
        this.buffer.writeStream(0L, source);
      }
      catch (Exception e) {
        throw this.context.getBinder().toSqlException(e);
      }
    }
    // Pending state is cleared for null and non-null values alike.
    this.pending = false;
    this.pendingValue = null;
  }

  /**
   * A byte count of zero or less gives a null value; otherwise the value created from the
   * descriptor must be a ValueAccessor.
   */
  public static BaseAccessor readColumn(int nBytes, NetInputReader reader, TypeDescriptor type, Binder errors, OracleImplConnection connection, boolean schemaFlag)
    throws SQLException
  {
    try
    {
      // The accessor is created before the null test, so a null column still gets the kind the
      // descriptor's flags and scale select; type must be an AttributeDescriptor.
      BaseAccessor result = connection.createValue(((AttributeDescriptor)type).flags, (AttributeDescriptor)type, ((AttributeDescriptor)type).scale);
      if (nBytes <= 0) result.setNull(); else {
        ((ValueAccessor)result).writeValue(reader, nBytes);
      }
      return result;
    } catch (NetException e) {
      throw errors.toSqlException(e);
    }
  }

  /**
   * Decodes one struct and returns a StructValue, a ready OracleNullValue, a single column, or
   * null for an absent value. Callers that fill slots turn a null result into an OracleNullValue,
   * while the getters raise error 7051 for it.
   */
  public static BaseAccessor readStructure(StructTypeDescriptor type, NetInputReader reader, boolean schemaFlag, Binder errors, OracleImplConnection connection, boolean omitFlag)
    throws SQLException
  {
    try
    {
      int attributeCount = type.attributes.size();
      // Nested attributes are read with schemaFlag false, so only top-level values and array
      // elements start with the length and header bytes read in the else branch.
      if ((!schemaFlag) && (attributeCount != 0)) {
        // A marker costs one byte and yields null.
        if (reader.peekMarker()) {
          reader.skip(1);
          return null;
        }
      } else {
        // A length of -1 gives a null placeholder object rather than null.
        if (reader.readLength() == -1) {
          BaseAccessor result = new OracleNullValue(connection);
          result.setNull();
          return result;
        }
        reader.readByte();
        reader.skip(1);
        // With no attributes, the bytes describe one column: a header gives the body length, and
        // type bytes pick the column descriptor and how many bytes to skip.
        if (attributeCount == 0) {
          // set when the header marks the value as absent; its bytes are then skipped
          boolean markerFlag = false;
          int length;
          byte header = reader.readByte();
          // Header -2 means an int length follows, reduced by 7; any other header is itself the
          // length, read unsigned and reduced by 3. Example: header 0x20 gives 32 - 3 = 29.
          if (header == -2) {
            length = reader.readInt() - 7;
          } else {
            length = (header & 0xFF) - 3;
          }
          AttributeDescriptor columnType = connection.defaultDescriptor;
          int count;
          int octet = 0;
          reader.skip(1);
          // A first type byte of 1 marks the value absent; its remaining length - 2 bytes are
          // skipped and null is returned.
          if (reader.readByte() == 1) {
            markerFlag = true;
            count = length - 2;
            length = 0;
          } else if (reader.readByte() == 2) {
            if (reader.readByte() == 2) {
              markerFlag = true;
              count = length - 4;
              length = 0;
            } else {
              octet = reader.readByte();
              // Octet 25 skips 20 bytes and takes 25 from the length; any other octet takes 5, and
              // 4 or 20 select the connection's long descriptor. Example: header 0x20 and octet 4
              // give a 24-byte column read as long.
              if (octet == 25) {
                count = 20;
                length -= 25;
              } else {
                count = 0;
                length -= 5;
                switch (octet) {
                case 4:
                case 20:
                  columnType = connection.longDescriptor;
                  break;
                default:
                  columnType = connection.defaultDescriptor;
                }

              }

            }

          }
          else
          {
            // On this path a skipped byte precedes the octet: 25 skips 20 bytes but keeps the
            // length, and 4 or 20 select the raw descriptor instead.
            reader.skip(1);
            octet = reader.readByte();
            if (octet == 25) {
              count = 20;
            } else {
              count = 0;
              length -= 5;
              switch (octet) {
              case 4:
              case 20:
                columnType = connection.rawDescriptor;
                break;
              default:
                columnType = connection.defaultDescriptor;
              }
            }

          }

          // For an absent value, count covers the rest of its body, so skipping it keeps the
          // reader aligned on the next value.
          if (count > 0) reader.skip(count);
          if (!markerFlag) {
            // A length of zero or less here becomes a null column in readColumn.
            return readColumn(length, reader, columnType, errors, connection, omitFlag);
          }
          return null;
        }

        // The struct's own length is consumed but not used.
        reader.readLength();
      }
      StructValue result = new StructValue(type, false, ((OracleConnection)connection).baseConnection);

      // Attributes are decoded in declaration order from one reader, so that order must match the
      // byte stream.
      for (int attrIndex = 0; attrIndex < attributeCount; attrIndex++) {
        TypeDescriptor nestedType = (TypeDescriptor)type.attributes.get(attrIndex);
        if (nestedType.isStruct) {
          BaseAccessor nestedStruct = readStructure((StructTypeDescriptor)nestedType, reader, false, errors, connection, omitFlag);

          // A struct attribute is never left as a null slot; array attributes may be, since
          // readArray can return null.
          if (nestedStruct == null) {
            BaseAccessor nullValue = new OracleNullValue(connection);

            nullValue.setNull();
            result.columns[attrIndex] = nullValue;
          } else {
            result.columns[attrIndex] = nestedStruct;
          }
        } else if (nestedType.isArray)
          result.columns[attrIndex] = readArray((ArrayTypeDescriptor)nestedType, reader, errors, connection, omitFlag);
        else {
          // Scalar attributes carry their own length prefix.
          int nBytes = reader.readLength();
          result.columns[attrIndex] = readColumn(nBytes, reader, nestedType, errors, connection, omitFlag);
        }
      }

      return result;
    } catch (NetException e) {
      throw errors.toSqlException(e);
    }
  }

  /**
   * Returns null when the leading length is -1; otherwise it reads the element count and fills
   * that many slots in order, recursing by element type. Struct elements are read with schemaFlag
   * true, so each carries its own length header.
   */
  public static ArrayDatum readArray(ArrayTypeDescriptor type, NetInputReader reader, Binder errors, OracleImplConnection connection, boolean omitFlag)
    throws SQLException
  {
    try
    {
      if (reader.readLength() == -1) return null;
      // These header fields between the length and the element count are consumed and discarded.
      reader.skip(1);
      reader.skip(1);
      reader.readLength();
      reader.skipByte();
      reader.skip(1);
      // A count of 0 gives an empty ArrayDatum and reads nothing more.
      int count = reader.readLength();
      ArrayDatum result = new ArrayDatum(type, count, ((OracleConnection)connection).baseConnection); int i;
      if (type.elementType.isStruct) {
        StructTypeDescriptor structType = (StructTypeDescriptor)type.elementType;

        for (i = 0; i < count; i++) {
          BaseAccessor value = readStructure(structType, reader, true, errors, connection, omitFlag);

          if (value == null) {
            BaseAccessor nullValue = new OracleNullValue(connection);

            nullValue.setNull();
            result.elements[i] = nullValue;
          } else {
            result.elements[i] = value;
          }
        }
      }
      else if (type.elementType.isArray) {
        ArrayTypeDescriptor arrayType = (ArrayTypeDescriptor)type.elementType;

        for (i = 0; i < count; i++) {
          // Nested arrays are stored as returned, so a -1 length leaves that element null.
          result.elements[i] = readArray(arrayType, reader, errors, connection, omitFlag);
        }
      }
      else {
        // Scalar elements each carry their own length, as struct attributes do.
        for (i = 0; i < count; i++) {
          int nBytes = reader.readLength();
          result.elements[i] = readColumn(nBytes, reader, type.elementType, errors, connection, omitFlag);
        }
      }

      return result;
    } catch (NetException e) {
      throw errors.toSqlException(e);
    }
  }

  /**
   * Decodes the whole buffer as a struct and asks the result for its Clob; an absent struct raises
   * error 7051.
   */
  @Override
  public Clob getClob(BaseConnection clobConnection, Binder errors)
    throws SQLException
  {
    NetInputReader reader = new NetInputReader(this.buffer.openStream());

    BaseAccessor ref = readStructure((StructTypeDescriptor)this.typeDescriptor, reader, true, errors, (OracleImplConnection)this.context.connection, this.schemaFlag);

    if (ref == null) throw errors.toSqlException(7051);
    return ref.getClob(clobConnection, errors);
  }
  /**
   * The length argument is not consulted; a null value gives null, and a missing or struct
   * descriptor is rejected before any decoding.
   */
  @Override
  public ArrayValue getArray(int length, Binder errors) throws SQLException {
    if (this.isNull) return null;

    if ((this.typeDescriptor == null) || (this.typeDescriptor.isStruct)) throw unsupportedError(errors);

    NetInputReader reader = new NetInputReader(this.buffer.openStream());

    ArrayDatum ref = readArray((ArrayTypeDescriptor)this.typeDescriptor, reader, errors, (OracleImplConnection)this.context.connection, this.schemaFlag);

    return new ArrayValue(this.context.connection.baseConnection, ref);
  }

  /**
   * Decodes the same way as getArray but takes its errors from the column context; position is not
   * used.
   */
  public ArrayValue getCursorAt(int position, ColumnContext column) throws SQLException {
    if (this.isNull) return null;

    if ((this.typeDescriptor == null) || (this.typeDescriptor.isStruct)) throw unsupportedError(column.getErrors());

    NetInputReader reader = new NetInputReader(this.buffer.openStream());

    ArrayDatum ref = readArray((ArrayTypeDescriptor)this.typeDescriptor, reader, column.getErrors(), (OracleImplConnection)this.context.connection, this.schemaFlag);

    return new ArrayValue(this.context.connection.baseConnection, ref);
  }

  @Override
  public String getString(int streamType, Binder errors) throws SQLException
  {
    if (this.isNull) return null;
    // Any descriptor whose description is not exactly XMLTYPE is rejected; the decoded value then
    // supplies the text.
    if ((this.typeDescriptor != null) && (this.typeDescriptor.description.compareTo("XMLTYPE") != 0)) throw unsupportedError(errors);
    NetInputReader reader = new NetInputReader(this.buffer.openStream());
    BaseAccessor ref = readStructure((StructTypeDescriptor)this.typeDescriptor, reader, true, errors, (OracleImplConnection)this.context.connection, this.schemaFlag);

    if (ref == null) throw errors.toSqlException(7051);
    return ref.getString(streamType, errors);
  }

  /**
   * Dispatches on the descriptor: none gives getClob; for a struct, a decoded value with type code
   * 23 is wrapped in an OracleStruct and any other is asked for its Clob; an array becomes an
   * ArrayValue on the caller's connection, whereas getArray uses the context's.
   */
  @Override
  public Object getObject(int position, int scale, int count, BaseConnection connection, Binder errors) throws SQLException
  {
    if (this.isNull) return null;
    if (this.typeDescriptor == null) {
      return getClob(connection, errors);
    }
    NetInputReader reader = new NetInputReader(this.buffer.openStream());
    if (this.typeDescriptor.isStruct) {
      BaseAccessor ref = readStructure((StructTypeDescriptor)this.typeDescriptor, reader, true, errors, (OracleImplConnection)this.context.connection, this.schemaFlag);

      if (ref == null) {
        throw errors.toSqlException(7051);
      }
      if (ref.getTypeCode() == 23)
        return new OracleStruct(connection, (OracleObjectBase)ref);
      return ref.getClob(connection, errors);
    }
    ArrayDatum ref = readArray((ArrayTypeDescriptor)this.typeDescriptor, reader, errors, (OracleImplConnection)this.context.connection, this.schemaFlag);

    return new ArrayValue(connection, ref);
  }

  @Override
  public byte[] getBytes(int position, CharConverter converter, Binder errors)
    throws SQLException
  {
    // Bytes are only given (as null) for a null value whose buffer is empty; every other
    // case is unsupported.
    if ((!this.isNull) || (this.buffer == null) || (this.buffer.length() != 0))
      throw unsupportedError(errors);
    return null;
  }

  /**
   * Delegates to getBytes, so a null value with an empty buffer gives a null stream and every
   * other case raises the same unsupported error.
   */
  @Override
  public InputStream getBinaryStream(int style, BaseConnection connection, Binder errors, boolean useCharacters) throws SQLException
  {
    byte[] bytes = getBytes(-1, (CharConverter)null, errors);
    if (bytes == null) return null;
    return new ByteArrayInputStream(bytes, 0, bytes.length);
  }
}
