package com.dalretec.jdbc.db2.data;

import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaQuery;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.StreamDataValue;
import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2ByteBuffer;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.db2util.Db2UtilSource;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.io.IOException;
import java.sql.SQLException;

/**
 * DB2 ascii stream value.
 * The client stream is either read directly or converted once into an
 * encoded byte buffer by <code>convertStream</code>.
 */
public class AsciiStreamData extends StreamDataValue implements WritableValue {
	private static String revision = "$Revision: #5 $";
	
	/** read offset in characters */
	private long position = 0;
	/** Encoded copy of the input stream, once converted. */
	private Db2ByteSource buffer = null;
	/** cache configuration info */
	private DrdaConfig config;
	/** byte buffers for conversions */
	private byte[] byteBuffer = DrdaConstants.defaultBytes;
	/** char buffers for conversions */
	private char[] charBuffer = DrdaConstants.defaultChars;
	/** offset in the buffer, if in streaming mode */
	private int bufferOffset = 0;
	/** length of data in buffer, if in streaming mode. */
	private int bufferCount = 0;
	
	/** Length of character data. */ 
	private int totalLength;

	/** character encoding used for the conversion, if set; may be null. */
	private CharEncoder encoder;
	
	public AsciiStreamData(BaseConnection conn) {
		setConnection(conn);
		this.config = ((DB2ImplConnection) conn.driverConnection).config;
	}
	
    /**
	 * Resets the current state.
	 */
	public void reset() {
		position = 0;
		bufferCount = 0;
		bufferOffset = 0;
		// -1 marks the length as unknown until conversion.
		totalLength = -1;
		buffer = null;
		encoder = null;
	}
	
	public void flush() throws SQLException {
		/* Without a converted buffer the client stream is rewound; a buffer in a
		 * non-local encoding is decoded back into a plain stream. */ 
		try {
			if (buffer == null) {
				// Rewinding requires the client stream to support reset; otherwise the IOException
				// is turned into a SQLException.
				super.stream.reset();
			} else if (encoder != null && encoder != config.localEncoder) {
				Db2ByteSource newStream = new Db2ByteSource();
				long newPosition = 0;
				int length = (int) buffer.length(); 
				if (charBuffer.length < length)
					charBuffer = new char[length];
				if (byteBuffer.length < length)
					byteBuffer = new byte[length];
				// The whole buffer is read in one call, so its length must fit an int and both
				// arrays are grown to at least that size first.
				int readCount = buffer.read(0, byteBuffer, 0, length);
				int byteCount = encoder.decode(byteBuffer, 0, readCount, charBuffer, 0);
				for (int i = 0; i < byteCount; i++)
					newStream.writeByte(newPosition++, (byte) charBuffer[i]);
				super.stream = newStream.toInputStream();
				// Reset drops the buffer so the next write converts the new stream again.
				reset();
			}
		} catch (Exception e) {
			throw config.errors.toSQLException(e);
		}
	}

    /**
     * Set the parameter value.
     * @param n the type code value.
     * @param v the value.
     */
    @Override
    public final void setParameter (int n, Object v) throws SQLException {
    	// Any converted buffer belongs to the old value, so state is cleared before the new one is
    	// set.
    	reset();
		super.setParameter(n, v);
	}

    /**
     * Copy another value.
     */
    @Override
    public final void copyFrom (DataValue value) throws SQLException {
    	// Cleared first so a buffer from this value's previous content is never sent for the
    	// copied one.
    	reset();
    	super.copyFrom (value);
	}

	public void readRowData(DrdaRequest m, DrdaReader reader, DrdaColumnDescriptor descriptor) throws SQLException, Db2Exception {
		throw descriptor.codec.readNotSupported();
	}
	
	public void readParameterData(DrdaRequest m, DrdaReader reader, DrdaColumnDescriptor descriptor)
		throws SQLException, Db2Exception {
		throw descriptor.codec.readNotSupported();
	}


