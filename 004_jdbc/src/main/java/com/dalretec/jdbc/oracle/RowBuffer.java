package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.mysqlbase.DriverTimestamp;
import com.dalretec.jdbc.mysqlbase.RowSource;
import com.dalretec.jdbc.oracle.net8.PacketWriter;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.DataValue;
import com.dalretec.oracleutil.ChunkBuffer;
import com.dalretec.oracleutil.NetException;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Rows packed for sending as one stream of bytes (a direct path load stream); PacketWriter.writeFrom
 * copies ranges of it into its packets.
 * <p>
 * fillBuffer reads the current row of the source into cells, one per column, each value in the wire
 * form of its column's type; finishRow closes the row. The stream is the data form byte, then each
 * row as one piece: a flags byte (3, first and last piece), the number of cells (compact) and each
 * cell as its length (one byte below 250, else 254 and two bytes) and bytes, 255 for NULL.
 * ChunkedRowFetch sends a row longer than a piece as several pieces (flags 1 first, 0 middle,
 * 2 last); a cell cut at the end of a piece goes on as the first cell of the next one.
 */
public class RowBuffer {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** Most bytes of one piece of a row, the piece header included. */
    protected static final int PIECE_SIZE = 65535;

    /** Reads one column of the source's current row in the wire form of the column's type. */
    public class Accessor {
        private final int column;

        Accessor(int column) {
            this.column = column;
        }

        public boolean isNull() throws SQLException {
            return resultSet.isNull(positions[column]);
        }

        /** Writes the value at pos of the sink; gives the number of bytes written. */
        public int writeToRow(ChunkBuffer sink, int pos) throws SQLException {
            byte[] value = encode();
            sink.writeBytes(pos, value, 0, value.length);
            return value.length;
        }

        private byte[] encode() throws SQLException {
            int source = positions[column];
            switch (columns[column].position) {
            case 2: {
                BigDecimal number = resultSet.getBigDecimal(source);
                // The encoder gets 22 bytes of room, and only the n bytes it writes are sent.
                byte[] b = new byte[22];
                int n = NumberEncoder.encodeBigDecimal(b, 0, number, connection, cursor);
                byte[] value = new byte[n];
                System.arraycopy(b, 0, value, 0, n);
                return value;
            }
            case 12: {
                byte[] value = new byte[7];
                DataValue.encodeDate(resultSet.getTimestamp(source), value, 0);
                return value;
            }
            case 180: {
                DriverTimestamp t = resultSet.getTimestamp(source);
                byte[] value = new byte[11];
                DataValue.encodeDate(t, value, 0);
                // The nanoseconds follow the seven date bytes, in bytes 7 to 10.
                DataValue.encodeNanos(t.getNanos(), value, 7);
                return value;
            }
            case 23:
            case 24:
            case 113:
                // These bytes are sent as the source gives them, with no conversion.
                return resultSet.getBytes(source);
            default:
                // Any other type goes as text, through the connection's character set converter.
                return connection.charsetConverter.encode(resultSet.getString(source));
            }
        }
    }

    protected OracleImplConnection connection;
    protected ColumnDescriptor[] columns;
    /** The error factory. */
    protected Binder cursor;
    /** The rows to pack; fillBuffer reads its current row. */
    public RowSource resultSet;
    /** The source column of each column (RowSource numbers them from 0). */
    protected int[] positions;
    /** Rows one load call may carry. */
    protected int maxRows;
    protected Accessor[] accessors;
    /** The form of the stream: 10 rows in one piece each, 12 rows that may be in pieces. */
    protected int dataForm = 10;
    protected int rowCount;
    protected int rowCapacity;
    /** Bytes of cell data held. */
    protected int bytesUsed;
    /** The length of each cell, [column][row]; -1 for NULL. */
    protected int[][] cellLengths = new int[0][];
    /** Per row: its bytes on the wire, or for a row in pieces the number of pieces. */
    protected int[] rowLengths = new int[0];
    /** Per row: 1 a row in one piece, 9 a row in pieces. */
    protected int[] cellTypes = new int[0];
    protected long totalLength;
    /**
     * Cell bytes of all rows, back to back in row then column order.
     */
    private final ChunkBuffer store = new ChunkBuffer();

    /**
     * A buffer for rows of the given columns read from rows, column i from source column
     * positions[i]; npos rows are expected per load call, at most maxRows fit one.
     */
    public RowBuffer(OracleImplConnection conn, ColumnDescriptor[] cols, Binder binder,
                     RowSource rows, int[] positions, int npos, int maxRows) throws SQLException {
        this.connection = conn;
        this.columns = cols;
        this.cursor = binder;
        this.resultSet = rows;
        this.positions = positions;
        // A maxRows of 0 or less puts no limit on rows per load call.
        this.maxRows = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
        this.accessors = new Accessor[cols.length];
        for (int i = 0; i < cols.length; i++) {
            accessors[i] = new Accessor(i);
        }
        this.cellLengths = new int[cols.length][0];
        // There is room for at least one row even when npos is 0.
        grow(Math.max(npos, 1));
    }

