package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheable;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.sql.SQLException;

/**
 * Reads and parses a DRDA protocol stream.
 *
 * Handles the DSS segment layer:
 * - segment header parsing (6-byte headers, 2-byte continuation headers)
 * - continuation segments (high bit of the segment length)
 * - on-the-fly decompression of compressed segments via initCompression()
 */
public class DrdaPacketReader implements IUtilCacheable {

	private static String footprint = "$Revision: #7 $";

	// Socket input
	private InputStream input;

	private int bytesInBuffer;      // Valid bytes in readBuffer
	private int bufferOffset;       // Read position in readBuffer

	// Session that owns this reader
	public DrdaContext session;
	public Socket socket;

	// DRDA layer state
	public int state = STATE_IDLE; // Start in IDLE state
	public int previousState = STATE_IDLE;
	private static final int STATE_IDLE = 1;     // Reading from readBuffer (DSS chunks)
	private static final int STATE_CHAIN = 2;    // Reading from outputBuffer (decompressed chunk)
	private static final int STATE_RECORD = 3;   // Reading from recordBuffer (assembled record)

	public int commandCode = 0;             // Second field of the DSS command header: the code point

	// Track bytes read for current command
	public int commandLength = 0;           // First field of the DSS command header: the length
	public long commandStartPosition = 0;   // Position in currentBuffer where the command header started
	public int extraDataLength = 0;         // Extended length following a 0x8008 header

	// Buffers for decompressed chunk data
	private byte[] outputBuffer = UtilByteArrayCache.EMPTY;
	private byte[] secondaryBuffer = UtilByteArrayCache.EMPTY;
	private int secondaryLimit;
	private int secondaryPos;

	// Decompressor for compressed chunks
	DrdaCompressor compressor;

	// Record assembly buffer
	private byte[] recordBuffer = UtilByteArrayCache.EMPTY;
	private int recordPos;
	public int recordLimit;
	private final int BUFFER_SIZE = 65536;

	// Chunk tracking
	public int chunkConsumed;          // Bytes consumed from current chunk
	public boolean hasMoreChunks;			// More chunks follow in the chain?
	private byte[] chunkHeader = UtilByteArrayCache.EMPTY;
	public int chunkLength;            // Current chunk data length
	private int partialLength;
	private boolean isRowDataChunk = false;	// Does the current chunk hold compressed data?
	public boolean isEndOfChain;       // Does a continuation chunk follow?
	public boolean isCompressed;       // Is current chunk the last continuation chunk?
	private int headerLength;
	public boolean bigEndian;

	// Header buffer for reading DSS headers and small values
	protected byte[] headerBuffer = UtilByteArrayCache.EMPTY;

	// Database converter for string conversion
	protected com.dalretec.db2util.CcsidConverter converter;

	// Socket read buffer, and spooled bytes that are read before the socket
	private byte[] readBuffer = UtilByteArrayCache.EMPTY;
	private com.dalretec.db2util.ByteSpool decompressor;

	private boolean closed = false;
	public byte[] currentBuffer = UtilByteArrayCache.EMPTY;
	public int currentPos;
	public int currentLimit;
	public int available;  // Net number of valid bytes in the buffer

	// Mark position for tracking position of read bytes
	public int markPos;

	// Fallback source read when the stream has no more data
	public DrdaOverflowReader externalSource;

	/**
	 * Constructor with converter only (no spool buffer).
	 */
	public DrdaPacketReader(com.dalretec.db2util.CcsidConverter conv, DrdaContext session) {
		this.socket = session.getSocket();
		this.bigEndian = true;
		this.converter = conv;
		this.session = session;
		try {
			this.input = socket.getInputStream();
		} catch (Exception ignored) {}

		initBuffers();
	}

	public DrdaPacketReader(com.dalretec.db2util.ByteBuffer output, int commLevel, com.dalretec.db2util.CcsidConverter conv, DrdaContext session) throws com.dalretec.db2util.DRDAProtocolException {
		this.socket = session.getSocket();
		this.decompressor = new com.dalretec.db2util.ByteSpool(output, commLevel);
		this.bigEndian = true;
		this.converter = conv;
		this.session = session;
		if (commLevel >= 6) this.hasMoreChunks = true;
		else this.hasMoreChunks = false;
		
		try {
			this.input = socket.getInputStream();
		} catch (Exception ignored) {}

		initBuffers();
	}
	

	/**
	 * Allocate the primary working buffers from the session's byte array cache.
	 */
	private final void initBuffers() {
		headerBuffer = session.byteArrayCache.allocate(256);
		recordBuffer = session.byteArrayCache.allocate(BUFFER_SIZE);
		chunkHeader = session.byteArrayCache.allocate(6); // Support up to 6 bytes for chunk headers

		// Allocate the socket read buffer
		readBuffer = session.byteArrayCache.allocate(session.socketBufferSize);
	}


	public void setSocket(Socket socket) {
		this.socket = socket;
		try {
			input = this.socket.getInputStream();
		} catch (Exception ignored) {}
	}

