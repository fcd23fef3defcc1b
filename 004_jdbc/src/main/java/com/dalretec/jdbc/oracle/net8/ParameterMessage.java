/*
 * Decodes message type 6: read fills the public header fields, then an optional byte payload, and
 * skips an optional trailing length-prefixed field, while readFromBuffer skips the header and
 * keeps only the payload.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Parameter message (type 6). It is only read; write sends nothing.
 */
public class ParameterMessage extends NetPacket {
	private static String footprint = "$Revision: #1 $";
	public int kind;
	public int sequence;
	public int cursor;
	public int level;
	public int flags;
	private boolean hasData;
	private byte[] data;

	public ParameterMessage() {
		super.messageType = 6;
	}

	@Override
	public void write(PacketWriter writer) throws NetException {
	}

	public byte[] getData() {
		// hasData keeps a buffer left over from an earlier read from being returned when the
		// latest message had no payload.
		return this.hasData ? this.data : null;
	}

	@Override
	public void read(PacketReader reader) throws NetException, SQLException {
		this.kind = reader.readByte();
		this.sequence = reader.readShort();
		this.cursor = reader.readShort();
		this.level = reader.readShort();
		// Moves a negative short into 0..255 by adding 256, so -1 becomes 255.
		this.level = this.level >= 0 ? this.level : this.level + 256;
		this.flags = reader.readShort();
		// A positive short announces the payload, whose length is one unsigned byte (0 to 255);
		// the array is reused when the length matches, so getData may return the same array after
		// later reads.
		if (reader.readShort() > 0) {
			int length = reader.readByte() & 255;
			if (this.data == null || this.data.length != length) {
				this.data = new byte[length];
			}

			reader.readFully(this.data, 0, length);
			this.hasData = true;
		} else {
			this.hasData = false;
		}

		if (reader.readShort() > 0) {
			reader.skipLengthPrefixed();
		}

	}

	@Override
	public void readFromBuffer(PacketReader2 reader) throws NetException, SQLException {
		reader.skipByte();
		reader.skipShort();
		reader.skipShort();
		reader.skipShort();
		reader.skipShort();
		if (reader.readShort() > 0) {
			int length = reader.readByte() & 255;
			if (this.data == null || this.data.length != length) {
				this.data = new byte[length];
			}

			reader.readFully(this.data, 0, length);
			this.hasData = true;
		} else {
			this.hasData = false;
		}

		if (reader.readShort() > 0) {
			reader.skipLengthPrefixed();
		}

	}
}