	/**
	 * This writes a parameter value to the message stream.
	 * 
	 * @param m the request
	 * @param writer write to to DRDA message stream
	 * @param descriptor the column descriptor associated with this value.
	 * @throws SQLException on error
	 * @throws Db2Exception on protocol errors
	 */
	public final void writeParameterData(DrdaRequest m, DrdaWriter writer, DrdaColumnDescriptor descriptor)
	     throws SQLException, Db2Exception {
		// Nothing further is written when the indicator reports null.
		if (!DrdaDataTypes.writeNullIndicator(writer, super.isNull)) {
			// Non-streaming codecs need the full encoded buffer, so the stream is converted with
			// the codec's encoder before writing.
			if (!descriptor.codec.streaming)
				if (buffer != null) {
					descriptor.codec.writeBuffer(m, writer, descriptor, buffer);
				} else {
					/* not converted yet: convert with the codec's encoder, then send the buffer */
					convertStream(descriptor.codec.encoder);
					descriptor.codec.writeBuffer(m, writer, descriptor, buffer);
				}
			else
				descriptor.codec.writeStream(m, writer, descriptor, this);
		}
	}

	/**
  	 * Get the type length.
  	 * Returns -1 until the stream has been converted.
  	 */
  	public final int getLength() throws SQLException {
  		// The length is only known after conversion; -1 tells callers it is still unknown.
  		if (buffer == null)
  			return -1;
  		else
  			return (int) buffer.length();
  	}

	/**
	 * Convert the character stream to a byte stream using the specified encoding.
     * If the encoding is the local or an equivalent one, the input stream 
     * is copied into a Db2ByteSource as is.
	 * 
     * @throws SQLException on error
     * @return encoded byte length
	 */
	public final int convertStream (CharEncoder encoder) throws SQLException {
		// Conversion happens at most once; repeated calls return the cached encoded length.
		if (buffer != null)
			return (int) buffer.length(); 
		else {
			try {
				this.encoder = encoder;
				this.buffer = new Db2ByteSource();
				// Identity comparison: only these exact encoder instances count as a no-conversion
				// copy.
				if (encoder == config.localEncoder || encoder == config.equivalentEncoder) {
					/* Encodings are identical: copy the stream as is. */ 
					buffer.writeStream(0, super.stream);
					// After copying, the client stream is dropped; all later reads must come from
					// the buffer.
					super.stream = null;
					totalLength = (int) buffer.length();
					return (int) buffer.length();
					
				} else {
					/* Using character buffers to convert to byte streams. */
					long newBufferPosition = 0;
					// Chunk of 8191 chars; the byte buffer below is scaled to the widest encoding,
					// e.g. 8191 * 3 = 24573 bytes when maxBytesPerChar is 3.
					int bufferSize = 8191;
					boolean endStream = false;
					int charBufferPosition = 0;
					if (charBuffer.length < bufferSize)
						charBuffer = new char[bufferSize];
					/* the byte buffer must hold the widest encoding of a full char buffer */
					bufferSize *= encoder.maxBytesPerChar();
					if (byteBuffer.length < bufferSize)
						byteBuffer = new byte[bufferSize];
					/* Buffer the stream in the char buffer, then encode each
					 * chunk and append it to this.buffer -- a Db2ByteSource */
					do {
						// Chars are gathered one by one until the chunk is full or the stream
						// ends; a full chunk falls through to be encoded and the loop continues.
						if (charBufferPosition < charBuffer.length) {
							int w = super.stream.read();
							if (w != -1) {
								charBuffer[charBufferPosition++] = (char) w;
								continue;
							}
							endStream = true;
						}
						/* buffer is full or the stream has ended: encode it and write it to
						 * buffer */
						totalLength += charBufferPosition;
						// Each chunk is encoded separately, so an encoder must not keep state
						// across chunk boundaries for the output to be correct.
						int byteBufferPosition = encoder.encode(charBuffer, 0, charBufferPosition, byteBuffer, 0);
						buffer.writeBytes(newBufferPosition, byteBuffer, 0, byteBufferPosition);
						// Output position advances by encoded bytes, not chars, since one char may
						// encode to several bytes.
						newBufferPosition += byteBufferPosition;
						charBufferPosition = 0;
					} while (!endStream);
					// release the original input stream
					super.stream = null;
					return (int) buffer.length();
				}
			} catch (Exception e) {
				throw ((BaseDriverContext) ((DataValue) this).connection.driverConnection).errors.toSQLException(e);
			}
		}
	}

