package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.ByteBuffer;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.CacheableStatement;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.Db2ColumnDescriber;
import com.dalretec.jdbc.db2.Db2ImplStatement;
import com.dalretec.jdbc.db2base.DrdaColumnAccessor;
import com.dalretec.jdbc.db2base.DrdaLengthedStream;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.jdbc.db2base.BaseParameters;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

import java.sql.SQLException;

/**
 * Writes execute requests for prepared statements and processes their replies.
 */
public class DrdaPreparedStatement extends DrdaOverflowReader {

    //- PUBLIC

    public DrdaPreparedStatement(DB2ImplConnection conn, DrdaContext context, final DrdaPacketReader reader,
                                 DrdaOutputStream output, Db2ImplStatement rowSource, DrdaSection section)
    {
        // The superclass keeps the connection, stream and section; rowSource is kept here because
        // the batch loop installs each parameter set on it, and readColumnDescriptors attaches it
        // to each result and checks whether it is scrollable.
        super(conn, context, reader, output, section);
        this.rowSource = rowSource;
    }

    /**
     * Prepare for sending a new query request
     */
    @Override
    public void reset() {
        super.reset();
        // Clearing suspended and setting outputDrained to true means the "suspended &&
        // !outputDrained" branches cannot give flag 64 until a caller changes them. Setting
        // returnCodes to null turns off the batch return code path in handleReply, which requires
        // a non-null array.
        suspended = false;
        closeOnEnd = false;
        flushPending = false;
        outputDrained = true;
        returnCodes = null;
        returnIndex = 0;
        retryCount = 0;
    }