    /**
     * The buffer for a load of the given columns: rows of a table with LONG, LONG RAW or LOB
     * columns may be longer than a piece, so they go in a ChunkedRowFetch.
     */
    public static RowBuffer create(OracleImplConnection conn, ColumnDescriptor[] cols, Binder binder,
                                   RowSource rows, int[] positions, int npos, int maxRows) throws SQLException {
        for (ColumnDescriptor column : cols) {
            switch (column.position) {
            case 8:
            case 24:
            case 112:
            case 113:
                // One such column puts every row of the load in a ChunkedRowFetch.
                return new ChunkedRowFetch(conn, cols, binder, rows, positions, npos, maxRows);
            }
        }
        return new RowBuffer(conn, cols, binder, rows, positions, npos, maxRows);
    }

    /** Makes room for more rows: twice as many, at least 16, at most limit (but one more). */
    protected void grow(int limit) {
        // The size grows by at least one, so fillBuffer always gains a slot even when limit is not
        // above rowCapacity. Example: 0 with a large limit gives 16; 16 gives 32; 5 gives 16.
        int capacity = Math.max(rowCapacity + 1, Math.min(Math.max(16, rowCapacity * 2), limit));
        for (int i = 0; i < cellLengths.length; i++) {
            cellLengths[i] = copy(cellLengths[i], capacity);
        }
        rowLengths = copy(rowLengths, capacity);
        cellTypes = copy(cellTypes, capacity);
        rowCapacity = capacity;
    }

    private static int[] copy(int[] a, int size) {
        int[] b = new int[size];
        System.arraycopy(a, 0, b, 0, Math.min(a.length, size));
        return b;
    }

    /** Reads the source's current row into the cells of a new row. */
    public void fillBuffer() throws SQLException {
        if (rowCount == rowCapacity) {
            grow(Integer.MAX_VALUE);
        }
        // Cells follow the bytes of earlier rows with no gaps, which lets rowStart find a row by
        // summing lengths.
        int pos = bytesUsed;
        for (int i = 0; i < accessors.length; i++) {
            if (accessors[i].isNull()) {
                // A NULL takes no bytes of the store and is written as the single byte 255.
                cellLengths[i][rowCount] = -1;
            } else {
                int len = accessors[i].writeToRow(store, pos);
                cellLengths[i][rowCount] = len;
                pos += len;
            }
        }
        bytesUsed = pos;
    }

    /** Closes the row that fillBuffer read: one piece. */
    public void finishRow() throws NetException {
        // The row's length is a flags byte, the cell count and each cell. Example: 3 columns of 5
        // bytes, NULL and 300 bytes give 1 + 2 + 6 + 1 + 303 = 313.
        int length = 1 + compactLength(columns.length);
        for (int i = 0; i < columns.length; i++) {
            int len = cellLengths[i][rowCount];
            length += len < 0 ? 1 : prefixLength(len) + len;
        }
        rowLengths[rowCount] = length;
        cellTypes[rowCount] = 1;
        totalLength += length;
        rowCount++;
    }

    /** True while another row may go in the same load call. */
    public boolean hasRoom() {
        return rowCount < maxRows;
    }

    public int getRowCount() {
        return rowCount;
    }

    /** Number of rows packed. */
    public int getCount() {
        return rowCount;
    }

    /** Empties the buffer once its rows are sent. */
    public void reset() throws NetException {
        // The arrays keep their size for the next batch, and fillBuffer overwrites cell lengths
        // before they are read again.
        rowCount = 0;
        bytesUsed = 0;
        totalLength = 0;
        store.clear();
    }

    /** Copies len bytes from offset of the cell data into dst at dstOff. */
    public void copyOut(int offset, byte[] dst, int dstOff, int len) throws NetException {
        store.read(offset, dst, dstOff, len);
    }

    /** The length of cell col (from 0) of the row; -1 for NULL. */
    protected int getCellLength(int row, int col) {
        return cellLengths[col][row];
    }

    /** Offset of the row's first cell in the cell data. */
    protected int rowStart(int row) {
        // Offsets are not stored, so the start is the sum of all earlier rows' cells, with NULL
        // (-1) counted as 0.
        int start = 0;
        for (int r = 0; r < row; r++) {
            for (int c = 0; c < cellLengths.length; c++) {
                start += Math.max(0, cellLengths[c][r]);
            }
        }
        return start;
    }

    private static int prefixLength(int len) {
        // Lengths below 250 take one byte; larger ones take 254 and two more bytes.
        return len < 250 ? 1 : 3;
    }

    private static int compactLength(int n) {
        return n == 0 ? 1 : n < 256 ? 2 : 3;
    }

    private static int need(int len) {
        // The bytes a cell takes in a piece. Example: 300 bytes need 303, and a NULL needs 1.
        return len < 0 ? 1 : prefixLength(len) + len;
    }

