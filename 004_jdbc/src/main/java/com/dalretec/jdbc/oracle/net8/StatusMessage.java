/*
 * Decodes the server's status message into public fields and turns its error code into message
 * text, a fatal check and a SQLSTATE. read depends on the connection's protocolVersion and
 * serverVersion for an optional leading field, so both must be set before a status arrives.
 * lastMessage and warningsEnabled persist across reads, which lets the text of one error be
 * cached. getRowIdString builds a row id string from four of the five row id parts read.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.jdbc.oracle.OracleRowIdValue;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Status message (type 4) from the server. It is only read; write sends nothing.
 */
public class StatusMessage extends NetPacket {
	private static String footprint = "$Revision: #5 $";

	public int sequenceNumber;
	public int errorCode;
	public short flags1;
	public short flags2;
	public short rowCount;
	public short columnCount;
	public byte keyType;
	public byte keyFlags;
	public short parseState;
	public short parseFlags;
	public byte cursorType;
	public byte sqlFunctionCode;
	public long rowIdPart1;
	public long rowIdPart2;
	public long rowIdPart3;
	public long rowIdPart4;
	public long rowIdPart5;
	public int batchCount;
	public byte txFlags;
	public byte resultFlags;
	public short warningCount;
	public int messageLength;
	public String message;
	String lastMessage;
	private OracleImplConnection connection;
	public boolean warningsEnabled;
	public boolean hasRowIdCache;
	/** Set when the last status carried warnings. */
	public boolean warningPending;

	public StatusMessage(OracleImplConnection connection) {
		this.sequenceNumber = 0;
		this.errorCode = 0;
		this.flags1 = 0;
		this.flags2 = 0;
		this.rowCount = 0;
		this.columnCount = 0;
		this.keyType = 0;
		this.keyFlags = 0;
		this.parseState = 0;
		this.parseFlags = 0;
		this.cursorType = 0;
		this.sqlFunctionCode = 0;
		this.rowIdPart1 = 0L;
		this.rowIdPart2 = 0L;
		this.rowIdPart3 = 0L;
		this.rowIdPart4 = 0L;
		this.rowIdPart5 = 0L;
		this.batchCount = 0;
		this.txFlags = 0;
		this.resultFlags = 0;
		this.warningCount = 0;
		this.messageLength = 0;
		this.lastMessage = null;
		this.warningsEnabled = false;
		super.messageType = 4;
		this.connection = connection;
	}

	public short getRowCount() {
		return this.rowCount;
	}

	/** The cursor id the server gave the call; read into rowCount. */
	public short getCursorId() {
		return this.rowCount;
	}