    /**
     * nSets is the number of the first packet this call writes. The local counter advances only
     * where packetNumber++ is used, so some packets in the chain share a number with the next one.
     */
    public void writeExecute(int nSets, boolean proposedBatch, java.util.Vector<BaseParameters> batchedParams) throws SQLException {

        try {
            int packetNumber = nSets;

            // A parameter chain follows the command for a batch, or when a column set exists and
            // it holds parameters. In that case the command packet gets flag 80, the flag
            // used for packets followed by more.
            boolean continuing = proposedBatch || (super.columnSet != null && super.columnSet.count() > 0);

            // BiDi monitor request ahead of the first packet
            if ( packetNumber == 1 ) {
                // The monitor request goes out only for the very first packet, and only when both
                // connection flags are on and the session supports BiDi.
                if ( connection.errorFactory && connection.protocolTrace ) {
                    if ( session.supportsBiDi ) {
                        // With nSets of 1 the monitor packet is numbered 1 and the execute command
                        // begins at 2.
                        int start = output.beginPacket( (short) 1, (short) 64, packetNumber++ );
                        // Each parameter inside the length field is a two-byte length that counts
                        // its own header, a two-byte code point and the value. So 5 = 2 + 2 + a
                        // 1-byte value, and 8 = 2 + 2 + a 4-byte int.
                        int bp = output.beginLengthField( (short) 4181 );

                        output.writeShort( 5 );
                            output.writeShort( 4487 );
                            output.writeByte( 0x09 );

                        output.writeShort( 8 );
                            output.writeShort( 6145 );
                            output.writeInt( -1 );

                            output.writeShort( 8 );
                            output.writeShort( 6403 );
                            output.writeInt(0);

                        // The inner length field is closed before the packet prefix is written, so
                        // that the prefix covers the finished content.
                        output.finishLengthField( bp );
                        output.writeLengthPrefix( start );
                    }
                }
            }

            // put out Execute SQL Statement command
            int startPacket;
            // The three branches are checked in order, so a continuing execute always takes flag
            // 80 even when the unicode-declaration condition also holds. Only the flag 64 branch
            // advances the packet number.
            if ( continuing ) {
                startPacket = output.beginPacket( (short) 1, (short) 80, packetNumber );
            }
            else if ( (connection.supportsUnicodeDecl && connection.protocolTrace) && resultSetOpen && !isExtended )  {
                startPacket = output.beginPacket( (short) 1, (short) 64, packetNumber++ );
            }
            else {
                startPacket = output.beginPacket( (short) 1, (short) 0, packetNumber );
            }

            // Everything written up to finishLengthField(bp) below lies inside this execute
            // command's length field.
            int bp = output.beginLengthField((short) 8203);

            output.writeStatementSection( sqlda, isExtended, continuing);

            // 0xF1 is written when an output parameter block is set, or when an extended execute
            // continues with a chain; every other case writes 0xF0.
            if ( parameterBlock != null || (continuing && isExtended) ) {
                output.writeShort( 5 );
                    output.writeShort( 8465 );
                    output.writeByte( 0xF1 );
            }
            else {
                output.writeShort( 5 );
                    output.writeShort( 8465 );
                    output.writeByte( 0xF0 );
            }

            // An extended execute sends the section name only when the session lacks blob support,
            // then always adds four more fixed parameters.
            if ( isExtended ) {
                if ( !session.supportsBlobs ) {
                    int np = output.beginLengthField((short) 8504);
                    output.writeString(sectionName);
                    output.finishLengthField(np);
                }

                output.writeShort(5);
                    output.writeShort(8453);
                    output.writeByte(0xF1);

                // An 8-byte parameter: two-byte length, two-byte code point and a four-byte int
                // value.
                output.writeShort(8);
                    output.writeShort(8468);
                if ( session.protocolVersion < 7 )
                    output.writeInt(32767);
                else output.writeInt(32767);

                // 6 = 2 + 2 + a two-byte value.
                output.writeShort(6);
                    output.writeShort(8512);
                    output.writeShort(0xFFFF);

                output.writeShort(5);
                    output.writeShort(8514);
                    output.writeByte(0xE0);
            }

            // row count for a batch
            int batchSize = 1;
            // batchSize stays 1 outside a batch; for a batch it equals the number of queued
            // parameter sets, and that count is also written into the command.
            if ( proposedBatch ) {
                batchSize = batchedParams.size();

                output.writeShort(8);
                    output.writeShort(8506);
                    output.writeInt( batchSize ); // number of parameter rows in this batch
                output.writeShort(5);
                    output.writeShort(8537);
                    output.writeByte(0x01);
            }
            // The command's length field is closed first and the packet prefix second, the same
            // order used for every packet here.
            output.finishLengthField(bp);
            output.writeLengthPrefix(startPacket);

            // send the parameter descriptions and data
            if ( continuing ) {

                // mapSize goes into the first argument of each data packet header and is one
                // larger when the session's closedFlag is set. That flag also makes packets end
                // with finishDataPacket instead of writeLengthPrefix.
                int mapSize = 3;
                if ( session.closedFlag ) mapSize++;

                if ( (connection.supportsUnicodeDecl && connection.protocolTrace) && resultSetOpen && !isExtended)
                {
                    startPacket = output.beginPacket( (short) mapSize, (short) 64, packetNumber++ );
                }
                else if ( suspended  && !outputDrained ) {
                    startPacket = output.beginPacket((short) mapSize, (short) 64, packetNumber++);
                }
                else startPacket = output.beginPacket((short) mapSize, (short) 0, packetNumber++);

                // The outer 9234 field wraps two inner fields, the descriptor (16) and the data
                // (5242); it is closed only after both.
                int sp1 = output.beginLengthField((short) 9234);
                bp = output.beginLengthField((short) 16);

                // A batch always writes the descriptor through writeNamedParams and then appends
                // the fixed sectionHeaderBytes; a single execute uses the flushPending flag to
                // pick the descriptor writer.
                if ( !proposedBatch ) {
                    if ( flushPending )
                        writeNamedParams();
                    else
                        writeDefaultParams();
                }
                else {
                    writeNamedParams();
                    output.writeBytes(sectionHeaderBytes);
                }
                output.finishLengthField(bp);

                bp = output.beginLengthField( (short) 5242 );

                // With flushPending set, one row is written from the current values. A plain
                // single execute also writes one row. A batch installs each set on rowSource and
                // through setParameters before writing its row, so columnIndexes is rebuilt on
                // every pass and the LOB list below comes from the last set.
                if ( flushPending ) {
                    writeParamRow();
                }
                else if ( !proposedBatch ) {
                    writeNoParams();
                }
                else {
                    for ( int param = 0; param < batchSize; param++) {
                        rowSource.currentParams = batchedParams.get(param);
                        setParameters(batchedParams.get(param));
                        writeParamRow();
                    }
                }

                output.finishLengthField(bp);
                output.finishLengthField(sp1);

                // keep only the lob parameters that have data
                if ( columnIndexes != null ) {
                    // The LOB list is compacted to the positions whose value has data. A null
                    // counts as length 0, a value of type 2 uses its byte array length, and any
                    // other value uses its stream length. For example, positions {2, 5}, where 2
                    // is null and 5 holds 10 bytes, become {5} with a count of 1.
                    int[] tempLength = new int[columnIndexes.length];
                    int index = 0;
                    long length = 0;
                    for ( int i = 0; i < columnIndexCount; i++) {
                        DrdaColumnAccessor obj = super.columnSet.getParameter(columnIndexes[i]);
                        if ( obj.isNull() )
                            length = 0;
                        else if ( obj.getValueType() == 2 )
                            length = obj.getBytes().length;
                        else length = ((DrdaLengthedStream) obj.getObject()).getLength();

                        if ( length > 0 )
                            tempLength[index++] = columnIndexes[i];
                    }
                    columnIndexes = tempLength;
                    columnIndexCount = index;
                }

                // Every branch that opened the data packet advanced packetNumber, so
                // --packetNumber gives the packet its own number again. Its header is then
                // rewritten in place with flag 80 to chain it to the LOB packets that follow.
                if (columnIndexCount != 0 ) {
                    output.beginPacketAt(startPacket, (short) mapSize, (short) 80, --packetNumber);
                }

                // The prefix is written after any header rewrite, so it reflects the final flag
                // and the full length.
                if ( session.closedFlag )
                    output.finishDataPacket(startPacket);
                else
                    output.writeLengthPrefix(startPacket);

                // Each remaining LOB gets a packet of its own. All but the last take flag 80; the
                // last takes 0, or 64 when output is suspended and not drained. Under the
                // unicode-declaration condition the last one takes 64 and advances the packet
                // number instead.
                if (columnIndexCount != 0) {
                    for ( int i = 0; i < columnIndexCount; i++) {
                        int position = 0;
                        if ( (connection.supportsUnicodeDecl && connection.protocolTrace) && resultSetOpen && !isExtended) {
                            if ( i == columnIndexCount - 1)
                                startPacket = output.beginPacket( (short) mapSize, (short) 64, packetNumber++ );
                            else
                                startPacket = output.beginPacket( (short) mapSize, (short) 80, packetNumber );
                        }
                        else {
                            // last one
                            if ( i == columnIndexCount - 1) {
                                if ( suspended && !outputDrained ) {
                                    startPacket = output.beginPacket((short) mapSize, (short) 64, packetNumber);
                                }
                                else startPacket = output.beginPacket((short) mapSize, (short) 0, packetNumber);
                            }
                            else startPacket = output.beginPacket((short) mapSize, (short) 80, packetNumber);
                        }

                        DrdaColumnAccessor column = super.columnSet.getParameter(columnIndexes[i]);
                        long computedLength = 0;
                        byte[] bytes = null;
                        int bytesOffset = 0;
                        // A value of type 2 is held as a byte array read by offset; any other type
                        // is read from its DrdaLengthedStream, which advances on its own.
                        if ( column.getValueType() == 2 ) {
                            bytes = column.getBytes();
                            computedLength = bytes.length;
                            bytesOffset = 0;
                        }
                        else computedLength = ((DrdaLengthedStream) column.getObject()).getLength();

                        // data too long for one segment
                        if ( computedLength > 32753L && !session.closedFlag) {
                            // extended DSS: continuation flag, and 0xFFFF patched into the packet length
                            output.writeShort( 0x8008 );
                            // After the 0x8008 marker, the two-byte packet length at startPacket
                            // is overwritten with 0xFFFF, and the write position is restored so
                            // the value header continues right after the marker.
                            int tp = output.position;
                            output.position = startPacket;
                            output.writeShort( 0xFFFF );
                            output.position = tp;
                            output.writeShort( 5228 );
                            // From protocol version 7 on, the written length counts the null
                            // indicator byte too. For example, a 40000-byte value is announced as
                            // 40001, followed by the indicator.
                            if ( session.protocolVersion < 7 ) {
                                output.writeInt( (int) computedLength );
                            } else {
                                output.writeInt( (int) computedLength + 1 );
                                // write in null indicator
                                if ( column.isNull() )
                                    output.writeByte( 0xFF );
                                else output.writeByte( 0 );
                            }

                            // On version 7 and later, the first block carries one data byte less
                            // because the indicator byte is already in the segment. This makes
                            // 32752 + 1 equal to the 32753 data bytes sent on older versions.
                            int breakpoint = 0;
                            if ( session.protocolVersion >= 7)
                                breakpoint = 32752;
                            else
                                breakpoint = 32753;

                            // send across the first block
                            if ( column.getValueType() == 2 ) {
                                output.writeBytesRange(bytes, bytesOffset, breakpoint);
                                bytesOffset += breakpoint;
                            } else {
                                DrdaLengthedStream stream = (DrdaLengthedStream) column.getObject();
                                // When the stream supports it, its current position is marked,
                                // with its available byte count as the read limit, before the
                                // first block is consumed.
                                if ( stream.markSupported())
                                    stream.mark(stream.available());
                                output.writeStream(stream, breakpoint);
                            }

                            // The first segment is flushed before any continuation is written, so
                            // only one segment is buffered at a time.
                            computedLength -= breakpoint;
                            output.flush();

                            // continuation segments
                            while (computedLength > 32765) {
                                // Each continuation segment starts with 0xFFFF and carries 32765
                                // bytes, leaving 1 to 32765 bytes for the last one. For example,
                                // 100000 bytes on version 7: 67248 remain after the first block,
                                // then 34483, then 1718, and the last header is 1720.
                                int blockLength = 32765;

                                output.writeShort(0xFFFF);

                                if ( column.getValueType() == 2 ) {
                                    output.writeBytesRange(bytes, bytesOffset, blockLength);
                                    bytesOffset += blockLength;
                                }
                                else output.writeStream(((DrdaLengthedStream) column.getObject()), blockLength);

                                computedLength -= blockLength;
                                output.flush();
                            }

                            // last segment, length includes its two byte header
                            output.writeShort(((int) computedLength) + 2);
                            // The last segment's header counts its own two bytes, and the byte
                            // array offset keeps advancing in step with the bytes sent.
                            if ( column.getValueType() == 2 ) {
                                output.writeBytesRange(bytes, bytesOffset, (int) computedLength);
                                bytesOffset += (int) computedLength;
                            }
                            else output.writeStream(((DrdaLengthedStream) column.getObject()), (int) computedLength);
                        }
                        else {
                            // Values of up to 32753 bytes, and every value when closedFlag is set,
                            // go in one length field. On version 7 and later, a null indicator
                            // byte comes first.
                            position = output.beginLengthField((short) 5228);

                            // write in null indicator
                            if ( session.protocolVersion >= 7 ) {
                                if ( column.isNull() )
                                    output.writeByte( 0xFF );
                                else
                                    output.writeByte( 0 );
                            }

                            if ( column.getValueType() == 2 )
                                output.writeBytes(bytes);
                            else output.writeStream(((DrdaLengthedStream) column.getObject()), (int) computedLength);

                            // The field is closed before the packet is finished, as for every
                            // other packet.
                            output.finishLengthField( position );
                            if ( session.closedFlag )
                                output.finishDataPacket( startPacket );
                            else
                                output.writeLengthPrefix( startPacket );
                        }
                    }
                }
            }

            // A closing packet follows only under the same condition that gave the execute packet
            // flag 64. It is either a second monitor request or an empty 8206 command; after the
            // latter the session's sqlCache is cleared and the prepare sequence moves on.
            if ( (connection.supportsUnicodeDecl && connection.protocolTrace) && resultSetOpen && !isExtended)  {
                // The BiDi branch repeats the opening monitor request, with a different byte and
                // final int, and leaves the session's cache alone.
                if ( connection.errorFactory && session.supportsBiDi ) {
                    startPacket = output.beginPacket( (short) 1, (short) 0, packetNumber );
                    bp = output.beginLengthField( (short) 4181 );

                    output.writeShort( 5 );
                        output.writeShort( 4487 );
                        output.writeByte( 0x03 );

                    output.writeShort( 8 );
                        output.writeShort( 6145 );
                        output.writeInt( -1 );

                    output.writeShort( 8 );
                        output.writeShort( 6403 );
                        output.writeInt(0x10000000);

                    output.finishLengthField( bp );
                    output.writeLengthPrefix( startPacket );
                }
                else {
                    startPacket = output.beginPacket( (short) 1, (short) 0, packetNumber );

                    bp = output.beginLengthField( (short) 8206 );
                    output.finishLengthField( bp );

                    output.writeLengthPrefix( startPacket );

                    // These two updates happen only in the 8206 branch, so a BiDi closing packet
                    // leaves the cache and the prepare sequence unchanged.
                    session.sqlCache.clear();
                    session.connection.prepareSequence++;
                }
            }
        }
        catch (Exception ex) {
            // Any partly written request is dropped from the output. A protocol error raised by
            // the reset itself is ignored, so the exception that is thrown is always the original
            // one.
            try {
                output.reset();
            }
            catch ( DRDAProtocolException ignored ) {}

            // protocol errors are reported as SQL exceptions
            if ( ex instanceof DRDAProtocolException )
                throw session.errorFactory.wrap(ex);
            else throw (SQLException) ex;
        }
    }

