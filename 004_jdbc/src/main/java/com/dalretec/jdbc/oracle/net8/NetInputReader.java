package com.dalretec.jdbc.oracle.net8;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Net8 framing from a stream. An IOException is ignored: readByte then returns 0, and
 * buffers are left as they were.
 */
public class NetInputReader implements Net8DataOutput {
	public static String footprint = "$Revision: #2 $";
	public InputStream input;
	byte[] headerBuffer = new byte[4];

	public NetInputReader(InputStream input) {
		this.input = input;
	}

	/**
	 * End of stream (-1 from read) casts to byte -1.
	 */
	public byte readByte() {
		byte value = 0;
		try {
			value = (byte)this.input.read();
		} catch (IOException e) {
			;
		}

		return value;
	}

	public int readInt() {
		try {
			this.input.read(this.headerBuffer, 0, 4);
		} catch (IOException e) {
			;
		}

		// Big-endian: bytes 00 00 01 02 give 258.
		return this.headerBuffer[0] << 24 | (this.headerBuffer[1] & 255) << 16 | (this.headerBuffer[2] & 255) << 8 | this.headerBuffer[3] & 255;
	}

	public void readFully(byte[] bytes, int offset, int length) {
		try {
			this.input.read(bytes, offset, length);
		} catch (IOException e) {
			;
		}

	}

	public boolean peekMarker() {
		byte marker = 0;
		// The stream must support mark. The byte is read and then reset, so it is not consumed.
		// Returns true only for byte -3.
		this.input.mark(0);

		try {
			marker = (byte)this.input.read();
			this.input.reset();
		} catch (IOException e) {
			;
		}

		return marker == -3;
	}

	// A -2 prefix means the length follows as a four-byte integer
	public int readLength() {
		byte prefix = 0;

		try {
			prefix = (byte)this.input.read();
		} catch (IOException e) {
			;
		}

		// Prefix -1 returns -1. Any prefix other than -1 or -2 is a length from 0 to 253.
		if (prefix == -1) {
			return -1;
		} else {
			return prefix == -2 ? this.readInt() : prefix & 255;
		}
	}

	public void skipByte() {
		// The byte is read unsigned, so values of 0x80 and up skip 128 to 255 bytes.
		this.skip(this.readByte() & 255);
	}

	public void skip(int count) {
		try {
			this.input.skip((long)count);
		} catch (IOException e) {
			;
		}

	}
}