	/**
	 * True when the error means the session is gone (killed, not logged on, end of file or lost
	 * contact on the channel), so the statement can't be used again.
	 */
	public boolean isFatal() {
		switch (this.errorCode) {
		case 28:
		case 1012:
		case 1041:
		case 3113:
		case 3114:
		case 3135:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void write(PacketWriter writer) throws NetException {
	}

	@Override
	public void read(PacketReader reader) throws NetException, SQLException {
		// A leading field is present depending on the protocol level and server version
		if (this.connection.protocolVersion == 0) {
			// Protocol 0 reads a compact int only for server versions at or above 1000000000;
			// protocols 1 and 2 read nothing here; 3 and above read a short.
			if (this.connection.serverVersion >= 1000000000L) {
				reader.readCompactInt();
			}
		} else if (this.connection.protocolVersion >= 3) {
			reader.readShort();
		}

		this.sequenceNumber = reader.readCompactInt();
		this.errorCode = reader.readCompactInt();
		this.flags1 = reader.readShort();
		this.flags2 = reader.readShort();
		this.rowCount = reader.readShort();
		this.columnCount = reader.readShort();
		this.keyType = reader.readByte();
		this.keyFlags = reader.readByte();
		this.parseState = reader.readShort();
		this.parseFlags = reader.readShort();
		this.cursorType = reader.readByte();
		this.sqlFunctionCode = reader.readByte();
		this.rowIdPart1 = reader.readCompactLong();
		this.rowIdPart2 = (long)reader.readUnsignedShort();
		this.rowIdPart3 = (long)reader.readByte();
		this.rowIdPart4 = reader.readCompactLong();
		this.rowIdPart5 = (long)reader.readUnsignedShort();
		this.batchCount = reader.readCompactInt();
		this.txFlags = reader.readByte();
		this.resultFlags = reader.readByte();
		this.warningCount = reader.readShort();
		this.messageLength = reader.readCompactInt();
		// Recomputed on every read, so it reflects only the latest status.
		this.warningPending = this.warningCount != 0;
		// Reset first so an earlier status cannot leave it set; it turns true only for function
		// code 33 with one of the four key types.
		this.hasRowIdCache = false;
		if (this.sqlFunctionCode == 33) {
			switch (this.keyType) {
			case 24:
			case 91:
			case 94:
			case 97:
				this.hasRowIdCache = true;
			}
		}

		// The fields from here to the message are read only to advance the stream: an optional
		// length-prefixed field, skipCount variable shorts, four signed compact ints when a flag
		// byte is non-zero, and one more variable short.
		if (reader.readCompactInt() != 0) {
			reader.skipLengthPrefixed();
		}

		short skipCount = reader.readShort();

		for (int index = 0; index < skipCount; ++index) {
			reader.skipVariableShort();
		}

		if (reader.readByte() != 0) {
			for (byte index = 0; index < 4; ++index) {
				reader.skipSignedCompactInt();
			}
		}

		reader.skipVariableShort();
		// With error code 0 no text is read, and message keeps whatever the previous read set.
		if (this.errorCode != 0) {
			byte[] bytes;
			if (this.errorCode == 1403) {
				// The message text for this error is cached and reused
				if (this.lastMessage != null && this.warningsEnabled) {
					reader.skipLengthPrefixed();
				} else {
					bytes = reader.readBytesChunk(1024);
					this.lastMessage = reader.getEnvironment().decode(bytes, 0, bytes.length);
				}

				this.message = this.lastMessage;
			} else {
				bytes = reader.readBytesChunk(1024);
				this.message = reader.getEnvironment().decode(bytes, 0, bytes.length);
			}
		}

	}

	@Override
	public void readFromBuffer(PacketReader2 reader) throws NetException, SQLException {
		// Works only when the buffer reader is also a PacketReader; otherwise the cast throws
		// ClassCastException.
		this.read((PacketReader) reader);
	}

	public String getRowIdString() {
		// rowIdPart3 is left out of the encoding; the 18 bytes become a String in the platform
		// default charset.
		byte[] bytes = new byte[18];
		OracleRowIdValue.encodeParts(this.rowIdPart1, this.rowIdPart2, this.rowIdPart4, this.rowIdPart5, bytes, 0);
		return new String(bytes, 0, bytes.length);
	}

	public boolean isMultiByteCharset() {
		return this.errorCode == 932 || this.errorCode == 942;
	}

	/**
	 * Maps known error codes to a five-character SQLSTATE and falls back to HY000 for any other
	 * code, including 0.
	 */
	public String getSqlState() {
		String defaultState = "HY000";
		String state;
		switch (this.errorCode) {
		case 1:
			state = "23000";
			break;
		case 256:
			state = "HYC00";
			break;
		case 604:
		case 1013:
			state = "HY008";
			break;
		case 900:
		case 903:
		case 911:
			state = "42000";
			break;
		case 904:
			state = "42S22";
			break;
		case 913:
		case 947:
			state = "21S01";
			break;
		case 942:
			state = "42S02";
			break;
		case 955:
			state = "42S01";
			break;
		case 1002:
			state = "HY010";
			break;
		case 1008:
			state = "07S01";
			break;
		case 1017:
			state = "28000";
			break;
		case 1033:
		case 1034:
		case 1035:
		case 1089:
		case 1090:
		case 2048:
			state = "08001";
			break;
		case 1400:
		case 2291:
			state = "23000";
			break;
		case 1418:
			state = "42S12";
			break;
		case 1426:
		case 1438:
			state = "22003";
			break;
		case 1430:
			state = "42S21";
			break;
		case 1465:
		case 1722:
			state = "22018";
			break;
		case 1476:
			state = "22012";
			break;
		case 1730:
			state = "21S02";
			break;
		default:
			state = "HY000";
		}

		return state;
	}
}
