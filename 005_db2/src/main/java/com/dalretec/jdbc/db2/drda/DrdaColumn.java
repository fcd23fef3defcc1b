/*
 * Reads the rows of a result set column by column from a reply stream, and fetches, skips or sends
 * large-object data over the same connection. executeStep moves to the next row: prepareCursor
 * sends a continuation request (onRequestStart, finishRequest, processReplies) when the current
 * reply is used up and needsSend is set. openResult then reads columns lazily through sendRows up
 * to the one asked for, and calls processRow for columns that carry large data. processedCount,
 * rowCount, the LOB flags and the inputStream field are shared across these calls; processRow and
 * readRowData point inputStream at cachedCursor for a while and restore it from savedCursor. The
 * IUtilCacheable methods let instances be pooled: initCache and reinitialize copy state from
 * another reader, and releaseCache clears it.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DrdaClobHandle;
import com.dalretec.db2util.IUtilCacheable;
import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.DataValue;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

public class DrdaColumn extends DrdaOverflowReader implements IUtilCacheable {
   static private String footprint = "$Revision: #4 $";

   //~--- fields -------------------------------------------------------------

   /** set when the cursor was closed before the row was complete */
   private boolean pending;

   /** set once all columns have been read for the current row */
   private boolean described;

   /** set when a column with LOB data was seen */
   private boolean lobPending;

   /** number of rows fetched */
   public int rowCount;

   /** 1 for single-row fetch, 2 for block fetch */
   public int fetchMode = dbConnection.preferSingleRow ? 1
                                                      : 2;

   /** number of columns of the current row already read */
   public int processedCount;
   /**
    * Holds -1 while the column count is unknown; executeStep fills it from super.columns.length,
    * and sendRows reads up to it when asked for spot 0.
    */
   int columnCount;

   /** separate reader used for LOB data */
   public DrdaPacketReader cachedCursor;
   /**
    * Holds the main reader while inputStream points at cachedCursor, so the main reader can be put
    * back afterwards.
    */
   public DrdaPacketReader savedCursor;

   /** the largest LOB buffer we will use */
   int bufferSize = 2097152;
   /**
    * Set by sendRows when a column with pending data has section type id 0 or 2; cleared at the
    * start of each executeStep.
    */
   boolean hasDeferredRow;

   /**
    * Changed only through setPrepared and cleared by reset.
    */
   protected boolean prepared = false;

   //~--- constructors -------------------------------------------------------

   /** Create a Drda Column */
   public DrdaColumn(DB2ImplConnection connection, DrdaContext session,
                     DrdaPacketReader input, DrdaOutputStream output, DrdaSection section) {
      super(connection, session, input, output, section);
      described = false;
      lobPending = false;
      hasDeferredRow = false;
      // executeStep replaces this the first time columns are available.
      columnCount = -1;

      // the connection setting is given in kilobytes
      if (connection.lobBlockSizeKb > 0) {
         // Shifting left by 10 multiplies by 1024, so a setting of 64 gives 65536 bytes; zero or
         // negative settings, including the -1 that openResult treats as a deferral switch, fall
         // back to 2 MiB.
         bufferSize = connection.lobBlockSizeKb << 10;
      } else {
         bufferSize = 2097152;
      }
   }

   //~--- methods ------------------------------------------------------------

   /** make sure the next row can be read
       @returning true if we can proceed, false otherwise
   */
   private final boolean prepareCursor(DrdaReadContext readContext) throws DRDAProtocolException, SQLException {
      // The reader only needs work at the end of its current state; otherwise the next row is
      // already buffered and the method returns true.
      if (inputStream.isAtStateEnd()) {
         if (!inputStream.isChunkFinished()) {
            // The unfinished reply is drained first, and its replies may clear keepOpen.
            processReplies(readContext);

            // if cursor can't be left open, just close it
            if (!keepOpen) {
               // pending with state 1 marks the cursor as closed before the row was complete.
               pending = true;
               state = 1;

               return false;
            }
         } else if (session.useExtendedLength) {
            if (cachedCursor != null) {
               // inputStream is pointed at the LOB reader so processReplies reads from it; the
               // finally block puts the main reader back even if reading throws.
               DrdaPacketReader keepStream = inputStream;

               try {
                  inputStream = cachedCursor;

                  // The LOB reader is drained only when its chunk has no bytes left but neither
                  // the chain nor the chunk is finished.
                  if ((inputStream.remainingInChunk() == 0) &&
                        !inputStream.isEndOfChain &&
                        !inputStream.isChunkFinished()) {
                     processReplies(readContext);

                     // if cursor can't be left open, just close it
                     if (!keepOpen) {
                        pending = true;
                        state = 1;

                        return false;
                     }
                  }
               } finally {
                  inputStream = keepStream;
               }
            }
         }

         // With no further request to send, there are no more rows to fetch.
         if (!needsSend) {
            return false;
         } else {
            // Writes the continuation request, sends it and reads its replies, which decide
            // whether more requests follow.
            onRequestStart(readContext);
            finishRequest();
            processReplies(readContext);

            if (session.protocolVersion >= 7) {
               // Read-only columns have hasParameters and describeOnly cleared, so their data is
               // handled afresh for the new block.
               if (preferMultiRow) {
                  for (int i = 1; i <= columnCount; i++) {
                     DrdaRequestState cs = super.columns[i - 1];

                     if (super.columns[i - 1].isReadOnlySection()) {
                        cs.hasParameters = false;
                        cs.describeOnly = false;
                     }
                  }
               }
            }
            // The replies just read may have cleared needsSend.
            if (!needsSend) {
               return false;
            }
         }
      }
      return true;
   }

   public void flushCursor() throws SQLException {
      try {
         // Only a buffered reply has further chunks to skip; this leaves the stream past the rest
         // of this cursor's data.
         if (isBuffered()) {
            inputStream.skipRemainingChunks();
         }
      } catch (DRDAProtocolException pe) {
         // Error code 1001 is swallowed here; every other DRDAProtocolException becomes an
         // SQLException.
         if (pe.getErrorCode() != 1001) {
            throw session.errorFactory.createException(pe);
         }
      }
   }

   @Override
   public boolean handleReply(int inst, int inobj, DrdaReadContext readContext) throws SQLException {
      try {
         switch (inobj) {
         case 8479:
            // the reply tells whether rows are returned in blocks
            int blockingFactor = inputStream.readUnsignedByteAsShort();

            // A byte of 240 selects block fetch (2) unless the connection prefers single rows; any
            // other value selects single-row fetch (1).
            if ((blockingFactor == 240) && 
                  !session.connection.preferSingleRow) {
               fetchMode = 2;
            } else {
               fetchMode = 1;
            }
            return true;

         case 8709:
            // Sets needsSend and then breaks rather than returning, so the superclass handler
            // still sees this reply.
            needsSend = true;
            break;

         case 8469:
            // The one-byte value is consumed and the reply counts as handled.
            inputStream.readByte();
            return true;
         }
         return super.handleReply(inst, inobj, readContext);
      } catch (DRDAProtocolException pe) {
         throw session.errorFactory.createException(pe);
      }
   }

   /** fetch the next row
       @returning true if more data may follow
   */
   public boolean executeStep(DrdaReadContext readContext) throws SQLException {
      try {
         // Nothing is read if no further row can be reached.
         if (!prepareCursor(readContext)) {
            return false;
         }
         // These per-row flags start clear for each new row.
         described = false;
         lobPending = false;
         hasDeferredRow = false;
         // The column count is learned once, the first time columns exist.
         if ((columnCount == -1) && (super.columns != null)) {
            columnCount = super.columns.length;
         }

         // read the remaining columns of the previous row
         if ((rowCount > 0) && (processedCount < columnCount)) {
            // rowCount above 0 means a previous row exists; sendRows starts after processedCount,
            // so only that row's unread columns are read, leaving the stream at the start of the
            // new row.
            sendRows(null, columnCount, 10, ((DrdaCodecSettings) dbConnection).readContext);
         }

         if ((session.protocolVersion >= 7) && preferMultiRow) {
            for (int i = 1; i <= columnCount; i++) {
               DrdaRequestState cs = super.columns[i - 1];

               // For each earlier read-only column, the large data still waiting is handled with
               // deferred true, so processRow skips it instead of copying it.
               if ((rowCount > 0) && cs.isReadOnlySection()) {
                  sendRows(cs, i, 20,
                           ((DrdaCodecSettings) dbConnection).readContext);

                  if (cs.hasParameters && !cs.describeOnly &&
                        (cs.section.getTypeId() != 3)) {
                     processRow(cs, true, i == firstLargeColumn, i == lastLargeColumn);
                  }
               }
            }
         } else if (!needsSend || !keepOpen) {
            return false;
         }
         // Checked again because skipping large data above may have used up the current reply.
         if (!prepareCursor(readContext)) {
            return false;
         }
         // keepOpen is saved so a close reported by the SQLCA read can be noticed below.
         boolean oldKeepOpen = keepOpen;

         readSqlca(readContext);
         if (pendingError != null) {
            throw pendingError;
         }
         if (oldKeepOpen && !keepOpen) {
            return false;
         }

         // One byte ahead of the row's columns is consumed before column reading starts.
         inputStream.readByte();
         // Resetting processedCount makes sendRows begin at column 1 of the new row.
         processedCount = 0;
         lastLargeColumn = 0;
         rowCount += 1;
         pending = false;
         // More rows may follow if a request is pending or the current reply still has data.
         return needsSend || (!inputStream.isChunkFinished());
      } catch (DRDAProtocolException pe) {
         // Error 1001 is treated as the end of data: the cursor is marked closed mid-row and false
         // is returned.
         if (pe.getErrorCode() != 1001) {
            throw session.errorFactory.createException(pe);
         }

         pending = true;
         state = 1;
         return false;
      }
   }

   /** read up to the given column and return its value */
   public DataValue openResult(int target, int instance, DrdaReadContext readContext)
         throws SQLException {
      try {
         DrdaRequestState sc = super.columns[target - 1];

         // Reads every unread column up to and including target, so columns are always read in
         // order.
         sendRows(sc, target, instance, readContext);

         // read the LOB data of this and the previous columns
         if (sc.hasParameters && !sc.describeOnly &&
               (sc.section.getTypeId() != 3)) {
            if (!described) {
               // The rest of the row is read once per row, tracked by described, so that all large
               // data positions are known.
               sendRows(sc, super.columns.length, instance, readContext);
               described = true;
            }
            for (int i = 1; i <= target; i++) {
               DrdaRequestState cs = super.columns[i - 1];
               // Earlier columns are skipped rather than copied only when lobBlockSizeKb is -1;
               // the target is copied. For target 3 with that setting, columns 1 and 2 are skipped
               // and column 3 is copied.
               boolean deferred = (i < target) &&
                                  (dbConnection.lobBlockSizeKb == -1);

               // Streaming sections and section type ids 1 and 3 are not handled here.
               if (cs.hasParameters && !cs.describeOnly &&
                     !cs.section.isStreaming &&
                     (cs.section.getTypeId() != 1) &&
                     (cs.section.getTypeId() != 3)) {
                  processRow(cs, deferred, i == firstLargeColumn, i == lastLargeColumn);
               }
            }
         }
         return sc.section.fetchRow(instance, this);
      } catch (DRDAProtocolException pe) {
         throw session.errorFactory.createException(pe);
      }
   }

   /** read the columns up to spot; all columns when spot is 0 */
   private final void sendRows(DrdaRequestState sc, int spot, int instance, DrdaReadContext readContext)
         throws DRDAProtocolException, SQLException {
      // spot 0 means every column of the row.
      if (spot == 0) {
         spot = columnCount;
      }
      // The loop starts after processedCount, so columns already read are not read again and a
      // spot at or below processedCount reads nothing.
      for (int i = processedCount + 1; i <= spot; i++) {
         DrdaRequestState cs = super.columns[i - 1];

         if (cs.isReadOnlySection()) {
            cs.section.readResponse(this, readContext);

            // A read-only column whose section is not suspended and has a non-zero maximum length
            // still has large data waiting.
            if (cs.hasParameters && !cs.section.isSuspended &&
                  (cs.section.getMaxLength() != 0)) {
               lobPending = true;

               // For type ids 0 and 2 the column index is kept, so lastLargeColumn ends as the
               // highest such column read.
               if ((cs.section.getTypeId() == 0) ||
                     (cs.section.getTypeId() == 2)) {
                  hasDeferredRow = true;
                  lastLargeColumn = i;
               }
            }
         } else {
            cs.section.readResponse(this, readContext);
         }

         // Restored for every column so the next one is read big-endian whatever readResponse left
         // behind.
         inputStream.bigEndian = true;
         processedCount += 1;
      }
   }

   /** read the LOB data of a column */
   public void processRow(DrdaRequestState sc, boolean deferred,
                          boolean afterEOS,
                          boolean isPendingBeforeEOS) throws SQLException {
      try {
         // A maximum length of 0 means no large data follows for this column.
         long length = sc.section.getMaxLength();
         boolean nullFlag = false;
         boolean wasChunkFinished = false;

         // State 3 is lowered to 1 so reading can go on; wasChunkFinished records this so state 3
         // is set again at the end.
         if (inputStream.state == 3) {
            wasChunkFinished = true;
            inputStream.state = 1;
         }

         if (length == 0) {
            com.dalretec.db2util.ByteBuffer in = sc.section.getDataHandle();

            if (in != null) {
               // With no data, the column's byte and character buffers are reset so nothing from
               // an earlier row remains.
               in.reset();
            }
            DrdaClobHandle cin = sc.section.getStreamHandle();

            if (cin != null) {
               cin.reset();
            }
         } else {
            lobPending = true;
            if (session.useExtendedLength && !wasChunkFinished) {
               // The LOB reader is taken from the session once and read big-endian; the main
               // reader is kept in savedCursor.
               if (cachedCursor == null) {
                  cachedCursor = session.getCachedSession();
                  cachedCursor.bigEndian = true;
               }
               savedCursor = inputStream;

               // Without the special marker on the main reader, the data is read from the LOB
               // reader; a buffered reply with more chunks is first read in full and checked for
               // the marker again.
               if (!inputStream.peekSpecialMarker(false)) {
                  if (isBuffered() &&
                        inputStream.hasMoreChunks) {
                     inputStream.readAllChunks();
                     wasChunkFinished = true;
                     inputStream.commitConsumed();
                     inputStream.readChunkHeader(false);
                     inputStream.resetCurrentBuffer();

                     if (!inputStream.peekSpecialMarker(true)) {
                        inputStream = cachedCursor;
                     }
                  } else {
                     inputStream = cachedCursor;
                  }
               }
            }

            // If the reader is used up, a new request is sent before the data is read.
            if (inputStream.isChunkFinished()) {
               onRequestStart(((DrdaCodecSettings) dbConnection).readContext);
               finishRequest();
            }

            // skip ahead to the LOB data
            int nextByte = inputStream.readDssHeader();
            int nextCode = inputStream.commandLength;

            while (nextByte != 5228) {
               inputStream.skipBytes(nextCode - 4);
               nextByte = inputStream.readDssHeader();
               nextCode = inputStream.commandLength;
            }

            int dataLength;

            // The data length comes from extraDataLength for 32776, is unknown (-1) for 32772, and
            // is otherwise commandLength minus 4; for example 104 gives 100.
            if (nextCode == 32776) {
               dataLength = inputStream.extraDataLength;
            } else if (nextCode == 32772) {
               dataLength = -1;
            } else {
               dataLength = nextCode - 4;
            }

            if (sc.section.hasData &&
                  (session.protocolVersion >= 7)) {
               // The null indicator byte is part of the length: 255 marks a null value, and 1 is
               // taken off a known length, so 100 becomes 99.
               int kn = inputStream.readUnsignedByteAsShort();

               if (kn == 255) {
                  nullFlag = true;
               }
               if (dataLength != -1) {
                  dataLength -= 1;
               }
            }
            if (deferred) {
               // skip data that is read later
               if (nextCode == 32772) {
                  // Data of unknown length is skipped by skipping all remaining chunks.
                  inputStream.skipRemainingChunks();
               } else {
                  inputStream.skipBytes(dataLength);
               }
            } else if (!nullFlag) {
                  // Non-null data is copied into the column's request buffer, with bufferSize as
                  // the limit and the BLOB flag taken from the connection's jdbcType; a null value
                  // leaves the buffer untouched.
                  copyResponseData(sc, sc.requestBuffer,
                             dataLength, bufferSize,
                             dbConnection.jdbcType == java.sql.Types.BLOB);
               }
         }

         // The first or last large column of a row also needs the reply that follows its data
         // when the reply chain goes on after it (a server may end the chain with the data),
         // taken from the cached reader when possible and from the main reader otherwise.
         if (!wasChunkFinished && session.supportsTimestampPrecision &&
               (afterEOS || isPendingBeforeEOS) && lobPending && !inputStream.isChunkFinished()) {
            // When a LOB reader exists and is not current, the reply is first read from it; if
            // that throws, it is read from the saved main reader instead.
            if ((cachedCursor != null) && (inputStream != cachedCursor)) {
               if (inputStream != cachedCursor) {
                  savedCursor = inputStream;
                  inputStream = cachedCursor;
               }
               try {
                  int nextByte = inputStream.readDssHeader();

                  handleReply(inputStream.commandLength, nextByte,
                                  ((DrdaCodecSettings) dbConnection).readContext);
               } catch (Exception ex) {
                  inputStream = savedCursor;

                  int nextByte = inputStream.readDssHeader();

                  handleReply(inputStream.commandLength, nextByte,
                                  ((DrdaCodecSettings) dbConnection).readContext);
               }
            } else {
               // Otherwise the reply is read from the current reader; if that is the LOB reader
               // and it has more, its remaining replies are processed too.
               try {
                  int nextByte = inputStream.readDssHeader();

                  handleReply(inputStream.commandLength, nextByte,
                                  ((DrdaCodecSettings) dbConnection).readContext);

                  if ((inputStream == cachedCursor) &&
                        !inputStream.isChunkFinished()) {
                     processReplies(((DrdaCodecSettings) dbConnection).readContext);
                  }
               } catch (Exception ex) {
                  // If the read fails, one reply is read from the LOB reader, provided it still
                  // has data.
                  if (inputStream != cachedCursor) {
                     savedCursor = inputStream;
                     inputStream = cachedCursor;
                  }
                  if (!inputStream.isChunkFinished()) {
                     int nextByte = inputStream.readDssHeader();
                     handleReply(inputStream.commandLength, nextByte,
                           ((DrdaCodecSettings) dbConnection).readContext);
                  }
               }
            }

            // Puts back the main reader saved before switching.
            inputStream = savedCursor;
         }

         // When large data was read with extended lengths, the reader saved at the switch is put
         // back.
         if (session.useExtendedLength && (length != 0)) {
            inputStream = savedCursor;
         }
         // Sets state 3 again on the current reader if it was finished at the start or was read in
         // full above.
         if (wasChunkFinished) {
            inputStream.state = 3;
         }

         // flag this column as complete
         sc.describeOnly = true;
      } catch (DRDAProtocolException pe) {
         // A DRDAProtocolException without a message is reported as error 7121 with its class name as
         // the argument.
         if (pe.getMessage() == null) {
            String[] errp = new String[1];

            errp[0] = pe.getClass().toString();
            throw session.errorFactory.createException(7121, errp);
         } else {
            throw session.errorFactory.createException(pe);
         }
      }
   }

   /** send a segment of LOB data to the server */
   public final void sendLobData(byte[] data, long offset, boolean append,
                                 boolean last) throws DRDAProtocolException, SQLException {
      // If the session reader is not the LOB reader and still holds an unfinished, uncompressed
      // record, the rest of that record is copied out first; failure or a false result raises
      // error 6091.
      if (session.session != cachedCursor) {
         if (!session.session.isChunkFinished() && !session.session.hasBufferedCompressedData()) {
            boolean success = false;
            try {
               success = session.session.copyRestOfRecord();
            } catch (Exception ioe) {
               throw session.errorFactory.createException(6091);
            }
            if (!success) {
               throw session.errorFactory.createException(6091);
            }
         }
      }

      // use a fresh stream if the output still holds data
      DrdaOutputStream bufferedOut = output;

      // If the shared output already holds bytes, the request is built on a new stream so those
      // bytes are not mixed into it.
      if (bufferedOut.position > 0) {
         bufferedOut = new DrdaOutputStream(session,
                                            session.ebcdicConverter);
      }

      // The packet and its length field are opened here and closed in reverse order by
      // finishLengthField and writeLengthPrefix.
      int poolStart = bufferedOut.beginPacket((short) 1, (short) 0, 1);
      int bkStart = bufferedOut.beginLengthField((short) 8213);

      bufferedOut.writeStatementSection(sqlda, false, false);
      // Each parameter is a length, a code and a value, the length counting its own 4 header
      // bytes; 10 bytes of extended data give 14.
      bufferedOut.writeShort(sqlda.extendedData.length + 4);
      bufferedOut.writeShort(8539);
      bufferedOut.writeBytes(sqlda.extendedData);

      // Length 5 is the 4 header bytes plus one value byte, which is 2 for append and 3 otherwise.
      bufferedOut.writeShort(5);
      bufferedOut.writeShort(8525);

      if (append) {
         bufferedOut.writeByte(2);
      } else {
         bufferedOut.writeByte(3);
      }

      bufferedOut.writeShort(12);
      bufferedOut.writeShort(8527);
      bufferedOut.writeBytes(data);
      // Length 12 is the 4 header bytes plus the 8-byte offset written by writeLong.
      bufferedOut.writeShort(12);
      bufferedOut.writeShort(8526);
      bufferedOut.writeLong(offset);

      // Only the last segment carries this extra parameter, with value 241.
      if (last) {
         bufferedOut.writeShort(5);
         bufferedOut.writeShort(8546);
         bufferedOut.writeByte(241);
      }
      bufferedOut.finishLengthField(bkStart);
      bufferedOut.writeLengthPrefix(poolStart);

      try {
         // SQLExceptions pass through unchanged; any other failure resets the stream (ignoring a
         // failed reset) and is wrapped.
         bufferedOut.flush();
      } catch (SQLException ex) {
         throw ex;
      } catch (Exception ex) {
         try {
            bufferedOut.reset();
         } catch (DRDAProtocolException pe) {}
         throw session.errorFactory.createException(ex);
      }
   }

   /** read the reply to a LOB request from the cached cursor */
   public final int readRowData(DrdaRequestState sc, boolean deferred,
                                boolean isLast, byte[] bytes, char[] chars,
                                int pos,
                                int len) throws SQLException {
      // The LOB reader is created once, lazily, and read big-endian.
      if (cachedCursor == null) {
         cachedCursor = session.getCachedSession();
         cachedCursor.bigEndian = true;
      }
      
      // The main reader is swapped out here and put back in the finally block, on success or
      // error.
      savedCursor = inputStream;
      inputStream = cachedCursor;
      
      boolean nullFlag = false;
      boolean notfin = true;
      int s = 0;

      try {
         // The LOB reader is reset and refilled before its replies are read.
         inputStream.resetStream();
         inputStream.fillBufferAndSetState();

         // Reads until handleReply reports no more or the chunk is used up.
         do {
            int nextByte = inputStream.readDssHeader();
            int nextCode = inputStream.commandLength;

            switch (nextByte) {
            case 5228: {
               int length = 0;

               // The length follows the same rule as in processRow: extraDataLength for 32776,
               // unknown for 32772, otherwise commandLength minus 4.
               if (nextCode == 32776) {
                  length = inputStream.extraDataLength;
               } else if (nextCode == 32772) {
                  length = -1;
               } else {
                  length = nextCode - 4;
               }
               // A leading indicator byte of 255 marks null and takes one byte off a known length.
               if (sc.section.hasData) {
                  int kn = inputStream.readUnsignedByteAsShort();

                  nullFlag = kn == 255;
                  if (length != -1) {
                     length -= 1;
                  }
               }
               if (!nullFlag) {
                  // Deferred data is copied into the request buffer; deferred-prepare columns, and
                  // scrollable columns on a CLOB connection, are read as characters; all others as
                  // bytes. s keeps the count from the last read, and 0 if none.
                  if (deferred) {
                     copyResponseData(sc, sc.requestBuffer, length, bufferSize,
                                dbConnection.jdbcType == java.sql.Types.BLOB);
                  } else if (sc.isDeferredPrepare() ||
                             sc.isScrollableSection() &&
                                   (dbConnection.jdbcType == java.sql.Types.CLOB)) {
                     s = readChars(chars, pos, len, nextCode == 32772,
                                         length, sc.requestBuffer);
                  } else {
                     s = readBytes(bytes, pos, len, nextCode == 32772);
                  }
               }
               break;
            }
            case 8548:
               // The column is marked closed when the byte is 241.
               sc.closed = inputStream.readUnsignedByteAsShort() == 241;
               break;

            case 8547:
               // A byte of 241 clears the section's byte value.
               if (inputStream.readUnsignedByteAsShort() == 241) {
                  sc.section.setBytesValue((byte[])null);
               }
               break;

            case 8724:
               break;

            default:
               // Any other reply goes to handleReply, and a false result ends the loop.
               notfin = handleReply(nextCode, nextByte,
                                        ((DrdaCodecSettings) dbConnection).readContext);
               break;
            }
         } while (notfin && !inputStream.isChunkFinished());
         return s;
      } catch (DRDAProtocolException pe) {
         throw session.errorFactory.createException(pe);
      } finally {
         inputStream = savedCursor;
      }
   }

   /** request LOB data and read the reply */
   public final void sendLobChunk(DrdaRequestState sc,
                                  long len) throws DRDAProtocolException, SQLException {
      // Built like sendLobData, but the 8527 value is the section's byte value, the mode byte is
      // always 3, len is sent as the 8526 value, there is no last flag, and the shared output is
      // used directly.
      int poolStart = output.beginPacket((short) 1, (short) 0, 1);
      int bkStart = output.beginLengthField((short) 8213);

      output.writeStatementSection(sqlda, false, false);
      output.writeShort(sqlda.extendedData.length + 4);
      output.writeShort(8539);
      output.writeBytes(sqlda.extendedData);
      output.writeShort(12);
      output.writeShort(8527);
      output.writeBytes(sc.section.getBytesValue());

      output.writeShort(5);
      output.writeShort(8525);
      output.writeByte(3);
      output.writeShort(12);

      output.writeShort(8526);
      output.writeLong(len);
      output.finishLengthField(bkStart);
      output.writeLengthPrefix(poolStart);
      try {
         // SQLExceptions pass through; any other failure resets the output and is wrapped.
         output.flush();
      } catch (SQLException ex) {
         throw ex;
      } catch (Exception ex) {
         try {
            output.reset();
         } catch (DRDAProtocolException pe) {}
         throw session.errorFactory.createException(ex);
      }

      // The reply is read straight away; with the byte and char arrays null, readBytes and
      // readChars skip the data.
      readRowData(sc, false, false, null, null, 0, (int) len);
   }

   /** send stream data to the server and read the reply */
   public void sendStreamData(DrdaRequestState sc, byte[] cbuf, long s, boolean first, boolean last) throws SQLException {
      try {
         // The reload callers pass first false: the whole value (2147483647) is asked for as a
         // read (byte 3) with the last flag, which starts it again from its first byte.
         long cp = (first)? 0L : 2147483647L;

         // first is passed as the append flag and last as true, so each call sends one complete
         // request.
         sendLobData(cbuf, cp, first,  true);
      } catch (Exception ex) {
         try {
            output.reset();
         } catch (DRDAProtocolException pe) {}
         if (ex instanceof DRDAProtocolException) {
            throw session.errorFactory.createException(ex);
         } else {
            throw (SQLException) ex;
         }
      }
      try {
         // deferred is true, so readRowData copies the returned data into the column's request
         // buffer; the arrays are null and the length 0.
         readRowData(sc, true, last, null, null, 0, 0);
      } catch (Exception ex) {
         try {
            output.reset();
         } catch (DRDAProtocolException pe) {}
         if (ex instanceof DRDAProtocolException) {
            throw session.errorFactory.createException(ex);
         } else {
            throw (SQLException) ex;
         }
      }
   }

   /** write the request that opens or continues the cursor
       @throws SQLException on error
   */
   @Override
   public void onRequestStart(DrdaReadContext readContext) throws SQLException {
      try {
         // Nothing is written when no request is pending.
         if (!needsSend) {
            return;
         }

         cursorRequested = true;

         int pkgStart = 0;
         int poolStart = 0;
         short pkgSn = 1;

         // The attributes packet takes packet number 1 and increments pkgSn, so the main request
         // then uses 2.
         if (dbConnection.attributesRequested && dbConnection.attributesAllowed &&
               session.supportsAttributes) {
            // send the attributes in a packet of their own first
            poolStart =
                  output.beginPacket((short) 1, (short) 64, pkgSn++);
            int sc = output.beginLengthField((short) 4181);

            output.writeShort(5);
            output.writeShort(4487);
            output.writeByte(9);
            output.writeShort(8);
            output.writeShort(6145);
            output.writeInt(-1);
            output.writeShort(8);
            output.writeShort(6403);
            output.writeInt(0);
            output.finishLengthField(sc);
            output.writeLengthPrefix(poolStart);
         }

         // the first request of a call is chained to the parameter descriptor
         if (closeRequested && (rowCount == 0)) {
            // Flag 80 is used only for the first request of a call that must be followed by the
            // descriptor packet below; later requests use 0.
            pkgStart = output.beginPacket((short) 1, (short) 80, pkgSn);
         } else {
            pkgStart = output.beginPacket((short) 1, (short) 0, pkgSn);
         }

         poolStart = output.beginLengthField((short) 8198);

         // An extra one-byte parameter with value 240 is written only when typeRepOverride is set.
         if (typeRepOverride) {
            output.writeShort(5);
            output.writeShort(8524);
            output.writeByte(240);
         }

         if (isExtended) {
            output.writeSectionNames(sqlda);
         } else {
            output.writeStatementSection(sqlda, false, false);
         }

         // Length 8 is 4 header bytes plus a 4-byte int: 0x7fff (32767) before protocol version 7,
         // otherwise the connection's block size followed by the extended data.
         output.writeShort(8);
         output.writeShort(8468);
         if (session.protocolVersion < 7) {
            output.writeInt(0x7fff);
         } else {
            output.writeInt(session.connection.blockSize);
            output.writeShort(sqlda.extendedData.length + 4);
            output.writeShort(8539);
            output.writeBytes(sqlda.extendedData);
         }

         // Length 6 is 4 header bytes plus a 2-byte zero value.
         output.writeShort(6);
         output.writeShort(8513);
         output.writeShort(0);
         output.finishLengthField(poolStart);
         output.writeLengthPrefix(pkgStart);

         if (closeRequested && (rowCount == 0)) {
            // The descriptor packet uses the same packet number with type 3, and its body comes
            // from writeParameterTypes.
            pkgStart = output.beginPacket((short) 3, (short) 0, pkgSn);
            poolStart = output.beginLengthField((short) 9237);
            writeParameterTypes();
            output.finishLengthField(poolStart);
            output.writeLengthPrefix(pkgStart);
         }
      } catch (Exception ioe) {
         // The output is reset so a half-built request is dropped; protocol errors are wrapped and
         // other exceptions rethrown as SQLException.
         try {
            output.reset();
         } catch (DRDAProtocolException pe) {}
         if (ioe instanceof DRDAProtocolException) {
            throw session.errorFactory.createException(ioe);
         } else {
            throw (SQLException) ioe;
         }
      }
   }

   /** Write the parameter descriptor out */
   public final void writeParameterTypes() throws DRDAProtocolException {
      int count = super.columns.length;

      // one 3-byte entry per parameter plus the header
      output.writeByte((3 + (count * 3)));
      output.writeByte(118);
      output.writeByte(208);
      for (int i = 0; i < count; i++) {
         DrdaRequestState sc = super.columns[i + 1 - 1];

         // Callable columns write 25 or 24, depending on hasData, and record the same value as
         // their statement type; deferred-prepare columns use 27 or 26 the same way.
         if (sc.isCallable()) {
            if (sc.section.hasData) {
               output.writeByte(25);
               output.writeShort(4);
               sc.setStatementType(25, false);
            } else {
               output.writeByte(24);
               output.writeShort(4);
               sc.setStatementType(24, false);
            }
         } else if (sc.isDeferredPrepare()) {
            if (sc.section.hasData) {
               output.writeByte(27);
               output.writeShort(4);
               sc.setStatementType(27, false);
            } else {
               output.writeByte(26);
               output.writeShort(4);
               sc.setStatementType(26, false);
            }
         } else {
            // Other columns write three zero bytes, so every entry stays three bytes long.
            output.fillBytes((byte) 0, 3);
         }
      }

      // fixed trailer
      output.writeByte(9);
      output.writeByte(113);
      output.writeByte(224);
      output.writeByte(84);
      output.writeByte(0);
      output.writeByte(1);
      output.writeByte(208);
      output.writeByte(0);
      output.writeByte(1);
      output.writeByte(6);
      output.writeByte(113);
      output.writeByte(240);
      output.writeByte(224);
      output.writeByte(0);
      output.writeByte(0);
   }

   /** clear the column state before reuse */
   @Override
   public void reset() {
      // cachedCursor is dropped as well, so the next LOB read takes a new reader from the session.
      super.reset();
      prepared = false;
      processedCount = 0;
      pending = false;
      lobPending = false;
      columnCount = -1;
      rowCount = 0;
      savedCursor = null;
      described = false;
      hasDeferredRow = false;
      cachedCursor = null;
   }

   //~--- methods ------------------------------------------------------------

   public void releaseCache(IUtilCacheableArgs target) {
      // A pooled instance is cleared when it goes back to the cache.
      reset();
   }

   public void copyFrom(DrdaOverflowReader source) {
      // Defaults are set first and then overwritten from source; fields set only once, such as
      // updateCount, state and pendingError, keep their default, while per-row counters of this
      // class are left to reset.
      dbConnection = source.dbConnection;
      session = source.session;
      inputStream = source.inputStream;
      output = source.output;
      sqlda = source.sqlda;
      super.columns = source.columns;
      updateCount = 0;
      state = 0;
      needsSend = false;
      keepOpen = false;
      pendingRows = 0;
      pendingError = null;
      expectingRows = false;
      hasServerError = false;
      resultExpected = false;
      cursorRequested = false;
      closeRequested = false;
      fetchCount = 0;
      currentRow = 0;
      resultSetScrollable = false;
      reusable = true;
      preferMultiRow = false;
      fetchPending = false;
      super.columns = source.columns;
      super.resultSetOpen = source.resultSetOpen;
      reusable = source.reusable;
      appendLobRequested = source.appendLobRequested;
      closeRequested = source.closeRequested;
      needsSend = source.needsSend;
      responseComplete = source.responseComplete;
      isExtended = source.isExtended;
      keepOpen = source.keepOpen;
      resultSetScrollable = source.resultSetScrollable;
      preferMultiRow = source.preferMultiRow;
      setBuffered(source.isBuffered());
      firstLargeColumn = source.firstLargeColumn;
   }

   public void initCache(IUtilCacheableArgs args) {
      // args must be a DrdaOverflowReader, since the cast fails otherwise; reinitialize behaves
      // the same way.
      copyFrom((DrdaOverflowReader) args);
   }

   public void reinitialize(IUtilCacheableArgs args) {
      copyFrom((DrdaOverflowReader) args);
   }

   /**
    * There is nothing to close.
    */
   public void closeSources(IUtilCacheableArgs args) {}

   //~--- set methods --------------------------------------------------------

   public void setPrepared(boolean prepared) {
      this.prepared = prepared;
   }
}