	/**
	 * Set up the chunk decompressor with the given settings and allocate its buffers.
	 */
	public void initCompression(DrdaCompressor settings) throws SQLException {
		compressor = new DrdaCompressor(session, 1);
		compressor.configure(settings.algorithm);
		compressor.configure(settings.level);

		// Initialize the outputBuffer
		this.outputBuffer = session.byteArrayCache.allocate(32768);
		this.secondaryBuffer = session.byteArrayCache.allocate(32768);
	}
	/**
	 * Returns true when the current active buffer is finished based on the state.
	 */
	final boolean isAtStateEnd() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {

		// Commit bytes consumed since the last mark
		if (markPos < currentPos) {
			commitConsumed();
		}

		switch (state) {
			case STATE_IDLE : {
				if (chunkLength == chunkConsumed && !isEndOfChain) {
					return true;
				}
				break;
			}
			case STATE_CHAIN : {
				if (secondaryPos == secondaryLimit) {
					return true;
				}
				break;
			}
			case STATE_RECORD : {
				if (recordPos == recordLimit) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Returns true when no data remains in this chunk and no more chunks follow.
	 */
	public boolean isChunkFinished() throws com.dalretec.db2util.DRDAProtocolException {
		return (!hasMoreChunks && remainingInChunk() == 0);
	}

	/**
	 * Read the rest of the current chunk and any continuation chunks into the record buffer.
	 */
	public void readAllChunks() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		int remaining = remainingInChunk();
		int totalRead = 0;

		while (remaining > 0) {
			// Make sure record buffer is large enough
			if (recordBuffer.length < totalRead + remaining) {
				recordBuffer = session.byteArrayCache.ensureCapacity(recordBuffer,
						Math.max(totalRead + remaining, BUFFER_SIZE));
			}

			// Read into record buffer at current position
			int read = readBytesBlocking(recordBuffer, totalRead, remaining, false);
			totalRead += read;
			// Check if chunk continues
			if (hasMoreChunks && isEndOfChain) {
				commitConsumed();
				readChunkHeader(false);
				remaining = chunkLength - 2; // Subtract the 2-byte continuation header
			} else {
				remaining = 0;
			}
		}

		recordLimit = totalRead;
		recordPos = 0;
	}

	/**
	 * Reads the 4-byte DSS command header and returns its second field.
	 */
	public int readDssHeader() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {

		// Check if all four header bytes are available in buffer
		extraDataLength = 0;
		if (available >= 4) {
			int p = currentPos;
			commandLength = ((currentBuffer[p] & 0xff) << 8) | (currentBuffer[p + 1] & 0xff);
			commandCode = ((currentBuffer[p + 2] & 0xff) << 8) | (currentBuffer[p + 3] & 0xff);
			available -= 4;
			currentPos += 4;
		} else if (available == 0 && hasAvailableData() && available >= 4) {
			int p = currentPos;
			commandLength = ((currentBuffer[p] & 0xff) << 8) | (currentBuffer[p + 1] & 0xff);
			commandCode = ((currentBuffer[p + 2] & 0xff) << 8) | (currentBuffer[p + 3] & 0xff);
			available -= 4;
			currentPos += 4;
		} else {
			readBytesBlocking(headerBuffer, 0, 4, false);
			commandLength = ((headerBuffer[0] & 0xff) << 8) | (headerBuffer[1] & 0xff);
			commandCode = ((headerBuffer[2] & 0xff) << 8) | (headerBuffer[3] & 0xff);
		}

		// Track where this command's header started
		commandStartPosition = currentPos - 4;
		if (commandLength == 0x8008) {
			// A 0x8008 header is followed by a 4-byte extended length
			extraDataLength = readBigEndianInt();
		}
		return commandCode;
	}

	/**
	 * Read a variable-length string (common pattern in DRDA).
	 * Format: 2-byte length (0 for default), then string bytes.
	 */
	public final String readVarString(String defaultValue) throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		String value = null;

		int len = (int) readBigEndianShort();
		if (len != 0) {
			value = readStringWithConverter(len, session.mixedConverter);
			this.skipBytes(2);
		} else {
			// A zero length is followed by a second length
			len = readBigEndianShort();
			if (len == 0) {
				// Both lengths zero: use the default
				value = defaultValue;
			} else {
				value = readStringWithConverter(len, session.sbcsConverter);
			}
		}
		return value;
	}

	/**
	 * Read a variable-length string (common pattern in DRDA).
	 * Format: 2-byte length (0 for default), then string bytes.
	 * Falls back to the name for the given CCSID.
	 */
	public final String readCcsidString(int rdbccsid) throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		String value = null;

		int len = (int) readBigEndianShort();
		if (len != 0) {
			value = readStringWithConverter(len, session.mixedConverter);
			this.skipBytes(2);
		} else {
			// A zero length is followed by a second length
			len = readBigEndianShort();
			if (len == 0) {
				// Both lengths zero: use the CCSID's name
				value = session.converterRegistry.getConverter(Integer.toString(rdbccsid)).getCharset().name();
			} else {
				value = readStringWithConverter(len, session.sbcsConverter);
			}
		}
		return value;
	}

	/**
	 * Read raw bytes into buffer.
	 */
	public int readBytes(byte[] buf, int offset, int length) throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		// If we can satisfy from buffer without blocking, do it directly
		if (available >= length) {
			System.arraycopy(currentBuffer, currentPos, buf, offset, length);
			currentPos += length;
			available -= length;
			return length;
		}

