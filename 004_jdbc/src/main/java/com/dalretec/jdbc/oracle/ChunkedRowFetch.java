/*
 * Buffers fetched rows by writing each row's cell bytes into a growable chunk store, with
 * bytesUsed as the running byte offset. fillBuffer appends one row's cells and records each cell's
 * length, using -1 for null. hasRoom compares bytesUsed with the configured byte limit. finishRow
 * either defers to the base class or writes the row out as a chain of chunks. reset clears both
 * the base state and the store, and copyOut reads bytes back from the store by position.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.mysqlbase.RowSource;
import com.dalretec.oracleutil.ChunkBuffer;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Row buffer for chunked fetches. Cell bytes go to a ChunkBuffer rather than a flat array, and
 * bufferSize is the byte limit checked by hasRoom.
 */
class ChunkedRowFetch extends RowBuffer
{
  private ChunkBuffer sink;
  private int bufferSize;

  ChunkedRowFetch(OracleImplConnection conn, ColumnDescriptor[] cols, Binder binder,
                  RowSource desc, int[] positions, int npos, int maxRows) throws SQLException
  {
    super(conn, cols, binder, desc, positions, npos, maxRows);
    dataForm = 12;  // chunked fetch
    sink = new ChunkBuffer();
    // configured size is in kilobytes
    bufferSize = conn.fetchBufferKb << 10;
  }

  @Override
  public void fillBuffer() throws SQLException
  {
    // Row slots are enlarged before anything is written once rowCount reaches rowCapacity, so
    // cellLengths has a slot for this row.
    if (rowCount == rowCapacity)
      grow(bufferSize);

    // pos starts where the previous row ended; each non-null cell is written there and pos
    // advances by that cell's length.
    int pos = bytesUsed;

    try
    {
      for (int i = 0; i < accessors.length; i++)
      {
        RowBuffer.Accessor accessor = accessors[i];

        if (accessor.isNull())
          cellLengths[i][rowCount] = -1;
        else
        {
          int len = accessor.writeToRow(sink, pos);
          cellLengths[i][rowCount] = len;
          pos += len;
        }
      }
    }
    catch (NetException exc)
    {
      throw cursor.toSqlException(exc);
    }

    // bytesUsed is updated only after every cell is written, so a NetException leaves it at the
    // previous row's end.
    bytesUsed = pos;
  }

  @Override
  public boolean hasRoom()
  {
    return bytesUsed < bufferSize;
  }

  @Override
  public void finishRow() throws NetException
  {
    int[] front = new int[1];
    int[] length = new int[1];
    byte[] last = new byte[1];

    front[0] = 0;
    length[0] = 1;

    int end = findSplitColumn(rowCount);
    // Integer.MAX_VALUE from findSplitColumn sends the row down the base-class path; any other
    // value means the row is written in chunks.
    if (end == Integer.MAX_VALUE)
      super.finishRow();  // not chunked
    else
    {
      int beg = 0;
      int rest = getCellLength(rowCount, beg);

      rest = writeChunks(null, rowCount, 1, end, rest, front, length);
      beg = end;

      // keep writing chunks while the last marker is 3
      do
      {
        end = countChunks(rowCount, beg, rest, last);
        length[0]++;
        rest = writeChunks(null, rowCount, beg, end, rest, front, length);
        beg = beg + end - 1;
      } while (last[0] == 3);
      totalLength += length[0];
      rowLengths[rowCount] = length[0];
      cellTypes[rowCount] = 9;

      rowCount++;
    }
  }

  @Override
  public void reset() throws NetException
  {
    super.reset();
    sink.clear();
  }

  @Override
  public void copyOut(int position, byte[] dest, int offset, int count) throws NetException
  {
    sink.read(position, dest, offset, count);
  }
}
