/*
 * Carries row data for message type 7 in one of two modes, chosen by which state is set. With
 * column descriptors, read decodes one row, skipping columns the null bitmap marks absent and
 * passing unfinished LOBs to the row callback; with bind metadata, write sends bind values and
 * read takes returned values back into each bind. reset, setColumns and setBindMetadata switch
 * modes between calls, and computeTruncation must run before write for long values to be sent
 * last.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.BindParameter;
import com.dalretec.jdbc.oracle.BindParameterArray;
import com.dalretec.jdbc.oracle.ColumnDescriptor;
import com.dalretec.jdbc.oracle.LobDatum;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.jdbc.oracle.RowCallback;
import com.dalretec.jdbc.oraclebase.OracleColumnBase;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class RowDataMessage extends NetPacket {
	private static String footprint = "$Revision: #15 $";
	private OracleColumnBase[] columns;
	private int columnCount;
	private BindParameterArray bindMetadata;
	public boolean streamingEnabled;
	/**
	 * Per-bind flags from computeTruncation, indexed like bindMetadata; null means no value is
	 * held back.
	 */
	private boolean[] truncated;
	private OracleImplConnection connection;
	/**
	 * One bit per column; a clear bit marks the value absent from the row, and null means every
	 * column is read.
	 */
	public byte[] nullBitmap;
	private boolean singleRow;
	private RowCallback rowCallback;

	/** Set when the rows answer an OALL7 bind request (inline LOB data); recorded for the cursor. */
	public boolean secureMode;

	public void setSecureMode(boolean secureMode) {
		this.secureMode = secureMode;
	}

	public void setSingleRow(boolean singleRow) {
		this.singleRow = singleRow;
	}

	public RowDataMessage(OracleImplConnection connection) {
		this.streamingEnabled = true;
		this.truncated = null;
		this.connection = null;
		this.nullBitmap = null;
		this.connection = connection;
	}

	/**
	 * Clearing both columns and bind metadata disables both read branches until new state is set;
	 * truncated, nullBitmap and rowCallback are kept.
	 */
	public void reset(int type) {
		this.columns = null;
		this.columnCount = 0;
		this.bindMetadata = null;
		super.messageType = type;
		this.singleRow = false;
	}

	public RowDataMessage(OracleImplConnection connection, boolean singleRow, BindParameterArray bindMetadata) {
		this.streamingEnabled = true;
		this.truncated = null;
		this.connection = null;
		this.nullBitmap = null;
		this.connection = connection;
		this.columns = null;
		this.columnCount = 0;
		this.bindMetadata = bindMetadata;
		super.messageType = 7;
		this.singleRow = singleRow;
	}

	public RowDataMessage(OracleImplConnection connection, OracleColumnBase[] columns, RowCallback rowCallback) {
		this.streamingEnabled = true;
		this.truncated = null;
		this.connection = null;
		this.nullBitmap = null;
		this.connection = connection;
		this.columnCount = columns.length;
		this.columns = columns;
		this.bindMetadata = null;
		super.messageType = 7;
		this.singleRow = false;
		this.rowCallback = rowCallback;
	}

	public void setColumns(OracleColumnBase[] columns, RowCallback rowCallback) {
		this.columnCount = columns.length;
		this.columns = columns;
		this.bindMetadata = null;
		super.messageType = 7;
		this.nullBitmap = null;
		this.rowCallback = rowCallback;
	}

	public BindParameterArray getBindMetadata() {
		return this.bindMetadata;
	}

	public void setBindMetadata(BindParameterArray bindMetadata) {
		this.bindMetadata = bindMetadata;
	}

	/**
	 * Types 96, 1 and 8 are compared with the connection's maxCharBindLength and all other types
	 * with 4000, so a type-2 bind of length 4001 is marked; a null list yields an empty array.
	 */
	public void computeTruncation(BindParameterArray parameters) {
		int size = parameters == null ? 0 : parameters.size();
		this.truncated = new boolean[size];

		for (int index = 0; index < size; ++index) {
			BindParameter descriptor = parameters.items[index];
			int dataType = descriptor.dataType;
			if (dataType != 96 && dataType != 1 && dataType != 8) {
				this.truncated[index] = descriptor.lengthValue > 4000L;
			} else {
				this.truncated[index] = descriptor.lengthValue > this.connection.maxCharBindLength;
			}
		}

	}

	@Override
	public void write(PacketWriter writer) throws NetException, SQLException {
		// Binds without flag 32 that are not of type 109 are written as a single zero byte, so
		// every bind keeps its position.
		if (this.bindMetadata != null) {
			boolean deferred = false;
			int size = this.bindMetadata.size();

			for (int index = 0; index < size; ++index) {
				BindParameter descriptor = this.bindMetadata.items[index];
				if ((descriptor.flags & 32) != 0 || descriptor.dataType == 109) {
					if (this.truncated != null && this.truncated[index]) {
						deferred = true;
						continue;
					}

					descriptor.writeValue(writer);
				} else {
					writer.writeByte((byte)0);
				}
			}

			// Truncated values are written after all others
			if (deferred) {
				// The second pass sends the held-back values in bind order; truncated is non-null
				// here because deferred is only set when it is.
				for (int index = 0; index < size; ++index) {
					BindParameter descriptor = this.bindMetadata.items[index];
					if (((descriptor.flags & 32) != 0 || descriptor.dataType == 109) && this.truncated[index]) {
						descriptor.writeValue(writer);
					}
				}
			}
		}
	}

	// True when the column's bit is clear in the bitmap
	private final boolean isNull(int index) {
		// Column 10 tests bit 2 of byte 1.
		return this.nullBitmap == null ? false : (1 << index % 8 & this.nullBitmap[index / 8]) == 0;
	}

	@Override
	public void read(PacketReader reader) throws NetException, SQLException {
		int index;
		// Column mode wins; bind mode runs only when no columns are set and at least one bind
		// exists.
		if (this.columns != null) {
			for (index = 0; index < this.columnCount; ++index) {
				if (!this.isNull(index)) {
					ColumnDescriptor column = (ColumnDescriptor)this.columns[index];
					column.accessor.readValue(reader);
					if (this.rowCallback != null && column.isLob) {
						LobDatum datum = (LobDatum)column.datum;
						// Only LOBs whose data did not fully arrive are handed to the callback
						// with their locator and length.
						if (!datum.isComplete()) {
							this.rowCallback.addDescriptor(datum.getLocator(), datum.getLength(), datum);
						}
					}
				}
			}
		} else if (this.bindMetadata != null && this.bindMetadata.size() > 0) {
			boolean first = true;
			boolean previousStreamed = false;

			for (index = 0; index < this.bindMetadata.size(); ++index) {
				BindParameter descriptor = this.bindMetadata.items[index];
				if (descriptor.isNullable()) {
					if (previousStreamed) {
						reader.readByte();
					}

					// A bind streams when streaming is on, its length exceeds 4000, and singleRow
					// is set or the server version is below 1000000000. One separator byte is read
					// between two consecutive nullable binds whenever either of them streams:
					// normal, streamed, normal reads a byte before the second bind and another
					// before the third.
					if (this.streamingEnabled && descriptor.lengthValue > 4000L && (this.singleRow || this.connection.serverVersion < 1000000000L)) {
						if (!first && !previousStreamed) {
							reader.readByte();
						}

						previousStreamed = true;
					} else {
						previousStreamed = false;
					}

					// In single-row mode only one byte is skipped; otherwise a byte and a compact
					// int come before a column list, which is parsed and stored on the bind.
					if (descriptor.dataType == 102) {
						if (this.singleRow) {
							reader.skipByte();
						} else {
							reader.readByte();
							reader.readCompactInt();
							ColumnListResponse parser = new ColumnListResponse(this.connection);
							parser.read(reader);
							descriptor.columns = parser.getColumns();
						}
					}

					int rows;
					// With streaming on, each bind takes exactly one row and no count is read from
					// the stream.
					if (this.streamingEnabled) {
						rows = 1;
					} else {
						rows = reader.readCompactInt();
					}

					descriptor.bindRows(rows, reader, this.connection);
					first = false;
				}
			}
		}

	}

	@Override
	public void readFromBuffer(PacketReader2 reader) throws NetException, SQLException {
		// Here any LOB with a non-zero buffered length is registered; after reset columnCount is
		// 0, so nothing is read, and bind metadata is never consulted.
		for (int index = 0; index < this.columnCount; ++index) {
			ColumnDescriptor column = (ColumnDescriptor)this.columns[index];
			if (!this.isNull(index)) {
				column.accessor.readRaw(reader);
				if (this.rowCallback != null && column.isLob) {
					LobDatum datum = (LobDatum)column.datum;
					int length = datum.getBufferedLength();
					if (length != 0) {
						this.rowCallback.addDescriptor(datum.getBufferedLocator(), length, datum);
					}
				}
			}
		}

	}
}
