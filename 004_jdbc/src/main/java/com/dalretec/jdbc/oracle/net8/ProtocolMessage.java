/*
 * Performs the protocol-version exchange of message type 1: write sends a fixed prefix and then a
 * fixed zero-terminated client identifier, and read parses the server's reply into public fields.
 * The reply holds a version, a zero-terminated server name, the character set, flags and a counted
 * list of pairs, then a block with a two-byte length that is read and dropped; from version 6 on,
 * two fields with one-byte lengths follow.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class ProtocolMessage extends NetPacket {
	private static String footprint = "$Revision: #3 $";
	private byte[] protocolPrefix = new byte[]{(byte)6, (byte)5, (byte)4, (byte)3, (byte)2, (byte)1, (byte)0};
	private byte[] clientVersionBytes = new byte[]{(byte)74, (byte)97, (byte)118, (byte)97, (byte)95, (byte)84, (byte)84, (byte)67, (byte)45, (byte)56, (byte)46, (byte)50, (byte)46, (byte)48, (byte)0};
	public int protocolVersion;
	public String serverName;
	public int serverFlags;
	public int serverCharset;
	public int pairCount;
	public byte[] serverBanner;
	public byte[] serverExtra;

	public ProtocolMessage() {
		super.messageType = 1;
	}

	@Override
	public void write(PacketWriter writer) throws NetException {
		writer.writeRaw(this.protocolPrefix, 0, this.protocolPrefix.length);
		writer.writeRaw(this.clientVersionBytes, 0, this.clientVersionBytes.length);
	}

	@Override
	public void read(PacketReader reader) throws NetException, SQLException {
		this.protocolVersion = reader.readByte();
		reader.readByte();
		this.serverName = this.readString(reader);
		// The character set id and the pair count are read little-endian; the flags byte comes
		// between them (the two fields were read into each other's names).
		this.serverCharset = reader.readShortLE();
		this.serverFlags = reader.readByte();
		this.pairCount = reader.readShortLE();

		// Each pair is one byte plus a four-byte little-endian int, both discarded; only the count
		// is kept.
		for (int index = 0; index < this.pairCount; ++index) {
			reader.readByte();
			reader.readIntLE();
		}

		// The length is big-endian over two unsigned bytes: bytes 1 and 4 give 256 + 4 = 260.
		int bufferLength = 256 * (reader.readByte() & 255) + (reader.readByte() & 255);
		byte[] buffer = new byte[bufferLength];
		reader.readFully(buffer, 0, bufferLength);
		if (this.protocolVersion >= 6) {
			int length = reader.readByte() & 255;
			this.serverBanner = new byte[length];
			reader.readFully(this.serverBanner, 0, length);
			length = reader.readByte() & 255;
			this.serverExtra = new byte[length];
			reader.readFully(this.serverExtra, 0, length);
		}

	}

	// Reads a zero-terminated single-byte string
	private final String readString(PacketReader reader) throws NetException, SQLException {
		StringBuilder builder = new StringBuilder(40);
		// Masking with 255 keeps each byte in 0..255, so it maps to the char with the same code
		// and only a real zero byte ends the loop.
		short ch = (short)(reader.readByte() & 255);

		while (ch != 0) {
			builder.append((char)ch);
			ch = (short)(reader.readByte() & 255);
		}

		return builder.toString();
	}
}