    /**
     * A single string is sent after an 8202 command. The first packet number is paramNumber + 1,
     * so the monitor request can only be written when paramNumber is 0.
     */
    public void writeStringParam(String param, int paramNumber) throws SQLException {

        try {
            int packetNumber = 1 + paramNumber;
            int startPacket;

            // BiDi monitor request ahead of the first packet
            if ( packetNumber == 1 ) {
                if ( connection.errorFactory && connection.protocolTrace ) {
                    if ( session.supportsBiDi ) {
                        startPacket = output.beginPacket( (short) 1, (short) 64, packetNumber++ );
                        int blockPointer  = output.beginLengthField( (short) 4181 );

                        output.writeShort( 5 );
                            output.writeShort( 4487 );
                            output.writeByte( 0x09 );

                        output.writeShort( 8 );
                            output.writeShort( 6145 );
                            output.writeInt(-1);

                        output.writeShort( 8 );
                            output.writeShort( 6403 );
                            output.writeInt(0);

                        output.finishLengthField( blockPointer );
                        output.writeLengthPrefix( startPacket );
                    }
                }
            }

            // The command packet always takes flag 80, because the string's data packet always
            // follows it.
            startPacket = output.beginPacket( (short) 1, (short) 80, packetNumber );
            int bp  = output.beginLengthField( (short) 8202 );

            output.writeStatementSection( sqlda, false, false );

            output.writeShort( 5 );
                output.writeShort( 8453 );
                output.writeByte( 0xF1 );

            output.finishLengthField( bp );
            output.writeLengthPrefix( startPacket);

            // Like mapSize in writeExecute, settings grows by one when closedFlag is set.
            int settings = 3;
            if ( session.closedFlag ) settings++;

            // Unlike writeExecute, this condition does not check isExtended.
            if (  (connection.supportsUnicodeDecl && connection.protocolTrace) && resultSetOpen ) {
                startPacket = output.beginPacket((short) settings, (short) 64, packetNumber++);
            }
            else if ( suspended && !outputDrained ) {
                startPacket = output.beginPacket((short) settings, (short) 64, packetNumber++);
            }
            else startPacket = output.beginPacket((short) settings, (short) 0, packetNumber);

            int sp2 = output.beginLengthField((short) 9236);
            // From version 7 on, the string is written with the mixed converter between a leading
            // 0 byte and a trailing 0xFF byte. Older versions use either the single-byte converter
            // after a leading zero short when serverModeCode is 2, or the EBCDIC converter
            // followed by a zero short.
            if ( session.protocolVersion >= 7 ) {
                output.writeByte( 0 );
                output.writeVarcharWithConverter( param, session.serverMixedConverter);
                output.writeByte( 0xFF );
            }
            else {
                if ( session.serverModeCode == 2 ) {
                    output.writeShort( 0 );
                    output.writeVarchar2WithConverter( param, session.serverSbcsConverter );
                }
                else {
                    output.writeVarchar2WithConverter( param, session.ebcdicConverter );
                    output.writeShort( 0 );
                }
            }
            output.finishLengthField( sp2 );
            if ( session.closedFlag )
                output.finishDataPacket(startPacket);
            else
                output.writeLengthPrefix(startPacket);

            // The closing packet follows the same rule as in writeExecute, minus the isExtended
            // check.
            if (  (connection.supportsUnicodeDecl && connection.protocolTrace) && resultSetOpen )  {
                if ( connection.errorFactory && session.supportsBiDi ) {
                    startPacket = output.beginPacket( (short) 1, (short) 0, packetNumber );
                    bp = output.beginLengthField( (short) 4181 );

                    output.writeShort( 5 );
                        output.writeShort( 4487 );
                        output.writeByte( 0x03 );

                    output.writeShort( 8 );
                        output.writeShort( 6145 );
                        output.writeInt( -1 );

                    output.writeShort( 8 );
                        output.writeShort( 6403 );
                        output.writeInt(0x10000000);

                    output.finishLengthField( bp );
                    output.writeLengthPrefix( startPacket );
                }
                else {
                    startPacket = output.beginPacket( (short) 1, (short) 0, packetNumber );

                    bp = output.beginLengthField( (short) 8206 );
                    output.finishLengthField( bp );

                    output.writeLengthPrefix( startPacket );

                    session.sqlCache.clear();
                    session.connection.prepareSequence++;
                }
            }
        }
        catch (Exception ex) {
            try {
                output.reset();
            }
            catch ( DRDAProtocolException ignored ) {}

            // protocol errors are reported as SQL exceptions
            if ( ex instanceof DRDAProtocolException )
                throw session.errorFactory.wrap(ex);
            else throw (SQLException) ex;
        }
    }