    /**
     * Stream values cannot hold a null.
     */
	public void rejectNull(boolean b) throws SQLException {
		// Stream values cannot represent null, so a null request is turned into a conversion
		// error.
		if (b)
			throw DrdaDataTypes.invalidConversion("ASCIIInputStream", "null");
	}

    /**
     * Ignored for stream values.
     */
	public final void setNullFlag(boolean b) {
	}

	/**
	 * Always false for stream values.
	 */
	public final boolean isTruncated() {
		return false;
	}

	/**
	 * Ignored for stream values.
	 */
	public final void setLongLength(long length) {
	}

	/**
	 * Gets the converted length, or -1 if the stream has not been converted.
	 */
	public final long getLongLength() {
		if (buffer != null)
			return buffer.length();
		return -1;
	}
	
    /**
     * Not used by this value.
     * @param m the query
     */
	public void setStream(DrdaQuery m) throws SQLException {
	}

	/**
	 * gets byte array representation of this type - where applicable
	 */
	public final byte[] getBytes() {
		return null;
	}
	
	/**
	 * sets byte array representation of this type - where applicable
	 */
	public final void setBytes(byte[] bytes) {
	}

	/**
	 * Ignored for stream values.
	 */
	public final void setTruncated(boolean truncated) {
	}
	
	/**
	 * sets byte representation of this type - where applicable
	 */
	public final void setByte(byte b) {
	}

	/**
	 * gets byte representation of this type - where applicable
	 */
	public final byte getByte() {
		return 0;
	}
	
	/** 
	 * gets the converted buffer, or null if the stream has not been converted
	 */
	public final Db2ByteSource getInputStream() {
		return buffer;
	}

	/**
	 * sets object stream representation - where applicable
	 */
	public final void setInputStream(Db2ByteSource inputstream) {
	}
	
    /**
	 * Not supported; always null.
	 */
    public final Db2ByteBuffer getReader() {
		return null;
	}
	
	/**
	 * sets mark-able reader for this value - where applicable
	 */
	public final void setReader(Db2ByteBuffer reader) {
	}
	
	/**
	 * gets the character encoder used for the conversion, if set
	 */
	public final CharEncoder getDescriptor() {
		return encoder;
	}
	
    /**
     * copy.
     */
    public WritableValue copy() {
    	return new AsciiStreamData(((DataValue) this).connection);
    }

    /** 
     * Writes this value's data through the descriptor's codec.
     * @throws SQLException
	 */
	public final void writeValue(DrdaRequest m, DrdaWriter writer, DrdaColumnDescriptor descriptor, short jdbcType, int length) throws SQLException, Db2Exception {
		descriptor.codec.writeValue(m, writer, descriptor, this, jdbcType, length);
	}

	/**
	 * Reads converted bytes starting at the given position.
	 * 
	 * @return -1 if the stream has not been converted
	 * @param position byte offset in the converted data.
	 */
	public final int readBytes(long position, byte[] buffer, int offset, int length) throws Db2Exception, SQLException {
		if (this.buffer != null) {
			/* Input buffer is already set.  This must have been set by
			 * this classes convertStream() method */
			return this.buffer.read(position, buffer, offset, length);
		} else {
			return -1;
		}
	}	
	
