/*
 * Holds the bitmap of message type 7; setBitCount must size it before read or readFromBuffer,
 * which skip a two-byte field and then fill the whole bitmap, while write sends nothing.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class BitVectorMessage extends NetPacket {
	private static String footprint = "$Revision: #1 $";
	private byte[] bitmap;

	public BitVectorMessage() {
		super.messageType = 7;
	}

	public void setBitCount(int bitCount) {
		// Rounds up to whole bytes: 10 bits give 1 + 1 = 2 bytes, 16 bits give exactly 2; the old
		// array is reused when the size matches.
		int byteCount = bitCount / 8 + (bitCount % 8 == 0 ? 0 : 1);
		if (this.bitmap == null || this.bitmap.length != byteCount) {
			this.bitmap = new byte[byteCount];
		}

	}

	@Override
	public void write(PacketWriter writer) throws NetException, SQLException {
	}

	@Override
	public void read(PacketReader reader) throws NetException, SQLException {
		reader.readShort();
		reader.readFully(this.bitmap, 0, this.bitmap.length);
	}

	@Override
	public void readFromBuffer(PacketReader2 reader) throws NetException, SQLException {
		reader.skipShort();
		reader.readFully(this.bitmap, 0, this.bitmap.length);
	}

	public byte[] getBitmap() {
		return this.bitmap;
	}
}