    /**
     * Follows writeStringParam's sequence, with an 8212 command that carries no parameter of its
     * own after the section. The string always goes through the single-byte converter.
     */
    public void writeVarcharParam(String param, int paramNumber) throws SQLException {

        try {
            int packetNumber = 1 + paramNumber;
            int startPacket;

            // BiDi monitor request ahead of the first packet
            if ( packetNumber == 1 ) {
                // The three monitor conditions are checked in one test here, with the same effect
                // as the nested checks in the other writers.
                if ( connection.errorFactory && connection.protocolTrace && session.supportsBiDi ) {
                    startPacket = output.beginPacket( (short) 1, (short) 64, packetNumber++ );
                    int blockPointer  = output.beginLengthField( (short) 4181 );

                    output.writeShort( 5 );
                    output.writeShort( 4487 );
                    output.writeByte( 0x09 );

                    output.writeShort( 8 );
                    output.writeShort( 6145 );
                    output.writeInt(-1);

                    output.writeShort( 8 );
                    output.writeShort( 6403 );
                    output.writeInt(0);

                    output.finishLengthField( blockPointer );
                    output.writeLengthPrefix( startPacket );
                }
            }

            // Flag 80 chains the command to the string's data packet that follows.
            startPacket = output.beginPacket( (short) 1, (short) 80, packetNumber );
            int bp  = output.beginLengthField( (short) 8212 );

            output.writeStatementSection( sqlda, false, false );
            output.finishLengthField( bp );
            output.writeLengthPrefix( startPacket);

            int settings = 3;
            if ( session.closedFlag ) settings++;

            if (  (connection.supportsUnicodeDecl && connection.protocolTrace) && resultSetOpen ) {
                startPacket = output.beginPacket((short) settings, (short) 64, packetNumber++);
            }
            else if ( suspended && !outputDrained ) {
                startPacket = output.beginPacket((short) settings, (short) 64, packetNumber++);
            }
            else  startPacket = output.beginPacket((short) settings, (short) 0, packetNumber);

            int sp2  = output.beginLengthField((short) 9236);
            // Version 7 and later surround the value with a 0 byte and a 0xFF byte; older versions
            // prefix a zero short.
            if ( session.protocolVersion >= 7 ) {
                output.writeByte( 0 );
                output.writeVarcharWithConverter( param, session.serverSbcsConverter);
                output.writeByte( 0xFF );
            }
            else {
                output.writeShort( 0 );
                output.writeVarchar2WithConverter( param, session.serverSbcsConverter );
            }

            output.finishLengthField( sp2 );
            if ( session.closedFlag )
                output.finishDataPacket(startPacket);
            else
                output.writeLengthPrefix(startPacket);

            // The closing packet is chosen exactly as in writeStringParam.
            if (  (connection.supportsUnicodeDecl && connection.protocolTrace) && resultSetOpen )  {
                if ( connection.errorFactory && session.supportsBiDi ) {
                    startPacket = output.beginPacket( (short) 1, (short) 0, packetNumber );
                    bp = output.beginLengthField( (short) 4181 );

                    output.writeShort( 5 );
                        output.writeShort( 4487 );
                        output.writeByte( 0x03 );

                    output.writeShort( 8 );
                        output.writeShort( 6145 );
                        output.writeInt( -1 );

                    output.writeShort( 8 );
                        output.writeShort( 6403 );
                        output.writeInt(0x10000000);

                    output.finishLengthField( bp );
                    output.writeLengthPrefix( startPacket );
                }
                else {
                    startPacket = output.beginPacket( (short) 1, (short) 0, packetNumber );

                    bp = output.beginLengthField( (short) 8206 );
                    output.finishLengthField( bp );

                    output.writeLengthPrefix( startPacket );

                    session.sqlCache.clear();
                    session.connection.prepareSequence++;
                }
            }
        }
        catch (Exception ex) {
            try {
                output.reset();
            }
            catch ( DRDAProtocolException ignored ) {}

            // protocol errors are reported as SQL exceptions
            if ( ex instanceof DRDAProtocolException )
                throw session.errorFactory.wrap(ex);
            else throw (SQLException) ex;
        }
    }