    /**
     * The column (from 1) in which the row goes past its first piece, Integer.MAX_VALUE when the
     * whole row fits one piece.
     */
    protected int findSplitColumn(int row) {
        // Four bytes of each piece are kept for its header, which leaves 65531 for cells.
        int room = PIECE_SIZE - 4;
        for (int c = 0; c < columns.length; c++) {
            int n = need(cellLengths[c][row]);
            if (n > room) {
                // Counted from column 1, this is also the number of cells in the first piece, the
                // cut cell included.
                return c + 1;
            }
            room -= n;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * The number of cells of the next piece, which starts with column beg (from 1) of which rest
     * bytes are left. last[0] is 3 when the piece cuts its last cell, so that another piece follows,
     * else 2.
     */
    protected int countChunks(int row, int beg, int rest, byte[] last) {
        int room = PIECE_SIZE - 4;
        int c = beg - 1;
        int pending = rest;
        int count = 0;
        for (;;) {
            count++;
            int n = need(pending);
            if (n > room) {
                last[0] = 3;
                return count;
            }
            room -= n;
            // Reaching the last column means the row ends in this piece.
            if (c == columns.length - 1) {
                last[0] = 2;
                return count;
            }
            c++;
            pending = cellLengths[c][row];
        }
    }

    /**
     * Lays out, and with a writer writes, the piece of count cells from column beg (from 1) of the
     * row, of whose first cell rest bytes are left; front[0] is the offset of the next cell byte to
     * send within the row's cells, length[0] the number of the piece (1 for the first). Gives the
     * bytes of the last cell left for the next piece.
     */
    protected int writeChunks(PacketWriter writer, int row, int beg, int count, int rest,
                              int[] front, int[] length) throws NetException {
        int first = beg - 1;
        int lastCol = first + count - 1;
        int[] sizes = new int[count];
        int room = PIECE_SIZE - 4;
        int left = 0;
        for (int c = first; c <= lastCol; c++) {
            int pending = c == first ? rest : cellLengths[c][row];
            int n = pending;
            if (pending >= 0 && need(pending) > room) {
                // The cut cell keeps 3 bytes of the room for its long length prefix, and its size
                // is never negative. Example: room 100, 500 bytes pending gives n 97 and left 403.
                n = Math.max(0, room - 3);
                left = pending - n;
            }
            sizes[c - first] = n;
            room -= need(n);
        }
        // With no writer, only the layout is computed and front[0] advanced.
        if (writer != null) {
            // Bit 1 marks the row's first piece and bit 2 a piece that ends the row's last cell,
            // so a middle piece has flags 0.
            int flags = (length[0] == 1 ? 1 : 0) | (lastCol == columns.length - 1 && left == 0 ? 2 : 0);
            writer.writeByte((byte) flags);
            writer.writeShort((short) count);
        }
        // front[0] counts this row's cell bytes sent so far, across pieces, so a cut cell resumes
        // where the previous piece stopped.
        int start = rowStart(row);
        for (int n : sizes) {
            if (n < 0) {
                if (writer != null) {
                    writer.writeByte((byte) 255);
                }
                continue;
            }
            if (writer != null) {
                writeCell(writer, start + front[0], n);
            }
            front[0] += n;
        }
        return left;
    }

    private void writeCell(PacketWriter writer, int offset, int len) throws NetException {
        // Two length bytes hold at most 65535. Example: 300 is written as 254, 1, 44.
        if (len < 250) {
            writer.writeByte((byte) len);
        } else {
            writer.writeByte((byte) 254);
            writer.writeByte((byte) (len >> 8));
            writer.writeByte((byte) len);
        }
        writer.writeFrom(this, offset, len);
    }

    /** Writes the packed rows to the request being built. */
    public void write(PacketWriter writer) throws NetException {
        writer.writeByte((byte) dataForm);
        for (int r = 0; r < rowCount; r++) {
            // Rows marked 9 go in several pieces; all others go in one.
            if (cellTypes[r] == 9) {
                int[] front = {0};
                int[] length = {1};
                byte[] last = new byte[1];
                int end = findSplitColumn(r);
                // The first piece starts with column 1 and that cell's whole length.
                int rest = writeChunks(writer, r, 1, end, getCellLength(r, 0), front, length);
                // The first piece covered columns 1 to end, and column end was cut, so the next
                // piece starts there.
                int beg = end;
                do {
                    end = countChunks(r, beg, rest, last);
                    // Any number but 1 clears the first-piece flag.
                    length[0]++;
                    rest = writeChunks(writer, r, beg, end, rest, front, length);
                    // The last cell of this piece is the cut one, so it opens the next piece.
                    // Example: beg 3 with 4 cells covers columns 3 to 6, and the next piece begins
                    // at 6.
                    beg = beg + end - 1;
                } while (last[0] == 3);
            } else {
                // Flags 3 mean first and last piece, followed by the cell count in two bytes.
                writer.writeByte((byte) 3);
                writer.writeShort((short) columns.length);
                int offset = rowStart(r);
                for (int c = 0; c < columns.length; c++) {
                    int len = cellLengths[c][r];
                    if (len < 0) {
                        writer.writeByte((byte) 255);
                    } else {
                        writeCell(writer, offset, len);
                        offset += len;
                    }
                }
            }
        }
    }
}
