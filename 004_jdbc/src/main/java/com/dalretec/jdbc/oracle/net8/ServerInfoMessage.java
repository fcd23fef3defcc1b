/*
 * Parses message type 23, whose first byte selects the layout of the rest; any subtype not listed
 * goes to the connection's handleUnexpectedMessage with nothing more consumed. readFromBuffer
 * instead reads the subtype, a short count and one byte, and only for subtype 2 skips count
 * further bytes.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Server info message (type 23). read consumes each subtype's body only to stay aligned and
 * keeps no values.
 */
public class ServerInfoMessage extends NetPacket {
	private static String footprint = "$Revision: #7 $";
	protected OracleImplConnection connection;

	public ServerInfoMessage(OracleImplConnection connection) {
		this.connection = connection;
		super.messageType = 23;
	}

	@Override
	public void read(PacketReader reader) throws NetException, SQLException {
		byte subtype = reader.readByte();
		int count;
		int entryCount;
		int innerCount;
		switch (subtype) {
		// Subtype 1 is a counted list of entries; each entry has a header, a list of four-field
		// records, a second list whose length is read inside the entry, and a closing compact int.
		case 1:
			count = reader.readUnsignedShort();
			reader.readByte();

			for (int index = 0; index < count; ++index) {
				reader.readCompactInt();
				reader.readUnsignedShort();
				reader.readByte();
				if (count > 0) {
					for (int inner = 0; inner < count; ++inner) {
						reader.readSignedCompactLong();
						reader.readCompactInt();
						reader.readCompactInt();
						reader.readUnsignedShort();
					}
				}

				innerCount = reader.readCompactInt();
				if (innerCount > 0) {
					for (int inner = 0; inner < innerCount; ++inner) {
						reader.readSignedCompactLong();
						reader.readCompactInt();
						reader.readCompactInt();
						reader.readUnsignedShort();
					}
				}

				reader.readCompactInt();
			}
			break;
		// Subtype 2 is a count, one byte, then that many opaque bytes.
		case 2:
			count = reader.readUnsignedShort();
			reader.readByte();
			reader.skipBytes(count);
			break;
		// Subtype 4: an entry count and, only when it is positive, an extra byte; each entry holds
		// two optional length-prefixed fields, each present when the unsigned short before it is
		// non-zero, plus a closing short, and three trailing fields end the body.
		case 4:
			reader.readUnsignedShort();
			reader.readByte();
			entryCount = reader.readUnsignedShort();
			if (entryCount > 0) {
				reader.readByte();

				for (int index = 0; index < entryCount; ++index) {
					if (reader.readUnsignedShort() != 0) {
						reader.skipLengthPrefixed();
					}

					if (reader.readUnsignedShort() != 0) {
						reader.skipLengthPrefixed();
					}

					reader.readUnsignedShort();
				}
			}

			reader.readCompactInt();
			reader.readCompactInt();
			reader.readUnsignedShort();
			break;
		// Unlike subtype 4, the count is a compact int, the extra byte is read even when the count
		// is zero, and a single compact int ends the body.
		case 5:
			reader.readUnsignedShort();
			reader.readByte();
			entryCount = reader.readCompactInt();
			reader.readByte();
			if (entryCount > 0) {
				for (int index = 0; index < entryCount; ++index) {
					if (reader.readUnsignedShort() != 0) {
						reader.skipLengthPrefixed();
					}

					if (reader.readUnsignedShort() != 0) {
						reader.skipLengthPrefixed();
					}

					reader.readUnsignedShort();
				}
			}

			reader.readCompactInt();
			break;
		// Subtype 7 is just one optional length-prefixed field, present when the compact int is
		// non-zero.
		case 7:
			if (reader.readCompactInt() != 0L) {
				reader.skipLengthPrefixed();
			}
			break;
		case 8:
			reader.readUnsignedShort();
			reader.readByte();
			reader.readCompactInt();
			reader.readCompactInt();
			reader.readByte();
			if (reader.readCompactInt() != 0L) {
				reader.skipLengthPrefixed();
			}
			break;
		case 9:
			reader.readUnsignedShort();
			reader.readByte();
			break;
		default:
			this.connection.handleUnexpectedMessage();
		}

	}

	@Override
	public void write(PacketWriter writer) throws NetException {
	}

	@Override
	public void readFromBuffer(PacketReader2 reader) throws NetException, SQLException {
		byte subtype = reader.readByte();
		short count = reader.readShort();
		reader.readByte();
		if (subtype == 1) {
			for (int index = 0; index < count; ++index) {
			}
		} else if (subtype == 2) {
			// A count of zero or less skips nothing.
			for (int index = 0; index < count; ++index) {
				reader.skipByte();
			}
		} else {
			if (subtype == 3) {
				;
			} else if (subtype == 4) {
				;
			} else if (subtype == 5) {
				;
			} else if (subtype == 6) {
				for (int index = 0; index < count; ++index) {
				}
			}

		}
	}
}