    /**
     * Receive and process reply data
     *
     * @param length the length value of the reply object
     * @param codePoint the code point of the reply object
     * @param context record any state required
     * @return false once column descriptors have been read for the reply, true otherwise
     * @throws java.sql.SQLException
     */
    @Override
    public boolean handleReply(int length, int codePoint, DrdaReadContext context ) throws SQLException
    {
        // Any protocol error raised while reading a reply object is rethrown as an SQLException
        // through the session's error factory.
        try {
            switch( codePoint )
            {
                case 16:
                    // The reply descriptor's body is skipped, and rows are flagged as expected to
                    // follow.
                    markPending(length, true);
                    return true;
                case 5242:
                    {
                        if ( length == 32776 ) {
                            int es = inputStream.extraDataLength;
                        }
                        // The SQLCA is read first. Earlier results are then dropped, and each
                        // request state that has parameters and is not describe-only reads its
                        // returned value, after which its section is reset for reuse.
                        readSqlca( context );

                        clearCursors();

                        int count = requestStates.size();
                        for ( int j = 0; j < count; j++ ) {
                            DrdaRequestState state = requestStates.get(j);
                            if ( state.hasParameters && !state.describeOnly ) {
                                processState( state, false );
                                state.section.reset();
                            }
                        }
                        return true;
                    }
                case 8469:
                    {
                        // A one-byte reply is consumed; its value is not kept.
                        inputStream.readByte();
                        return true;
                    }
                case 8479:
                    {
                        // The holdability applies to the last result opened by the 8709 reply. A
                        // byte of 240 gives holdability 2, and any other byte gives 1.
                        CacheableStatement statement = cacheableStatements[descCount - 1];
                        if ( inputStream.readUnsignedByte() == 240 ) {
                            if ( statement != null ) {
                                statement.cursor.holdability = 2;
                            }
                            return true;
                        }
                        if ( statement != null ) {
                            statement.cursor.holdability = 1;
                        }
                        return true;
                    }
                case 8505:
                    // each section entry is 68 bytes after the 4 byte header
                    descCount = (length - 4) / 68;
                    // Each entry is 4 skipped bytes, three 18-byte strings, an 8-byte token and a
                    // two-byte type: 4 + 54 + 8 + 2 = 68. For example, a length of 140 gives two
                    // sections.
                    sections = new DrdaSection[descCount];
                    for ( int j = 0; j < descCount; j++ ) {

                        inputStream.skipBytes(4);
                        String name = inputStream.readStringWithConverter( 18, session.ebcdicConverter );
                        String schema = inputStream.readStringWithConverter( 18, session.ebcdicConverter );
                        String collection = inputStream.readStringWithConverter( 18, session.ebcdicConverter );
                        byte[] consistencyToken = new byte[8];
                        inputStream.readBytes(consistencyToken, 0, consistencyToken.length);
                        short type = inputStream.readShort();

                        sections[j] = new DrdaSection(name, schema, collection, type, consistencyToken);
                    }
                    return true;
                case 8709:
                    // Results are built only when an earlier 8505 reply announced sections. The
                    // flags are set in either case, and false is returned only after descriptors
                    // were read, as the method's contract states.
                    if ( descCount >= 1 ) {
                        cacheableStatements = new CacheableStatement[descCount];
                        readColumnDescriptors( context );
                    }
                    needsSend = true;
                    keepOpen = true;
                    state = 2;
                    isExtended = true;
                    describeEnded = true;
                    if ( descCount >= 1 )
                        return false;
                    else return true;
                case 8728:
                    // The length includes the 4-byte object header, so only the body is skipped;
                    // the same applies to 9230 and to markPending.
                    inputStream.skipBytes( length - 4);
                    return true;
                // These code points carry nothing read here.
                case 8729:
                case 9235:
                    return true;
                case 9224:
                    // Batch return codes are recorded only while suspended and while returnCodes
                    // still has a free slot; otherwise the superclass handles the reply.
                    if ( suspended && returnCodes != null && returnIndex < returnCodes.length ) {
                        readSqlca( context );
                        // ignoreNextRead skips exactly one reply's code after its SQLCA is read,
                        // then clears itself.
                        if ( ignoreNextRead ) {
                            ignoreNextRead = false;
                            return true;
                        }
                        // The first failure is always recorded as -3. Later ones are recorded only
                        // while retryCount is below errorCount, and otherwise fall through
                        // to the code checks.
                        if ( pendingError != null && (retryCount == 0 || retryCount < errorCount) ) {
                            retryCount++;
                            returnCodes[returnIndex++] = -3; // execute failed
                            return true;
                        }
                        // An SQL code of 100 is recorded as a return code of 0.
                        if ( sqlCode == 100 ) {
                            returnCodes[returnIndex++] = 0;
                            return true;
                        }
                        // When the session asks for it and the statement has LOB columns, an
                        // update count of 0 is recorded as 1; other counts are kept as they are.
                        if ( session.reportLobBatchRows && super.columnSet != null && super.columnSet.getLobCount() != 0 ) {
                            returnCodes[returnIndex++] = updateCount == 0 ? 1 : updateCount;
                            return true;
                        }
                        returnCodes[returnIndex++] = updateCount;
                        return true;
                    }
                    return super.handleReply(length, codePoint, context);
                case 9230:
                    inputStream.skipBytes( length - 4);
                    return true;
                default:
                    return super.handleReply(length, codePoint, context);
            }
        }
        catch ( DRDAProtocolException ex ) {
            throw session.errorFactory.wrap(ex);
        }
    }

