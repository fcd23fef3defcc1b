/*
 * Collects fetched rows into one LobLocator: fetchRow copies each column of the current row at a
 * running write position and records per-column lengths, with -1 marking null. hasMoreRows checks
 * that position against a byte budget taken from the connection, fetchNextChunk stores rows that
 * arrive in pieces, and close releases the shared buffer after the superclass closes.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseFetchContext;
import com.dalretec.jdbc.oraclebase.ErrorFactory;

import java.sql.SQLException;


class OracleBufferedFetcher extends ResultBuffer
{
  private com.dalretec.oracleutil.LobLocator outputBuffer;
  private int bufferSize;
  
  OracleBufferedFetcher(OracleImplConnection conn,
                        ColumnInfo[] columnInfo,
                        ErrorFactory ef,
                        BaseFetchContext dc,
                        int[] rowCounts,
                        int initialRows,
                        int maxRows) throws SQLException
  {
    super(conn,columnInfo,ef,dc,rowCounts,initialRows,maxRows);
    rowFormat = 12;
    outputBuffer = new com.dalretec.oracleutil.LobLocator();
    // the connection setting is given in kilobytes
    bufferSize = conn.fetchBufferKb << 10;
  }

  
  
  @Override
  public void fetchRow() throws SQLException
  {
    if (currentRow == rowCapacity)
      growBuffers(bufferSize);
    
    // Works on a local copy, so writePosition advances only after every column is read; if a read
    // fails midway, the partly written bytes lie past the committed position and the next row
    // writes over them.
    int ptr = writePosition;
    
    try
    {
      for (int i = 0; i < columnReaders.length; i++)
      {
        ResultBuffer.ColumnReader reader = columnReaders[i];
        
        if (reader.isNull())
          columnLengths[i][currentRow] = -1;
        else
        {
          // read returns the byte count it wrote at ptr, which becomes the column length and also
          // moves ptr to where the next column starts.
          int length = reader.read(outputBuffer, ptr);
          
          columnLengths[i][currentRow] = length;
          ptr += length;
        }
      }
    }
    catch (com.dalretec.oracleutil.OracleSqlException e)
    {
      throw errorFactory.wrapOracleException(e);
    }
    
    writePosition = ptr;
  }
  

  @Override
  public boolean hasMoreRows()
  {
    return (writePosition < bufferSize);  
  }
  
  
  // Reads the current row piece by piece while the stream indicator asks for more.
  @Override
  public void fetchNextChunk() throws com.dalretec.oracleutil.OracleSqlException
  {
    int[] dataOffset = new int[1];
    int[] byteCount = new int[1];
    byte[] streamIndicator = new byte[1];
    
    dataOffset[0] = 0;
    byteCount[0] = 1;
    
    // A size of Integer.MAX_VALUE sends the row to the superclass path; any other size is written
    // here piece by piece.
    int chunkSize = streamChunkSize(currentRow);
    
    if (chunkSize == Integer.MAX_VALUE)
      super.fetchNextChunk();
    else
    {
      int chunkRows = chunkRowCount(currentRow,0);
      int bytesWritten = writeChunk(null,currentRow,1,chunkSize,chunkRows,dataOffset,byteCount);
      int rowCount = chunkSize;
      
      // byteCount starts at 1 and gains one per pass, and the loop always runs at least once, so a
      // row read in three passes records 4 in rowPieces and adds 4 to pieceTotal.
      do
      {
        int pieceSize = readChunk(currentRow,rowCount,bytesWritten,streamIndicator);
        byteCount[0]++;
        bytesWritten = writeChunk(null,currentRow,rowCount,pieceSize,bytesWritten,dataOffset,byteCount);
        rowCount += (pieceSize - 1);
      } while (streamIndicator[0] == 3);
      
      pieceTotal += byteCount[0];
      
      rowPieces[currentRow] = byteCount[0];
      rowKinds[currentRow] = 9;
      currentRow++;
    }
  }
  
  
  @Override
  public void close() throws com.dalretec.oracleutil.OracleSqlException
  {
    super.close();
    outputBuffer.release();
  }  
  
  
  @Override
  public void writeBytes(int rowIndex, byte[] bytes, int offset, int length) throws com.dalretec.oracleutil.OracleSqlException
  {
    outputBuffer.write(rowIndex, bytes, offset, length);
  }
}
