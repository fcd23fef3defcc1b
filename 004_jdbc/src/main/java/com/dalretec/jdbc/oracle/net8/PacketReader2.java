/*
 * Reads reply packets from the session socket into a growable buffer, reading more until a whole
 * length-prefixed packet is buffered before it is parsed. fetchNextPacket drives fetchPacket,
 * which either fills a fresh packet through fillPacket or moves to the next packet within bytes
 * already buffered. All raw input passes through readBytes, which grows the buffer, handles read
 * timeouts and hands over to decryptPacket when checksums or encryption are on. copyFrom takes
 * over another reader's leftover bytes and records markPos, so reset2 can rewind and replay the
 * copy; complete decides how a type 12 packet is handled.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.oracleutil.NetException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.SQLException;

public class PacketReader2 extends PacketReader {

    private static String footprint = "$Revision: #58 $";

    // Positioning within 'seekable' stream type
    protected int       markPos;
    /**
     * Set by copyFrom and cleared by reset2. In fetchNextPacket it decides whether a type 12
     * packet cancels the query before throwing or only throws; a new reader starts with it false.
     */
    public boolean      complete;

    /**
     * Binds to the session socket's input stream and sizes the buffer to the session SDU size;
     * chunked keeps streamBuffer.
     */
    public PacketReader2(NetSession session, boolean streamBuffer)
    {
        connection = session;

        try{
            stream = session.socket.getInputStream();
        }
        catch(Exception ex){
        }

        setBufferLength(connection.sduSize);

        chunked = streamBuffer;
    }

    /** A reader for a copy of a reply, with room for at least bufferLength bytes. */
    public PacketReader2(NetSession session, int bufferLength)
    {
        this(session, false);
        // The buffer is never smaller than the SDU size; a request of 100 with sduSize 2048 gives
        // 2048.
        setBufferLength(Math.max(bufferLength, session.sduSize));
    }

    /**
     * Takes over the unread bytes of from, then reads from the socket until the packet that begins
     * right after from's current packet is complete. The buffer is only allocated here when none
     * exists, with extra spare bytes beyond bufferLength. Afterwards from's position, limit and
     * remaining are zeroed, so from no longer holds those bytes.
     */
    public void copyFrom(PacketReader from, int extra) throws NetException, SQLException
    {
        PacketReader pb = from;

        int len;
        if(buffer == null){
            buffer = new byte[bufferLength + extra];
        }

        // Copy left over bytes and fill a packet.
        len = pb.limit - pb.position;
        // The source's unread bytes, from position up to limit, land at offset 0 of this buffer.
        System.arraycopy(pb.buffer, pb.position, buffer, 0, len);
        limit = len;

        // Remaining bytes ... get 1 or more full packets.
        remaining = pb.remaining;
        // Only when bytes past the current packet are buffered does the next packet need
        // completing; limit 30 and remaining 20 mean 10 bytes of the next packet are present.
        if(remaining < limit){
            // Reads until at least minRead bytes of the next packet are buffered, so its length
            // can be read with readIntAt.
            while(limit - remaining < connection.minRead){
                int reqSize = connection.minRead - (limit - remaining);
                int reqLen = readBytes(limit, reqSize);
                limit += reqLen;
            }
            len = readIntAt(remaining);
            int end = remaining + len;
            while(limit < end){
                int reqSize = end - limit;
                int reqLen = readBytes(limit, reqSize);
                limit += reqLen;
            }
        }

        position = 0;
        // Saved so reset2 can restore remaining to this value.
        markPos = remaining;
        mark = pb.mark;

        pb.remaining = 0;
        pb.limit = 0;
        pb.position = 0;

        complete = true;
    }

    /**
     * Rewinds to the start of the copied data so the same packets can be parsed again. remaining
     * must be restored too, because fetchPacket advances position by remaining.
     */
    public void reset2(){
        // Position AND REMAINING
        position = 0;
        remaining = markPos;
        complete = false;
    }

    /**
     * Reads up to length bytes into buffer at offset and returns the count read. Every count is
     * added to mark. If offset + length would overflow the buffer, a new array keeps the bytes up
     * to limit and adds bufferLength of spare room; with a 100-byte buffer, offset 90, length 20
     * and bufferLength 20 it becomes 130 bytes.
     */
    protected int readBytes(int offset, int length) throws NetException,
            SQLException
    {
        if(buffer.length < offset + length)
        {
            byte[] newBuffer = new byte[offset + length + bufferLength];
            System.arraycopy(buffer, 0, newBuffer, 0, limit);
            buffer = newBuffer;
        }

        int size = 0;
        // The plain socket read is used only when neither crypto nor checksum is set; otherwise
        // decryptPacket fills the buffer.
        if(connection.cryptoType == 0 && connection.checksumType == 0)
        {
            try
            {
                size = stream.read(buffer, offset, length);
            }
            catch(InterruptedIOException ioe)
            {
                int timeout = -1;
                try
                {
                    timeout = connection.socket.getSoTimeout();
                }
                catch(Exception se)
                {
                }

                // Only a socket timeout equal to the configured read timeout goes on to the marker
                // and retry path; any other value becomes SOCKETTIMEOUT.
                if(timeout != connection.owner.options.readTimeout)
                    throw new SQLException("SOCKETTIMEOUT");

                // We have reached read timeout; try to send a MARKER
                boolean done = false;
                // Each pass sends a marker and reads again; when sendMarker fails or the tries
                // have run out, the owner connection is closed.
                int tries = 5;
                while(!done)
                {
                    if(sendMarker() && tries > 0)
                    {
                        try
                        {
                            size = stream.read(buffer, offset, length);
                            // Marker sent, read successful
                            done = true;
                        }
                        catch(InterruptedIOException ioe2)
                        {
                            // Marker sent, another timeout
                        }
                        catch(IOException ioe2)
                        {
                            connection.owner.closeConnection();
                        }
                    }
                    else
                    {
                        connection.owner.closeConnection();
                    }

                    tries--;
                }
            }
            catch(IOException e)
            {
                connection.owner.closeConnection();
            }

            // A read of zero bytes raises error 7004; end of stream (-1) closes the owner
            // connection.
            if(size == 0)
                throw connection.errors.create(7004);

            if(size == -1)
                connection.owner.closeConnection();

            mark += size;

            return size;
        }

        size = decryptPacket(buffer, offset, length);
        mark += size;
        return size;
    }

    /**
     * Used when no buffered bytes are left. It asks for bufferLength bytes at limit, tops up to
     * minRead bytes so the length is readable, then reads until the whole packet is in. If the
     * first read ran past the packet's end, the packet that starts there is completed as well.
     * With offset 0, a first read of 300 and a length of 200, end is 200 and the second packet,
     * whose length sits at byte 200, is completed. remaining ends as the full length, header
     * included.
     */
    private final void fillPacket() throws NetException, SQLException
    {
        // Fill a packet.
        int offset = limit;
        int len = readBytes(limit, bufferLength);
        limit += len;

        while(limit - offset < connection.minRead)
        {
            int reqSize = connection.minRead - (limit - offset);
            limit += readBytes(limit, reqSize);
        }

        // Fill the entire expected len.
        len = readIntAt(offset);
        int end = offset + len;

        if(limit != end)
        {
            if(limit > end)
            {
                while(limit - end < connection.minRead){
                    int reqSize = connection.minRead - (limit - end);
                    limit += readBytes(limit, reqSize);
                }

                int nextEnd = end + readIntAt(end);
                while(limit < nextEnd)
                {
                    int reqSize = nextEnd - limit;
                    int reqLen = readBytes(limit, reqSize);
                    limit += reqLen;
                }
            }
            else
            {
                while(limit < end)
                {
                    int reqSize = end - limit;
                    int reqLen = readBytes(limit, reqSize);
                    limit += reqLen;
                }
            }
        }

        remaining = len;
    }

    /**
     * Reads the packet length at position and makes sure that many bytes from position are
     * buffered. It then moves position on by remaining and takes the new length as remaining. With
     * position 100, remaining 0 and length 50, bytes 100 to 149 are buffered, the type is at
     * buffer[104], and the method ends with position 108 and remaining 42.
     */
    @Override
    protected void fetchPacket() throws NetException, SQLException
    {
        int rem = limit - position;
        if(rem == 0)
        {
            fillPacket();
        }
        else
        {
            // We have some data to process.
            while(rem < connection.minRead)
            {
                int reqSize = connection.minRead - rem;
                int reqLen = readBytes(limit, reqSize);
                limit += reqLen;
                rem = limit - position;
            }

            int len = readIntAt(position);
            if(len + position > limit)
            {
                int end = position + len;
                while(limit < end)
                {
                    int reqSize = end - limit;
                    int reqLen = readBytes(limit, reqSize);
                    limit += reqLen;
                }
            }

            position += remaining;
            remaining = len;
        }

        // Byte 4 of the 8-byte header holds the type; position and remaining then leave the header
        // out.
        packetType = buffer[position + 4];
        position += 8;
        remaining -= 8;
    }

    /**
     * Fetches packets until one still has body bytes after its 2 flag bytes are dropped; a packet
     * left with remaining 0 loops to the next one. Type 12 always throws: after copyFrom the query
     * is cancelled first, while after reset2 or in a fresh reader it only throws.
     */
    @Override
    protected void fetchNextPacket() throws NetException, SQLException
    {
        do
        {
            // Read in next packet; on a MARKER packet we throw.
            fetchPacket();
            switch(packetType)
            {
            default:
                {
                    position += 2;
                    remaining -= 2;
                    continue;
                }

            case 12:
                {
                    if(complete){
                        connection.cancelQuery();
                        throw connection.errors.create(6078, "HY008");
                    }
                    else{
                        throw connection.errors.create(6001);
                    }
                }
            }
        } while(remaining == 0);
    }
}