    /**
     * Statement whose parameters the batch loop sets; its scrollable flag picks the result type.
     */
    public Db2ImplStatement rowSource;
    /** The output parameters the execution returns; the server is told to expect them. */
    public BaseParameters parameterBlock;
    /** The positions of the LOB parameters sent as external data after the row, and how many. */
    public int[] columnIndexes;
    /**
     * Number of live entries at the front of columnIndexes; slots beyond it are not read.
     */
    public int columnIndexCount;
    /** The result sets a procedure call announced (RSLSETRM) and the results opened for them. */
    public int descCount;
    /**
     * One per entry of the 8505 reply, matched by index with cacheableStatements.
     */
    public DrdaSection[] sections;
    /**
     * Built by readColumnDescriptors, one per section; the 8479 reply sets holdability on the last
     * one, and clearCursors drops them all.
     */
    public CacheableStatement[] cacheableStatements;
    /**
     * Set once the 8709 reply has been handled.
     */
    public boolean describeEnded;
    public boolean prepareChained;
    public String procedureName;
    /** The section of the commit chained after the statement. */
    public DrdaSection commitSection;

    /** The parameters of the next execution; those of a LOB type are sent after the row as EXTDTA. */
    @Override
    public void setParameters(BaseParameters parameters) throws SQLException {
        // Positions are 1-based and the array is sized to the request states. For example, LOB
        // states at indexes 0 and 3 give {1, 4} with a count of 2, which writeExecute passes to
        // getParameter.
        super.setParameters(parameters);
        columnIndexes = new int[requestStates.size()];
        columnIndexCount = 0;
        for (int i = 0; i < requestStates.size(); i++)
            if (requestStates.get(i).isLob())
                columnIndexes[columnIndexCount++] = i + 1;
    }

