/*
 * Holds a LOB column value in several parts: the locator bytes in the inherited data buffer, an
 * optional chunk of content with its offset, and a separate raw copy filled by readRaw. readValue
 * parses the wire form: the length, then, when chunked is set, the chunk header and chunk bytes,
 * then the locator. writeTo and readFrom serialize isNull, the LobLocator, the chunk flag, the
 * offset and the chunk bytes in the same order, so the two must change together. The LobLocator is
 * built lazily from the data by createStreamBuffer and is dropped after each new read or write.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oraclebase.AccessorState;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.OracleDataOutput;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public abstract class ByteValue extends AccessorState implements ValueAccessor, LobDatum {

  private static String footprint = "$Revision: #13 $";

  ProtocolStep callback;
  LobLocator packet;
  protected byte[] rawBytes;
  protected int rawLength;
  boolean hasRawData;
  boolean dataInline;
  boolean chunked = false;
  /**
   * An offset of -1 with a chunkLength of 0 means no chunk was read; readValue restores both
   * before each value.
   */
  long offset = -1;
  int chunkLength = 0;
  byte[] chunkBuffer = null;
  /**
   * Capacity of a chunk; the connection constructor replaces 4000 with lobChunkSize, for character
   * data it is multiplied by the maximum bytes per character, and zero or less makes readValue
   * skip the chunk content.
   */
  int chunkSize = 4000;

  /**
   * Copies the first dataLength locator bytes and the chunk state of another value; rawBytes,
   * rawLength, hasRawData, dataInline, the callback and the LobLocator are not copied, so the copy
   * rebuilds its locator on demand.
   */
  public ByteValue(ByteValue value) {
    super(
      ((BaseAccessor)value).context,
      ((BaseAccessor)value).typeCode,
      ((AccessorState)value).data.length
    );
    super.dataLength = ((AccessorState)value).dataLength;
    if ( super.dataLength > 0 ) {
      System.arraycopy(
        ((AccessorState)value).data, 0, 
        super.data, 0, super.dataLength
      );
    }
    super.isNull = ((BaseAccessor)value).isNull;
    this.chunked = value.chunked;
    this.offset = value.offset;
    this.chunkLength = value.chunkLength;
    // chunkBuffer is still null in this constructor, so any positive chunkLength allocates an
    // exactly sized buffer.
    if ( this.chunkLength > 0 ) {
      if ( (this.chunkBuffer == null) || (this.chunkBuffer.length < this.chunkLength) ) {
        this.chunkBuffer = new byte[this.chunkLength];
      }
      System.arraycopy(
        value.chunkBuffer, 0, 
        this.chunkBuffer, 0, this.chunkLength
      );
    }
    this.chunkSize = value.chunkSize;
  }

  public ByteValue(int type, OracleImplConnection connection, BindInfo bindInfo) {
    super(
      ((OracleConnection)connection).context,
      type,
      connection.defaultBufferSize
    );
    this.chunkSize = connection.lobChunkSize;
  }

  /** True for character LOB values (ClobColumnValue, type 171), whose chunks name their charset. */
  boolean isCharacterData() {
    return typeCode == 171;
  }

  public void setInline(boolean dataInline) {
    this.dataInline = dataInline;
  }
  
  public void setCallback(ProtocolStep callback) {
    this.callback = callback;
  }

  /**
   * Here type is a byte count: it fills data with that many bytes, marks null when it is zero or
   * less, and drops the old LobLocator so the next use rebuilds it from the new bytes.
   */
  public void writeValue(Net8DataOutput out, int type) throws NetException, SQLException {
    out.readFully(super.data, 0, type);
    super.dataLength = type;
    super.isNull = super.dataLength <= 0;
    this.packet = null;
  }

  @Override
  public void readFrom(DefineInfo defineInfo) throws SQLException {
    // Reads the fields in the order writeTo writes them; a null value carries no locator. The
    // chunk buffer is reused when it is large enough, so its length can exceed chunkLength.
    super.isNull = defineInfo.readBoolean();
    if ( !super.isNull ) {
      this.packet = new LobLocator((OracleImplConnection)super.context.connection);
      this.packet.readFrom(defineInfo);
    }
    this.chunked = defineInfo.readBoolean();
    this.offset = defineInfo.readLong();
    this.chunkLength = defineInfo.readInt();
    if ( this.chunkLength > 0 ) {
      if ( (this.chunkBuffer == null) || (this.chunkBuffer.length < this.chunkLength) ) {
        this.chunkBuffer = new byte[this.chunkLength];
      }
      defineInfo.readFully(this.chunkBuffer, 0, this.chunkLength);
    }
  }

  @Override
  public void writeTo(OracleDataOutput dataOutput) throws SQLException {
    dataOutput.writeBoolean(super.isNull);
    if ( !super.isNull ) {
      // No read has set a locator yet, so it is built from the data bytes before being written.
      if ( this.packet == null ) {
        createStreamBuffer();
      }
      this.packet.writeTo(dataOutput);
    }
    dataOutput.writeBoolean(this.chunked);
    dataOutput.writeLong(this.offset);
    dataOutput.writeInt(this.chunkLength);
    if ( this.chunkLength > 0 && this.chunkBuffer != null ) {
      dataOutput.write(this.chunkBuffer, 0, this.chunkLength);
    }
  }

  public void readValue(PacketReader reader) throws NetException, SQLException {
    // dataLength is the locator length; zero or less means null, and then only the callback reads
    // further.
    super.dataLength = reader.readCompactInt();
    this.offset = -1;
    this.chunkLength = 0;
    if ( super.dataLength > 0 ) {
      if ( this.chunked ) {
        // Chunk header: a signed offset and a skipped count; for character data, a flag byte that,
        // when 1, is followed by a charset id, then one more skipped byte.
        this.offset = reader.readSignedCompactLong();
        reader.skipCompactInt();
        if ( this.chunkSize > 0 ) {
          if ( isCharacterData() ) {
            int type = 1;
            if ( reader.readByte() == 1 ) {
              type = OracleImplConnection.getMaxBytesPerChar(reader.readUnsignedShort());
            }
            reader.skipByte();
            // Sizes the buffer for the widest character, e.g. chunkSize 4000 with 3 bytes per
            // character needs 12000 bytes.
            if ( (this.chunkBuffer == null) || (this.chunkBuffer.length < (this.chunkSize * type)) ) {
              this.chunkBuffer = new byte[this.chunkSize * type];
            }
          } 
          else {
             if ( (this.chunkBuffer == null) || (this.chunkBuffer.length < this.chunkSize) ) {
               this.chunkBuffer = new byte[this.chunkSize];
             }
          }
          // The one-element array lets readLengthPrefixedInto hand back a different buffer;
          // storing it back keeps that buffer for the next row.
          byte b[][] = new byte[1][];
          b[0] = this.chunkBuffer;
          this.chunkLength = reader.readLengthPrefixedInto(b);
          this.chunkBuffer = b[0];
        }
      }
      // The locator bytes follow the chunk and go into data with its capacity as the limit.
      reader.readLengthPrefixedRange(super.data, 0, super.data.length);
      // Cleared so that getBufferedLength reports 0 until readRaw runs again.
      this.hasRawData = false;
    }
    this.callback.execute(reader);
    super.isNull = super.dataLength <= 0;
    this.packet = null;
  }

  /**
   * Same wire layout as readValue, but it keeps the locator bytes in rawBytes and skips the chunk
   * header and content. rawBytes is reallocated only when too small, and a negative length gives
   * an empty array.
   */
  public void readRaw(PacketReader2 reader) throws NetException, SQLException {
    this.rawLength = reader.readCompactInt();
    if ( (this.rawBytes == null) || (this.rawLength > this.rawBytes.length) ) {
      this.rawBytes = new byte[Math.max(this.rawLength, 0)];
    }
    if ( this.rawLength > 0 ) {
      if ( this.chunked ) {
        reader.readSignedCompactLong();
        reader.skipCompactInt();
        if ( this.chunkSize > 0 ) {
          if ( this.isCharacterData() ) {
            if ( reader.readByte() == 1 ) {
              reader.skipUnsignedShort();
            }
            reader.skipByte();
          }
          reader.skipLengthPrefixed();
        }
      }
      reader.readLengthPrefixedRange(this.rawBytes, 0, this.rawLength);
      this.hasRawData = true;
    }
    this.callback.execute(reader);
  }

  public void readDefined(PacketReader reader) throws NetException, SQLException {
    this.readValue(reader);
  }

  public void reset() {
  }

  /**
   * Builds the locator once; readValue, writeValue and readFrom reset or replace packet, and the
   * character and inline flags are taken from typeCode and dataInline at the time of the call.
   */
  public void createStreamBuffer() {
    if ( this.packet == null ) {
      this.packet = new LobLocator(super.data, super.dataLength, this.typeCode == 171, this.dataInline, (OracleImplConnection)super.context.connection);
    }
  }

  /**
   * Returns the whole data buffer, which can be longer than the value, so callers need getLength
   * too.
   */
  public byte[] getBytes() {
    if ( super.isNull ) {
      return null;
    } 
    else {
      return super.data;
    }
  }
  
  public int getLength() {
    if ( super.isNull ) {
      return 0;
    } 
    else {
      return super.dataLength;
    }
  }

  public byte[] getRawBytes() {
    return this.rawBytes;
  }

  public int getRawLength() {
    return this.rawLength;
  }

  public void setChunked(boolean chunked) {
    this.chunked = chunked;
  }

  // The LOB value as the fetch sees it (LobDatum): its locator is the value's bytes.

  /** The whole content came inline with the locator. */
  public boolean isComplete() {
    // Builds the locator if needed; the value counts as complete when the locator's size is
    // positive.
    createStreamBuffer();
    return this.packet.getSize() > 0;
  }

  public byte[] getLocator() {
    return getBytes();
  }

  public byte[] getBufferedLocator() {
    return getRawBytes();
  }

  public int getBufferedLength() {
    // Zero unless the last read was readRaw with a positive length; readValue clears hasRawData.
    return this.hasRawData ? getRawLength() : 0;
  }

  /** The connection holds the locator for the cursor; the value keeps nothing of it. */
  public void markRegistered() {
  }

  /** A CLOB value takes its converter from its column (ClobColumnValue.decoder). */
  public void setCharsetConverter(com.dalretec.oracleutil.CharConverter converter) {
  }

  public void setPrefetched(boolean prefetched) {
    setInline(prefetched);
  }
  
}