	/**
	* Reads characters starting at the given position, either from the
	* converted buffer or from the client stream.
	* 
	* @param position character offset in the stream.
	* @return -1 if end of file
	*/
	public final int readChars(long position, char[] buffer, int offset, int length) throws Db2Exception, SQLException {
		try {
		   if (this.buffer != null) {
	   	       /* Input buffer is already set.  This must have been set by
	   	  	    * this classes convertStream() method */
	   	       if (position >= this.buffer.length())
	   	       	return -1;
			   byte[] byteBuffer = this.byteBuffer;
			   // Converted bytes are copied in chunks of at most 32767 bytes; each byte becomes
			   // one char, so byte and char offsets match only for single-byte encodings.
			   int bufferSize = 32767;
			   if (byteBuffer.length < bufferSize)
				   byteBuffer = this.byteBuffer = new byte[bufferSize];
			   int remained = length;
			   long currentPosition = position;
			   while (remained > 0) {
			   	    int toRead = remained < bufferSize ? remained : bufferSize;
			   	    int read = this.buffer.read(currentPosition, byteBuffer, 0, toRead);
			   		// A zero read means the buffer ended early; the count read so far is returned.
			   		if (read == 0)
			   			return length - remained;
			   		for (int i = 0; i < read; i++)
			   			buffer[offset++] = (char) byteBuffer[i];
			   		currentPosition += read;
			   		remained -= read;
			   }
			   return length - remained;
			} else {
				/* read directly from the client stream, moving to the
				 * requested position first. */
				// on first use, mark stream.
				if (this.position == 0 && super.stream.markSupported())
					super.stream.mark(Integer.MAX_VALUE);
				if (this.position < position) {
					skipStream(position - this.position);
				} else if (this.position != position) {
					super.stream.reset();
					skipStream(position);
				}
				// read into buffer
				int read = 0;
				boolean eof = false;
				while (read < length) {
					int b = super.stream.read();
					if (b == -1) {
						eof = true;
						break;
					}
					buffer[offset + read++] = (char) b;
				}
				// Position tracks chars consumed so the next call can tell whether it must skip or
				// rewind.
				this.position = position + read;
				// check for eof
				if (eof && read == 0)
					return -1;
				else
					return read;
			}
		} catch (IOException e) {
			throw ((BaseDriverContext) ((DataValue) this).connection.driverConnection).errors.toSQLException(e);
		}
	}

	private void skipStream(long n) throws IOException {
		while (n > 0) {
			long skipped = super.stream.skip(n);
			if (skipped <= 0) {
				if (super.stream.read() == -1)
					return;
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/**
  	 * Does this value have a mark-able input stream.
  	 */
	public final boolean hasStream() {
		return (super.stream != null && super.stream.markSupported());
	}

	/**
     * True if another value type matches this type
     * @param clientType the type code
     */
    @Override
    public final boolean matchesType(int clientType) {
    	// Type code 15 is accepted in addition to this value's own type code.
    	return (clientType == ((DataValue) this).typeCode) || (clientType == 15);
    }

	/**
     * Reads characters from the stream and converts them into the byte array
     * through the given source, in chunks of at most 32,767 characters.
     *
     * @param out converts characters to output bytes
     * @param buffer the buffer to read into (MUST not be null)
     * @param offset the offset into buffer to start reading.
     * @param length the number of bytes to read.
     * @param initialize true iff this is the initial call when reading character data.
     * @return the number of bytes written, or -1 at end of stream
     * @throws SQLException on error
     * @throws Db2Exception on transport error.
	 */
    public int readFromStream(Db2UtilSource out, byte[] buffer, int offset, int length, boolean initialize) 
    throws Db2Exception, SQLException {
    	if (initialize) {
			short max = 32767;
	        // Rewind to the start of the stream on the first call.
	    	if (charBuffer.length < max)
		  		charBuffer = new char[max];
			// Initialization rewinds a partly read stream so conversion restarts from the first
			// character.
			if (position != 0) {
				try	{	
					if (this.buffer == null)
						super.stream.reset();
					position = 0;
				} catch (IOException e) {
					throw config.errors.toSQLException(e);
				}
			}
			this.bufferCount = 0;
    	}
    	if (bufferCount == 0) {
    		bufferOffset = 0;
		    // Refills only when the previous chunk is fully consumed; up to 32767 chars are read
		    // per refill.
		    bufferCount = this.readChars(position, charBuffer, bufferOffset, 32767);
		    if (this.buffer != null && bufferCount > 0)
		    	position += bufferCount;
		    if (bufferCount == -1) {
		    	// at end of stream
		    	out.convert(null, 0, 0, null, 0, 0, true);
		    	return -1;
		    }
		}
		
    	int outputCount = out.convert(charBuffer, bufferOffset, bufferCount, buffer, offset, length, false);
		int inputCount = out.getCharsConsumed();
		// The converter may consume only part of the chunk when the output is full, so the
		// remainder is kept for the next call.
		bufferCount -= inputCount;
		bufferOffset += inputCount;
    	return outputCount;
	}

}