    /** Drops what was written but not sent. */
    public void clearPending() throws SQLException {
        // An output reset failure is rethrown as an SQLException, and needsSend is then cleared so
        // nothing is sent.
        try {
            output.reset();
        } catch (DRDAProtocolException e) {
            throw session.errorFactory.wrap(e);
        }
        needsSend = false;
    }

    /** Writes the descriptor (FDODSC) of the parameters. */
    private void writeNamedParams() throws DRDAProtocolException, SQLException {
        writeParameterTypes();
    }

    /** Writes the descriptors of parameters whose values keep the described types. */
    private void writeDefaultParams() throws DRDAProtocolException, SQLException {
        writeNamedParams();
    }

    /** Writes the values of the current parameters as one row (FDODTA). */
    private void writeParamRow() throws DRDAProtocolException, SQLException {
        writeParameterRow();
    }

    /** Writes the row of a statement executed once with the values already set. */
    private void writeNoParams() throws DRDAProtocolException, SQLException {
        writeParamRow();
    }

    /**
     * The descriptor of the values a reply returns (FDODSC): the parameters' descriptors are
     * known already, so it is skipped; rows follow when hasRows.
     */
    private void markPending(int length, boolean hasRows) throws DRDAProtocolException, SQLException {
        // The body after the 4-byte header is skipped, because the parameter descriptors are
        // already known.
        inputStream.skipBytes(length - 4);
        expectingRows = hasRows;
    }