		// Need to fill, then try again
		return readBytesBlocking(buf, offset, length, true);
	}

	/**
	 * Read a single byte.
	 */
	public final byte readByte() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (available >= 1) {
			available--;
			return currentBuffer[currentPos++];
		}
		return readRawByte();
	}

	/**
	 * Read unsigned byte as short.
	 */
	public final short readUnsignedByteAsShort() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (available >= 1) {
			available--;
			return (short) (currentBuffer[currentPos++] & 0xff);
		}
		return (short) (readRawByte() & 0xFF); // parentheses are required to cast to an unsigned byte
	}

	/**
	 * Read an unsigned byte.
	 */
	public final int readUnsignedByte() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (available >= 1) {
			available--;
			return currentBuffer[currentPos++] & 0xFF;
		}
		return readRawByte() & 0xFF;
	}

	/**
	 * Reads a 2-byte signed short in the current byte order.
	 */
	public final short readShort() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {

		if (this.bigEndian) {
			if (available >= 2) {
				int p = currentPos;
				currentPos += 2;
				available -= 2;
				return (short) ((currentBuffer[p] << 8) | (currentBuffer[p + 1] & 0xff));
			}
			readBytesBlocking(headerBuffer, 0, 2, true);
			return (short) ((headerBuffer[0] << 8) | (headerBuffer[1] & 0xff));
		}
		if (available >= 2) {
			int p = currentPos;
			currentPos += 2;
			available -= 2;
			return (short) ((currentBuffer[p] & 0xff) | (currentBuffer[p + 1] << 8));
		}
		readBytesBlocking(headerBuffer, 0, 2, true);
		return (short) ((headerBuffer[1] << 8) | (headerBuffer[0] & 0xff));
	}

	/**
	 * Reads a 2-byte big endian signed short.
	 */
	public final short readBigEndianShort() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (available >= 2) {
			int p = currentPos;
			currentPos += 2;
			available -= 2;
			return (short) ((currentBuffer[p] << 8) | (currentBuffer[p + 1] & 0xff));
		}
		readBytesBlocking(headerBuffer, 0, 2, true);
		return (short) ((headerBuffer[0] << 8) | (headerBuffer[1] & 0xff));
	}

	public final int readUnsignedShort() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (this.bigEndian) {
			if (available >= 2) {
				available -= 2;
				return ((currentBuffer[currentPos++] & 0xff) << 8) |
						(currentBuffer[currentPos++] & 0xff);
			}
			readBytesBlocking(headerBuffer, 0, 2, true);
			return ((headerBuffer[0] & 0xff) << 8) | (headerBuffer[1] & 0xff);
		} else {
			if (available >= 2) {
				available -= 2;
				return (currentBuffer[currentPos++] & 0xff) |
						((currentBuffer[currentPos++] & 0xff) << 8);
			}
			readBytesBlocking(headerBuffer, 0, 2, true);
			return ((headerBuffer[1] & 0xff) << 8) | (headerBuffer[0] & 0xff);
		}
	}

	/**
	 * Read a 4-byte int in the current byte order.
	 */
	public final int readInt() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {

		if (available >= 4) {
			int p = currentPos;
			currentPos += 4;
			available -= 4;
			if (this.bigEndian) {
				return (currentBuffer[p] << 24)
						+ ((currentBuffer[p + 1] & 0xff) << 16)
						+ ((currentBuffer[p + 2] & 0xff) << 8)
						+ (currentBuffer[p + 3] & 0xff);
			}
			return (currentBuffer[p] & 0xff)
					+ ((currentBuffer[p + 1] & 0xff) << 8)
					+ ((currentBuffer[p + 2] & 0xff) << 16)
					+ (currentBuffer[p + 3] << 24);
		}
		readBytesBlocking(headerBuffer, 0, 4, true);
		if (this.bigEndian) {
			return (headerBuffer[0] << 24)
					+ ((headerBuffer[1] & 0xff) << 16)
					+ ((headerBuffer[2] & 0xff) << 8 )
					+ (headerBuffer[3] & 0xff);
		}
		return (headerBuffer[0] & 0xff)
				+ ((headerBuffer[1] & 0xff) << 8)
				+ ((headerBuffer[2] & 0xff) << 16)
				+ (headerBuffer[3] << 24);
	}

	/**
	 * Read a 4-byte big endian int.
	 */
	public final int readBigEndianInt() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (available >= 4) {
			int p = currentPos;
			currentPos += 4;
			available -= 4;
			return (currentBuffer[p] << 24)
					+ ((currentBuffer[p + 1] & 0xff) << 16)
					+ ((currentBuffer[p + 2] & 0xff) << 8)
					+ (currentBuffer[p + 3] & 0xff);
		}
		readBytesBlocking(headerBuffer, 0, 4, true);
		return (headerBuffer[0] << 24)
				+ ((headerBuffer[1] & 0xff) << 16)
				+ ((headerBuffer[2] & 0xff) << 8)
				+ (headerBuffer[3] & 0xff);
	}

	/**
	 * Read a 4-byte little endian int.
	 */
	public final int readLittleEndianInt() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (available >= 4) {
			int p = currentPos;
			currentPos += 4;
			available -= 4;
			return (currentBuffer[p] & 0xff)
					+ ((currentBuffer[p + 1] & 0xff) << 8)
					+ ((currentBuffer[p + 2] & 0xff) << 16)
					+ (currentBuffer[p + 3] << 24);
		}
		readBytesBlocking(headerBuffer, 0, 4, true);
		return (headerBuffer[0] & 0xff)
				+ ((headerBuffer[1] & 0xff) << 8)
				+ ((headerBuffer[2] & 0xff) << 16)
				+ (headerBuffer[3] << 24);
	}

	/**
	 * Read an 8-byte long in the current byte order.
	 */
	public final long readLong() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (available >= 8) {
			int p = currentPos;
			currentPos += 8;
			available -= 8;
			if (this.bigEndian) {
				return (((long) ((currentBuffer[p] << 24)
						+ ((currentBuffer[p + 1] & 0xff) << 16)
						+ ((currentBuffer[p + 2] & 0xff) << 8)
						+ (currentBuffer[p + 3] & 0xff))) << 32)
						+ (((currentBuffer[p + 4] << 24)
						+ ((currentBuffer[p + 5] & 0xff) << 16)
						+ ((currentBuffer[p + 6] & 0xff) << 8)
						+ (currentBuffer[p + 7] & 0xff)) & 0xffffffffL);
			}
			return (((currentBuffer[p] & 0xff)
					+ ((currentBuffer[p + 1] & 0xff) << 8)
					+ ((currentBuffer[p + 2] & 0xff) << 16)
					+ (currentBuffer[p + 3] << 24)) & 0xffffffffL)
					+ (((long) ((currentBuffer[p + 4] & 0xff)
					+ ((currentBuffer[p + 5] & 0xff) << 8)
					+ ((currentBuffer[p + 6] & 0xff) << 16)
					+ (currentBuffer[p + 7] << 24))) << 32);
		}
		readBytesBlocking(headerBuffer, 0, 8, true);
		if (this.bigEndian) {
			return (((long) ((headerBuffer[0] << 24)
					+ ((headerBuffer[1] & 0xff) << 16)
					+ ((headerBuffer[2] & 0xff) << 8)
					+ (headerBuffer[3] & 0xff))) << 32)
					+ (((headerBuffer[4] << 24)
					+ ((headerBuffer[5] & 0xff) << 16)
					+ ((headerBuffer[6] & 0xff) << 8)
					+ (headerBuffer[7] & 0xff)) & 0xffffffffL);
		}
		return (((headerBuffer[0] & 0xff)
				+ ((headerBuffer[1] & 0xff) << 8)
				+ ((headerBuffer[2] & 0xff) << 16)
				+ (headerBuffer[3] << 24)) & 0xffffffffL)
				+ (((long) ((headerBuffer[4] & 0xff)
				+ ((headerBuffer[5] & 0xff) << 8)
				+ ((headerBuffer[6] & 0xff) << 16)
				+ (headerBuffer[7] << 24))) << 32);
	}

	/**
	 * Read an 8-byte big endian long.
	 */
	public final long readBigEndianLong() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {

		if (available >= 8) {
			int p = currentPos;
			currentPos += 8;
			available -= 8;
			return (((long) ((currentBuffer[p] << 24)
					+ ((currentBuffer[p + 1] & 0xff) << 16)
					+ ((currentBuffer[p + 2] & 0xff) << 8)
					+ (currentBuffer[p + 3] & 0xff))) << 32)
					+ (((currentBuffer[p + 4] << 24)
					+ ((currentBuffer[p + 5] & 0xff) << 16)
					+ ((currentBuffer[p + 6] & 0xff) << 8)
					+ (currentBuffer[p + 7] & 0xff)) & 0xffffffffL);
		}
		readBytesBlocking(headerBuffer, 0, 8, true);
		return (((long) ((headerBuffer[0] << 24)
				+ ((headerBuffer[1] & 0xff) << 16)
				+ ((headerBuffer[2] & 0xff) << 8)
				+ (headerBuffer[3] & 0xff))) << 32)
				+ (((headerBuffer[4] << 24)
				+ ((headerBuffer[5] & 0xff) << 16)
				+ ((headerBuffer[6] & 0xff) << 8)
				+ (headerBuffer[7] & 0xff)) & 0xffffffffL);
	}

	/**
	 * Read an 8-byte little endian long.
	 */
	public final long readLittleEndianLong() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (available >= 8) {
			int p = currentPos;
			currentPos += 8;
			available -= 8;
			return (((currentBuffer[p] & 0xff)
					+ ((currentBuffer[p + 1] & 0xff) << 8)
					+ ((currentBuffer[p + 2] & 0xff) << 16)
					+ (currentBuffer[p + 3] << 24)) & 0xffffffffL)
					+ (((long) ((currentBuffer[p + 4] & 0xff)
					+ ((currentBuffer[p + 5] & 0xff) << 8)
					+ ((currentBuffer[p + 6] & 0xff) << 16)
					+ (currentBuffer[p + 7] << 24))) << 32);
		}
		readBytesBlocking(headerBuffer, 0, 8, true);
		return (((headerBuffer[0] & 0xff)
				+ ((headerBuffer[1] & 0xff) << 8)
				+ ((headerBuffer[2] & 0xff) << 16)
				+ (headerBuffer[3] << 24)) & 0xffffffffL)
				+ (((long) ((headerBuffer[4] & 0xff)
				+ ((headerBuffer[5] & 0xff) << 8)
				+ ((headerBuffer[6] & 0xff) << 16)
				+ (headerBuffer[7] << 24))) << 32);
	}

	/**
	 * Read a string of known length.
	 */
	public String readStringOfLength(int length) throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		byte[] buf = session.byteArrayCache.allocate(length);
		int bytesRead;
		int offset = 0;
		if (available >= length) {
			// Make fast most frequent case
			System.arraycopy(currentBuffer, currentPos, buf, offset, length);
			available -= length;
			currentPos += length;
			bytesRead = length;
		} else {
			bytesRead = readBytesBlocking(buf, offset, length, true);
		}

		String result = converter.decode(buf, 0, bytesRead);
		session.byteArrayCache.release(buf);
		return result;
	}

	/**
	 * Read a string of known length using explicitly provided converter.
	 */
	public String readStringWithConverter(int length, 
	                                      com.dalretec.db2util.CcsidConverter useConverter) throws com.dalretec.db2util.DRDAProtocolException, 
	                                                                                    SQLException {
		if (length == 0) return "";

		// Temporarily switch converter
		com.dalretec.db2util.CcsidConverter savedConverter = this.converter;
		try {
			this.converter = useConverter;
			return readStringOfLength(length);
		} finally {
			// Restore converter
			this.converter = savedConverter;
		}
	}

	/*
	 * Returns true if the spool buffer still holds bytes.
	 */
	public boolean hasBufferedCompressedData() {
		return (this.decompressor != null && this.decompressor.available() > 0);
	}

	/**
	 * Skip any data left in the current chunks and reset the chunk state.
	 * Also resets the spool buffer if present.
	 */
	public final void resetStream() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (closed) return;

		while (hasAvailableData())
			skipBytes(remainingInChunk());

		if (decompressor != null) decompressor.clear();

		bytesInBuffer = 0;
		bufferOffset = 0;
		chunkConsumed = 0;
		hasMoreChunks = false;
		chunkLength = 0;
		isCompressed = false;
		switchState(STATE_IDLE);
	}

	/**
	 * Close the reader and release the spool buffer.
	 * Does not close the socket.
	 */
	public void close() throws SQLException, com.dalretec.db2util.DRDAProtocolException {
		// Skip remaining chunk data before closing
		resetStream();
		// release the spool buffer
		if (decompressor != null) {
			decompressor.clear();
			decompressor = null;
		}

		this.externalSource = null;
		closed = true;
	}

	/**
	 * Fill read buffer and prepare chunk state.
	 * 
	 * @throws SQLException
	 */
	public void fillBufferAndSetState() throws SQLException {
		chunkConsumed = 0;
		hasMoreChunks = true;
		chunkLength = 0;
		isCompressed = false;
		bufferOffset = 0;

		try {
			bytesInBuffer = input.read(readBuffer,0, session.socketBufferSize);
			if (bytesInBuffer == -1) {
				hasMoreChunks = false;
				throw this.session.errorFactory.create(new com.dalretec.db2util.DRDAProtocolException(1002), "08000");
			}
			switchState(STATE_IDLE);
		}
		catch (InterruptedIOException iioe) {
			throw new SQLException("SOCKETTIMEOUT");
		}
		catch (IOException ioe) {
			throw this.session.errorFactory.create(new com.dalretec.db2util.DRDAProtocolException(1018, ioe.getMessage()), "08000");
		}
	}

	/**
	 * Fill read buffer and prepare chunk state.
	 * Reads from the spool buffer while it holds bytes, otherwise from the socket.
	 */
	private final void fillBuffer() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (this.decompressor != null && this.decompressor.available() > 0) {
			bytesInBuffer = this.decompressor.read(readBuffer, 0, session.socketBufferSize);
			bufferOffset = 0;
		} else {
			try {
				bytesInBuffer = this.input.read(this.readBuffer,0, session.socketBufferSize);
				bufferOffset = 0;
				if (bytesInBuffer == -1) {
					throw new com.dalretec.db2util.DRDAProtocolException(1002);
				}
			}
			catch (InterruptedIOException iioe) {
				throw new SQLException("SOCKETTIMEOUT");
			}
			catch (IOException ioe) {
				throw new com.dalretec.db2util.DRDAProtocolException(1018, ioe.getMessage());
			}
		}
		switchState(STATE_IDLE);
	}

	/**
	 * Fill read buffer with at least minimum bytes from the socket.
	 * Unless forced, reads from the spool buffer while it holds bytes.
	 */
	private final void fillBufferAtLeast(int minimum, boolean force) throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (force || this.decompressor == null || this.decompressor.available() <= 0) {
			if (!(isEndOfChain || hasMoreChunks || remainingInChunk() != 0)) throw new com.dalretec.db2util.DRDAProtocolException(1001);

			try {
				int count = this.input.read(this.readBuffer,0, session.socketBufferSize);
				if (count == -1) {
					throw new com.dalretec.db2util.DRDAProtocolException(1002);
				}
				bytesInBuffer = count;
				while (bytesInBuffer < minimum) {
					count = this.input.read(this.readBuffer, bytesInBuffer, session.socketBufferSize - bytesInBuffer);
					if (count == -1) {
						throw new com.dalretec.db2util.DRDAProtocolException(1002);
					}
					bytesInBuffer += count;
				}
				bufferOffset = 0;
			}
			catch (InterruptedIOException iioe) {
				throw new SQLException("SOCKETTIMEOUT");
			}
			catch (IOException ioe) {
				throw new com.dalretec.db2util.DRDAProtocolException(1018, ioe.getMessage());
			}
			switchState(STATE_IDLE);
		} else {
			bytesInBuffer = this.decompressor.read(this.readBuffer, 0, session.socketBufferSize);
			bufferOffset = 0;
			switchState(STATE_IDLE);
		}
	}


	/**
	 * Read a single byte from the stream.
	 */
	public final byte readRawByte() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (available >= 1) {
			available--;
			return currentBuffer[currentPos++];
		}
		if (!hasAvailableData()) {
			// Check if the spool buffer has data
			if (!hasBufferedCompressedData()) {
				if (this.externalSource != null) {
					this.externalSource.read(headerBuffer, 0, 1, ((DrdaCodecSettings) this.session.connection).readContext);
					return headerBuffer[0];
				} else {
					throw new com.dalretec.db2util.DRDAProtocolException(1001);
				}
			}
			fillBuffer();
		}
		return readRawByte();
	}

	/**
	 * Read raw bytes from the stream, filling the buffer as needed.
	 */
	public int readBytesBlocking(byte[] buf, int offset, int length, boolean force) throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		int totalBytesRead = 0;

		while (length > 0) {
			if (available >= length) {
				// Have enough in buffer
				System.arraycopy(currentBuffer, currentPos, buf, offset, length);
				currentPos += length;
				available -= length;
				totalBytesRead += length;
				length = 0;
			} else if (available > 0) {
				// Have some, take what we can
				int canRead = available;
				System.arraycopy(currentBuffer, currentPos, buf, offset, canRead);
				currentPos += canRead;
				available = 0;
				length -= canRead;
				offset += canRead;
				totalBytesRead += canRead;
			} else {
				// Need more data, try to fill
				if (!hasAvailableData()) {
					// Check if the spool buffer has data first
					if (hasBufferedCompressedData()) {
						fillBuffer();
					} else if (this.externalSource != null) {
						this.externalSource.read(buf, offset, length, ((DrdaCodecSettings) this.session.connection).readContext);
						return totalBytesRead + length;
					} else {
						throw new com.dalretec.db2util.DRDAProtocolException(1001);
					}
				}
				// Loop continues
			}
		}

		return totalBytesRead;
	}

	/**
	 * Skip all remaining data in the current chunk and any continuation chunks.
	 */
	public final void skipRemainingChunks() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		// Skip remaining data in current chunk
		int remaining = remainingInChunk();
		if (remaining == 0 && !isEndOfChain) return;
		skipBytes(remaining);
		// Continue skipping while more chunks are available
		while ((isEndOfChain||isCompressed) && hasAvailableData()) {
			// Skip the current chunk data
			skipBytes(remainingInChunk());
		}
	}

	/**
	 * Make data available in the current buffer, reading and parsing
	 * chunk headers as needed. Returns true if any bytes are available.
	 */
	public boolean hasAvailableData() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {

		// Commit bytes consumed since the last mark
		if (markPos < currentPos) commitConsumed();

		// Calculate booleans for either state
		boolean bufEnded = currentLimit - currentPos == 0 && (remainingInChunk() > 0 || hasMoreChunks || isEndOfChain);
		boolean hasMoreInBuffer = (currentLimit - currentPos != 0 && chunkConsumed == 0);

		// If there is no available, we'll to read if we can
		while (available == 0 && (bufEnded || hasMoreInBuffer)) {
			// If at end of current buffer, read more
			if (bufEnded) {
				fillBuffer();
				bufEnded = false;
				hasMoreInBuffer = (currentLimit - currentPos != 0) && chunkConsumed == 0;
			}
			
			// Buffer has bytes at the start of a chunk: read its header
			if (hasMoreInBuffer) {
				readChunkHeader(false);
				resetCurrentBuffer();
				hasMoreInBuffer = false;
				bufEnded = currentLimit - currentPos == 0 && (remainingInChunk() > 0 || hasMoreChunks || isEndOfChain);
			}
		}
		return available > 0;
	}

	/**
	 * Commit the bytes read since the mark position to the state's counters
	 * and move the mark to the current position.
	 */
	public void commitConsumed() throws com.dalretec.db2util.DRDAProtocolException {
		int consumed = currentPos - markPos;
		if (state == STATE_IDLE) {
			if (bufferOffset + consumed > bytesInBuffer) throw new com.dalretec.db2util.DRDAProtocolException(1001);

			// Time to let go off the marked position, increment values
			bufferOffset += consumed;
			chunkConsumed += consumed;

			// Check if chunk finished
			if (chunkConsumed == chunkLength) {

				resetChunkState();
				// Next chunk not read until hasAvailableData called

			}
		} else if (state == STATE_RECORD) {
			if (recordPos + consumed > recordLimit) {
				throw new com.dalretec.db2util.DRDAProtocolException(1001);
			}

			recordPos += consumed;
			if (recordPos == recordLimit) {
				// Return to previous state
				switchState(previousState);

			}
		} else if (state == STATE_CHAIN) {
			if (secondaryPos + consumed > secondaryLimit) {
				throw new com.dalretec.db2util.DRDAProtocolException(1001);
			}
			secondaryPos += consumed;
			chunkConsumed += consumed;

			if (secondaryPos == secondaryLimit) {
				// Reset flag to request next chunk
				resetChunkState();
				// Return to previous state
				switchState(previousState);

			}
		}
		markPos = currentPos;

	}

	/**
	 * Skip count bytes in the stream.
	 */
	public final void skipBytes(int count) throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (count <= 0) return;

		if (available >= count) {
			// Make fast the most frequent case
			currentPos += count;
			available -= count;
			return;
		}

		if (available != 0) {
			count -= available;
			currentPos += available;
			available = 0;

		}

		// Need to fill, then try again
		if (!hasAvailableData()) {
			// check if the spool buffer has data
			if (!hasBufferedCompressedData()) {
				if (this.externalSource != null) {
					headerBuffer = session.byteArrayCache.ensureCapacity(headerBuffer, count);
					this.externalSource.read(headerBuffer, 0, count, ((DrdaCodecSettings) this.session.connection).readContext);
					return;
				} else {
					throw new com.dalretec.db2util.DRDAProtocolException(1001);
				}
			}
			fillBuffer();
		}
		skipBytes(count);
	}

	/**
	 * Peek whether bytes 2 and 3 ahead are 0x14 0x6c.
	 * Does NOT consume any bytes.
	 **/
	public final boolean peekSpecialMarker(boolean forceCheck) throws com.dalretec.db2util.DRDAProtocolException,
			java.sql.SQLException {

		// Unless forced, only check once the current command is complete
		if (!forceCheck && !isCommandComplete()) {
			return false;
		}

		// Case: Already have 4+ in the current buffer
		if (available >= 4) {
			return ((currentBuffer[currentPos + 2] == 0x14) && (currentBuffer[currentPos + 3] == 0x6c));
		}

		if (markPos < currentPos) commitConsumed();
		boolean hasMoreWaiting = currentLimit - currentPos == 0 && (remainingInChunk() > 0 || hasMoreChunks || isEndOfChain);
		boolean hasMoreInBuffer = (currentLimit - currentPos != 0 && chunkConsumed == 0);
		if (!hasMoreWaiting && !hasMoreInBuffer) {
			return false;
		}
		return ((peekByte(2) == 0x14) && (peekByte(3) == 0x6c));
	}

	/**
	 * Peek at a byte at the specified offset from current position in logical stream.
	 * Does NOT consume the byte.
	 */
	public final byte peekByte(int offset) throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		// Fill unless the current buffer already holds the byte at offset
		if (this.available <= offset) {
			if (this.available > 0 && state == STATE_IDLE && remainingInChunk() > this.available && !hasBufferedCompressedData()) {
				// The chunk goes on past the bytes read so far: the unread ones move to the front of
				// the read buffer and the socket's next bytes are read behind them.
				if (markPos < currentPos) commitConsumed();
				System.arraycopy(readBuffer, bufferOffset, readBuffer, 0, available);
				commandStartPosition -= bufferOffset;
				bytesInBuffer = available;
				bufferOffset = 0;
				try {
					int count = this.input.read(this.readBuffer, bytesInBuffer, session.socketBufferSize - bytesInBuffer);
					if (count == -1) {
						throw new com.dalretec.db2util.DRDAProtocolException(1002);
					}
					bytesInBuffer += count;
				}
				catch (InterruptedIOException iioe) {
					throw new SQLException("SOCKETTIMEOUT");
				}
				catch (IOException ioe) {
					throw new com.dalretec.db2util.DRDAProtocolException(1018, ioe.getMessage());
				}
				switchState(STATE_IDLE);
				return peekByte(offset);
			}
			if (!hasAvailableData()) {
				// check if the spool buffer has data
				if (!hasBufferedCompressedData()) {
					if (this.externalSource != null) {
						this.externalSource.read(headerBuffer, 0, 1+offset, ((DrdaCodecSettings) this.session.connection).readContext);
						// step back so the peeked bytes stay unread
						currentPos -= 1+offset;
						available += 1+offset;
						return headerBuffer[offset];
					} else {
						throw new com.dalretec.db2util.DRDAProtocolException(1001);
					}
				}
				fillBuffer();
			}
			return peekByte(offset);
		}
		return currentBuffer[currentPos + offset];

	}

	/**
	 * Read and parse the next chunk header.
	 * A 6-byte header starts a chunk, a 2-byte header a continuation chunk.
	 * @param forceMode read from the socket rather than the spool buffer, and do not decompress
	 */
	protected final void readChunkHeader(boolean forceMode) throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (!isEndOfChain) headerLength = 6;
		else headerLength = 2;

		// Read header bytes from the current buffer
		if (this.currentLimit - this.currentPos >= headerLength) {
			// Complete header available
			System.arraycopy(currentBuffer,currentPos, chunkHeader, 0, headerLength);
			currentPos += headerLength;
		} else {
			// Handle incomplete header (append to any existing partial)
			this.partialLength = currentLimit - currentPos;
			System.arraycopy(currentBuffer,currentPos, chunkHeader, 0, partialLength);
			this.currentPos += partialLength;
			this.chunkConsumed = partialLength;

			this.fillBufferAtLeast(headerLength - partialLength, forceMode);

			System.arraycopy(currentBuffer, currentPos, chunkHeader, partialLength, headerLength - partialLength);
			this.currentPos += headerLength - partialLength;

		}

		chunkLength = ((chunkHeader[0] & 0x7f) << 8) | (chunkHeader[1] & 0xff);
		isEndOfChain = (chunkHeader[0] & 0x80) != 0;
		
		// A low nibble of 4 in byte 3 marks a chunk whose data must be decompressed
		isRowDataChunk =  ((chunkHeader[3] & 0x0F) == 0x04);
		hasMoreChunks = ((chunkHeader[3] & 0xf0) != 0);
		isCompressed = !isEndOfChain && headerLength == 2;
		bufferOffset += currentPos - markPos;
		chunkConsumed += currentPos - markPos;
  	    markPos = currentPos;
  	    if (isRowDataChunk) {
  	    	if (!forceMode) {
  	    		decompressChunk();
  	    	} else if (state == STATE_CHAIN) {
  	    		// Leave the decompressed buffer
  	    		switchState(STATE_IDLE);
  	    	}
  	    } else if (state == STATE_CHAIN) {
  	    	// Leave the decompressed buffer
			switchState(STATE_IDLE);
  	    }
	}

	/**
	 * Reset chunk state after a chunk or row has been fully consumed.
	 */
	protected final void resetChunkState() throws com.dalretec.db2util.DRDAProtocolException {
			chunkConsumed = 0;
			chunkLength = 0;
			if (isCompressed) isCompressed = false;
			if (state == STATE_CHAIN)	 state = STATE_IDLE;
	}


	/**
	 * Returns remaining bytes in the current chunk.
	 */
	public final int remainingInChunk() {
		if (markPos < currentPos) {
			return  chunkLength - (chunkConsumed + (currentPos - markPos));
		} else {
			return chunkLength - chunkConsumed;
		}
	}

	/**
	 * Read the rest of the current compressed chunk, decompress it into
	 * outputBuffer and switch to reading from that buffer.
	 */
	private final void decompressChunk() throws com.dalretec.db2util.DRDAProtocolException, java.sql.SQLException {
		if (compressor == null) initCompression(session.compressionSettings);

		resetCurrentBuffer();
		secondaryLimit = 0;
		secondaryPos = 0;
		int bytesRead;

		boolean chunkEnd = !isEndOfChain && !isCompressed;
		if (chunkEnd) {
			// Single chunk without continuation
			bytesRead = readBytesBlocking(secondaryBuffer, 0, remainingInChunk(), false);
			secondaryLimit = compressor.decompressSegment(secondaryBuffer, 0, bytesRead, outputBuffer, 0);
		} else if (isCompressed) {

				// Last continuation chunk
				bytesRead = readBytesBlocking(secondaryBuffer, 0, remainingInChunk(), false);
				secondaryLimit = compressor.decompressFinalSegment(secondaryBuffer, 0, bytesRead, outputBuffer, 0);
		} else {

			// Chunk followed by a continuation
			bytesRead = readBytesBlocking(secondaryBuffer, 0, remainingInChunk(), false);
			secondaryLimit = compressor.decompressContinuedSegment(secondaryBuffer, 0, bytesRead, outputBuffer, 0);
		}

		// Commit the compressed bytes just read
		commitConsumed();

		// The decompressed data becomes the current chunk
		chunkLength = secondaryLimit;
		secondaryPos = 0;
		chunkConsumed = 0;

		switchState(STATE_CHAIN);
	}

	/**
	 * Copy the rest of the current command's chunks, headers included, into
	 * the spool buffer so that they are read again later, then restore the
	 * chunk state.
	 */
	public final boolean copyRestOfRecord() throws java.sql.SQLException, com.dalretec.db2util.DRDAProtocolException {

		commitConsumed();
		if (!hasMoreChunks && chunkLength == 0) {
			return true;
		} else {
			if (this.decompressor == null) {
				this.decompressor = new com.dalretec.db2util.ByteSpool(0);
			}
			// First, save all the current chunk data
			int savedchunkLength = this.chunkLength;
			int savedchunkConsumed = this.chunkConsumed;
			boolean savedendOfChain = this.isEndOfChain;
			boolean savedIsCompressed = this.isCompressed;
			boolean savedIsMoreChunks = this.hasMoreChunks;
			boolean savedRowData = this.isRowDataChunk;
			int savedState = this.state;
			byte[] currentChunkHeaderBuffer = session.byteArrayCache.allocate(6);
			currentChunkHeaderBuffer[0] = this.chunkHeader[0];
			currentChunkHeaderBuffer[1] = this.chunkHeader[1];
			currentChunkHeaderBuffer[2] = this.chunkHeader[2];
			currentChunkHeaderBuffer[3] = this.chunkHeader[3];
			currentChunkHeaderBuffer[4] = this.chunkHeader[4];
			currentChunkHeaderBuffer[5] = this.chunkHeader[5];


			// Data left in the current chunk is spooled first
			boolean partialChunk = this.remainingInChunk() != 0;
			if (!this.isCommandComplete()) {
				if (!(this.commandLength == 0x8008 || this.commandLength == 0x8004)) {
					this.commandLength -= (currentPos - this.commandStartPosition);
				}
				this.commandStartPosition = 0;
			}
			while (this.hasMoreChunks || partialChunk || this.isEndOfChain) {
				if (partialChunk) {
					partialChunk = false;
				} else {
					resetCurrentBuffer();
					this.readChunkHeader(true);
					decompressor.write(chunkHeader, 0, headerLength);
				}
				// spool the rest of the chunk
				int clearRemaining = this.remainingInChunk();
				if (this.state == STATE_RECORD) {
					// spool what is left of the record buffer
					int clearlim = (clearRemaining <= recordLimit - recordPos) ? clearRemaining : recordLimit - recordPos;
					decompressor.write(recordBuffer, recordPos, clearlim);
					recordPos += clearlim;
					if (recordPos == recordLimit) this.state = previousState;
					clearRemaining -= clearlim;
				}
				if (this.state != STATE_CHAIN) {
					if (bytesInBuffer - bufferOffset >= clearRemaining) {
						decompressor.write(readBuffer, bufferOffset, clearRemaining);
						bufferOffset += clearRemaining;
						this.chunkConsumed += clearRemaining;
					} else {
						int clearcl = bytesInBuffer - bufferOffset;
						decompressor.write(readBuffer, bufferOffset, clearcl);
						this.fillBufferAtLeast(clearRemaining - clearcl, true /* read from the socket */);
						decompressor.write(readBuffer, bufferOffset, clearRemaining - clearcl);
						bufferOffset += clearRemaining - clearcl;
						this.chunkConsumed += clearRemaining;
					}
				}
				resetChunkState();
			}

			this.chunkLength = savedchunkLength;
			this.chunkConsumed = savedchunkConsumed;
			this.isEndOfChain = savedendOfChain;
			this.isCompressed = savedIsCompressed;
			this.hasMoreChunks = savedIsMoreChunks;
			this.isRowDataChunk = savedRowData;
			this.state = savedState;

			// release the overwritten header buffer and restore the saved header
			session.byteArrayCache.release(this.chunkHeader);
			this.chunkHeader = currentChunkHeaderBuffer;
			resetCurrentBuffer();
			return true;			
		}
	}

	public final int writeDssFrame(int position, int dssType, int correlationId, com.dalretec.db2util.ByteBuffer output) throws java.sql.SQLException, com.dalretec.db2util.DRDAProtocolException {

		// Copies the current command's chunks to the output, returning the new output position
		if (available == 0) {
			if (!hasAvailableData()) return 0;
		}

		int frameLength = 0;
		boolean first = true;
		byte[] send = new byte[6];
		System.arraycopy(chunkHeader, 0, send, 0, send.length);

		do {
			if (!first) {
				send[0] = chunkHeader[0];
				send[1] = chunkHeader[1];
				if (headerLength == 6) {
					send[2] = chunkHeader[2];
					send[3] = chunkHeader[3];
					send[4] = chunkHeader[4];
					send[5] = chunkHeader[5];

				}
			}

			// Rewrite the header of a decompressed chunk
			if (isRowDataChunk) {
				// provide a length only for this frame, and change the format nibble
				int frameRecordLength = remainingInChunk() + headerLength;
				if (first) frameRecordLength += 4;
				if (isEndOfChain) frameRecordLength = 0x8000 | frameRecordLength;
				send[0] = (byte) (frameRecordLength >>> 8);
				send[1] = (byte) (frameRecordLength );
				send[3] = (byte) ((chunkHeader[3] & 0xf0) | 0x3);
			}

			// Write the chunk header
			position += output.writeAt(position, send, 0, headerLength);

			// The first frame carries the command header
			if (first) {
				output.setByteAt((long) position++,(byte) ((dssType >>> 8) & 0xff));
				output.setByteAt((long) position++,(byte) (dssType & 0xff));
				output.setByteAt((long) position++,(byte) ((correlationId >>> 8) & 0xff));
				output.setByteAt((long) position++,(byte) (correlationId & 0xff));
				if (dssType == 0x8008) {
					output.setByteAt((long) position++,(byte) ((extraDataLength >>> 24) & 0xff));
					output.setByteAt((long) position++,(byte) ((extraDataLength >>> 16) & 0xff));
					output.setByteAt((long) position++,(byte) ((extraDataLength >>> 8) & 0xff));
					output.setByteAt((long) position++,(byte) ((extraDataLength  & 0xff)));
				}
				first = false;
			}

			// Bulk move from the current buffer
			frameLength = remainingInChunk();
			while (frameLength > 0) {
				if (available >= frameLength) {
					position += output.writeAt(position, currentBuffer, currentPos, frameLength);
					currentPos +=  frameLength;
					available -= frameLength;
					frameLength = 0;
				} else {
					if (available > 0) {
						int taken = available;
						position += output.writeAt(position, currentBuffer, currentPos, taken);
						currentPos +=  taken;
						available = 0;
						frameLength -= taken;
					} else if (!hasAvailableData()) {
						break;
					}
				}
			}

		} while (isEndOfChain && hasAvailableData());
		
		return position;
	}

	public boolean isCommandComplete() {
		boolean done;
		
		if (this.commandLength == 0x8004) {
			// Complete once the last chunk (the only one, or the last continuation) is consumed
			if (this.isEndOfChain) return false;
			done = (remainingInChunk() == 0);
		} else {
			long dssEnd;
			if (this.commandLength == 0x8008) {
				// Header plus the extended length
				dssEnd = this.commandStartPosition + 4 + this.extraDataLength;
			} else {
				dssEnd = this.commandStartPosition + this.commandLength;
			}
			if (dssEnd > currentPos) return false;
			done = true;
		}
		
		return done;
	}

	public void setCacheable(boolean useColumnCache) {
		this.cacheEnabled = useColumnCache;
	}
	protected boolean cacheEnabled = false;




	// ----- INTERNAL STATE MANAGEMENT -----


	public void resetCurrentBuffer() {
		if (state == STATE_IDLE) {
			currentBuffer = readBuffer;
	        currentPos = bufferOffset;
	        currentLimit = bytesInBuffer;
			available = (bytesInBuffer - bufferOffset) < (chunkLength - chunkConsumed) ? (bytesInBuffer - bufferOffset) : (chunkLength - chunkConsumed);
		} else if (state == STATE_RECORD) {
			currentBuffer = recordBuffer;
	        currentPos = recordPos;
	        currentLimit = recordLimit;
			available = recordLimit - recordPos;
		} else if (state == STATE_CHAIN) {
			currentBuffer = outputBuffer;
	        currentPos = secondaryPos;
	        currentLimit = secondaryLimit;
			available = secondaryLimit - secondaryPos;
		}
		markPos = currentPos;
	}

	/**
	 * Switch the read state to the specified one.
	 *
	 * @param newState
	 */
	public void switchState(int newState) {
		previousState = state;
		state = newState;

		if (newState == STATE_IDLE) {
			currentBuffer = readBuffer;
	        currentPos = bufferOffset;
	        currentLimit = bytesInBuffer;
	        
			available = (  currentLimit - bufferOffset) < (chunkLength - chunkConsumed) ? (bytesInBuffer - bufferOffset) : (chunkLength - chunkConsumed);
			if ((available< 0)) available = 0;
		} else if (newState == STATE_RECORD) {
			currentBuffer = recordBuffer;
	        currentPos = recordPos;
	        currentLimit = recordLimit;
			available = recordLimit - recordPos;
		} else if (newState == STATE_CHAIN) {
			currentBuffer = outputBuffer;
	        currentPos = secondaryPos;
	        currentLimit = secondaryLimit;
			available = secondaryLimit - secondaryPos;
		}

		markPos = currentPos;
	}

	public void initCache(IUtilCacheableArgs args) {
		this.bigEndian = true;
		closed = false;
	}

	public void activate(IUtilCacheableArgs args) {

	}

	public void releaseCache(IUtilCacheableArgs args) {
		try {
			this.close();
		} catch (com.dalretec.db2util.DRDAProtocolException ignored) {
		} catch (java.sql.SQLException ignored) {
		}
	}

	public void closeSources(IUtilCacheableArgs args) {
		session.byteArrayCache.release(recordBuffer);
		session.byteArrayCache.release(chunkHeader);
		session.byteArrayCache.release(readBuffer);
		session.byteArrayCache.release(headerBuffer);
		session.byteArrayCache.release(secondaryBuffer);
		session.byteArrayCache.release(outputBuffer);
	}


}