    /** The results of an earlier reply are done with. */
    private void clearCursors() {
        // Also marks the result set as closed, which turns off the flag 64 and closing-packet
        // branches in the writers.
        cacheableStatements = null;
        resultSetOpen = false;
    }

    /** Reads the value a reply returns for an output parameter into its descriptor. */
    private void processState(DrdaRequestState state, boolean describeOnly) throws DRDAProtocolException, SQLException {
        // When describeOnly is false, the section reads its value through the connection's read
        // context, which requires the connection to be a DrdaCodecSettings.
        if (!describeOnly) {
            state.section.readResponse(this, ((DrdaCodecSettings) connection).readContext);
        }
    }
    /**
     * Written into an extended execute only when the session lacks blob support.
     */
    public String sectionName;
    /**
     * Together with outputDrained, gives the last data packet flag 64 when output is suspended and
     * not yet drained.
     */
    public boolean suspended;
    public boolean ignoreNextRead;
    public boolean outputDrained;
    /**
     * One slot per batch row, filled in order by the 9224 case; returnIndex is the next free slot.
     */
    public int[] returnCodes;
    public int returnIndex;
    /**
     * Counts the failures recorded as -3 in this request; reset sets it back to 0.
     */
    public int retryCount;
    public DrdaSection descriptor;

    //- PRIVATE

    private static String footprint = "$Revision: #4 $";

    /**
     * For each announced section, collects the frames that describe it into a buffer. commandCode
     * and commandLength carry over between passes, so a section starts with the frame whose header
     * stopped the previous pass; the first section starts with the current command.
     */
    private final void readColumnDescriptors(DrdaReadContext context) throws DRDAProtocolException, SQLException {

        int commandLength = inputStream.commandLength;
        int commandCode = inputStream.commandCode;

        for (int i = 0; i < descCount; i++) {

            // collect the frames describing this section
            ByteBuffer buffer = new ByteBuffer();
            int position = 0;
            int setStart = 0;

            // The frame already read is always written first, so each buffer holds at least one
            // frame.
            position = inputStream.writeDssFrame(position, commandLength, commandCode, buffer);

            boolean eorFound = true;
            boolean lastChainFound = false;
            // Frames are added until the chunk ends or another 8709 header appears. That header is
            // not written here and instead becomes the first frame of the next section.
            while (eorFound && !inputStream.isChunkFinished()) {

                commandCode = inputStream.readDssHeader();
                commandLength = inputStream.commandLength;
                switch( commandCode )
                {
                    case 8709:
                        eorFound = false;
                        lastChainFound = true;
                        break;
                    default:
                        setStart = position;
                        position = inputStream.writeDssFrame(position, commandLength, commandCode, buffer);
                        eorFound = true;
                        break;
                }
            }

            // The byte at offset 3 of the last frame written is cleared. When only one frame was
            // collected, setStart stays 0 and that frame is the one changed.
            if ( buffer.length() > 0 ) {
                // clear the byte at offset 3 of the last frame
                buffer.setByteAt((long) (setStart + 3), (byte) 0);
            }
            // Scrollable row sources get a Db2ColumnDescriber. Each result is opened on its buffer
            // and end position, the column set and its section, with lastChainFound telling
            // whether another 8709 followed, and is then attached to the row source.
            if ( this.rowSource != null && this.rowSource.scrollable ) {
                cacheableStatements[i] = new Db2ColumnDescriber(this, session);
            }
            else
                cacheableStatements[i] = new CacheableStatement(this, session);

            cacheableStatements[i].open(buffer, position, super.columnSet, sections[i], lastChainFound);
            cacheableStatements[i].attach( this.rowSource );
        }
    }

    /**
     * Six fixed bytes appended unchanged after the parameter descriptor of every batch execute.
     */
    private static final byte[] sectionHeaderBytes = {0x06, 0x71, (byte) 0xF4, (byte) 0xE4, 0, 0};
}
