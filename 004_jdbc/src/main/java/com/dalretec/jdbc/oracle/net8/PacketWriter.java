/*
 * Builds outgoing packets in one reused buffer and sends each one when it fills or when the caller
 * ends it. Bytes 0 to 7 are the header: the length is stamped in 2 or 4 bytes at send time and the
 * type sits at byte 4. A type 6 continuation packet also gets two flag bytes, and writeHeader sets
 * pos past them. Most writers go through writeByte, writeRaw, writeZero(s) or writeFrom, which on
 * overflow send the packet, open a new header and continue, so one value may span packets.
 * Length-prefixed values use the cached lengthBuffers, and long values use chunk runs that start
 * with 0xFE and end with a zero byte. flushPacket adds a MAC and encryption to type 6 packets;
 * sendPacket sends the buffer as it is.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.RowBuffer;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.NetException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class PacketWriter
{
    private static String footprint = "$Revision: #37 $";

    private NetSession session;

    public OutputStream out;

    // Send packet buffer
    // Packet size can deviate from SDU size when room is reserved
    // for checksums and encryption
    private byte[]      buf;
    /**
     * Writes are bounded by bufSize, not by buf.length. reserveCryptoOverhead lowers it so the
     * bytes appendMacAndPadding adds still fit in buf.
     */
    private int         bufSize;

    /**
     * Largest piece in the 0xFE chunk encodings and the number of chars converted per slice; 64 by
     * default, 32767 after useLargeChunks.
     */
    private int         chunkSize;

    // Current position within send packet buffer
    private int         pos;

    // Current packet type
    private int         packetType;

    // Length buffers, used to write a length prefixed value cheaply
    // to the peer.
    private byte[][]    lengthBuffers;

    // Char data
    private byte[]    charBytes     = null;
    private char[]    charBuf       = null;

    /**
     * Sizes the buffer to the session SDU size and writes a first header, which carries packet
     * type 0 until setPacketType is called.
     */
    public PacketWriter(NetSession session){
        this.session = session;
        this.chunkSize = 64;

        try{
            out = this.session.socket.getOutputStream();
        }
        catch(IOException ioe){
        }

        bufSize = this.session.sduSize;

        buf = new byte[bufSize];

        pos = 0;

        writeHeader(true);

        // Entry n holds n+1 bytes with byte 0 preset to n. A value with n significant bytes is
        // sent as that count followed by the bytes, high byte first, in one writeRaw. Entry 0 is
        // left null because zero goes out through writeZero.
        lengthBuffers = new byte[9][];
        lengthBuffers[1] = new byte[2];
        lengthBuffers[1][0] = (byte) 1;

        lengthBuffers[2] = new byte[3];
        lengthBuffers[2][0] = (byte) 2;

        lengthBuffers[3] = new byte[4];
        lengthBuffers[3][0] = (byte) 3;

        lengthBuffers[4] = new byte[5];
        lengthBuffers[4][0] = (byte) 4;

        lengthBuffers[5] = new byte[6];
        lengthBuffers[5][0] = (byte) 5;

        lengthBuffers[6] = new byte[7];
        lengthBuffers[6][0] = (byte) 6;

        lengthBuffers[7] = new byte[8];
        lengthBuffers[7][0] = (byte) 7;

        lengthBuffers[8] = new byte[9];
        lengthBuffers[8][0] = (byte) 8;
    }

    /**
     * charBytes is replaced with a larger array the next time writeChars or writeReader runs,
     * since both check its length against chunkSize.
     */
    public void useLargeChunks()
    {
        this.chunkSize = 32767;
    }

    /**
     * A new array drops any bytes already buffered, including the header written into the old one.
     */
    public void setBufferSize(int size)
    {
        if(size != bufSize)
        {
            bufSize = size;
            buf = new byte[bufSize];
        }
    }

    /**
     * Zeroes header bytes 2 to 7, apart from the type at byte 4. pos is set to where the body
     * starts: 10 for a type 6 packet when dataFlags is false, with the two flag bytes zeroed,
     * otherwise 8. The length bytes are filled in at send time.
     */
    protected void writeHeader(boolean dataFlags)
    {
        // Packet length
        buf[2] = (byte) 0x00;
        buf[3] = (byte) 0x00;

        // Packet type
        buf[4] = (byte) packetType;

        // Reserved, header checksum
        buf[5] = (byte) 0x00;
        buf[6] = (byte) 0x00;

        // Data flags
        buf[7] = (byte) 0x00;

        if(packetType == 6 && !dataFlags){
            // MORE/LAST DATA
            buf[8] = (byte) 0x00;
            buf[9] = (byte) 0x00;
            pos = 10;
        }
        else{
            pos = 8;
        }
    }

    /**
     * Only false has an effect, writing 0x0020 into bytes 8 and 9. endPacket passes true, so those
     * bytes keep whatever was already there.
     */
    public final void setDataFlags(boolean more)
    {
        if(!more)
        {
            buf[8] = (byte) 0x00;
            buf[9] = (byte) 0x20;
        }
    }

    /**
     * Also patches byte 4 of the packet in progress, so the type can be set after its header is
     * written; writeHeader reuses it for each continuation packet.
     */
    public void setPacketType(int packetType)
    {
        this.packetType = packetType;
        buf[4] = (byte) this.packetType;
    }

    // Write Unsigned CODE/LENGTH/VALUE Primitives
    public void writeBoolean(boolean value) throws NetException{
        if(value){
            writeByte((byte) 1);
        }
        else{
            writeByte((byte) 0);
        }
    }

    /**
     * The bound (1 << (1 << 3)) is 256. Zero is a single zero byte, values below 256 are a length
     * of 1 plus one byte, and larger ones use two bytes; 300 is sent as 02 01 2C.
     */
    public void writeShort(short value) throws NetException{
        if(value == (short) 0){
            writeZero();
        }
        else if(value < (short) (1 << (1 << 3))){
            lengthBuffers[1][1] = (byte) value;
            writeRaw(lengthBuffers[1], 0, 2);
        }
        else{
            lengthBuffers[2][1] = (byte) (value >> 8);
            lengthBuffers[2][2] = (byte) value;
            writeRaw(lengthBuffers[2], 0, 3);
        }
    }

    /**
     * Uses the fewest bytes that hold the value; 70000 (0x011170) is below 16777216, so it is sent
     * as 03 01 11 70.
     */
    public void writeInt(int value) throws NetException{
        if(value == 0){
            writeZero();
        }
        else if(value < (1 << (1 << 3))){
            lengthBuffers[1][1] = (byte) value;
            writeRaw(lengthBuffers[1], 0, 2);
        }
        else if(value < 65536){
            lengthBuffers[2][1] = (byte) (value >> 8);
            lengthBuffers[2][2] = (byte) value;
            writeRaw(lengthBuffers[2], 0, 3);
        }
        else if(value < 16777216){
            lengthBuffers[3][1] = (byte) (value >> 16);
            lengthBuffers[3][2] = (byte) (value >> 8);
            lengthBuffers[3][3] = (byte) value;
            writeRaw(lengthBuffers[3], 0, 4);
        }
        else{
            lengthBuffers[4][1] = (byte) (value >> 24);
            lengthBuffers[4][2] = (byte) (value >> 16);
            lengthBuffers[4][3] = (byte) (value >> 8);
            lengthBuffers[4][4] = (byte) value;
            writeRaw(lengthBuffers[4], 0, 5);
        }
    }

    /**
     * Same encoding as writeInt, for values that fit in four bytes.
     */
    public void writeLong(long value) throws NetException{
        if(value == 0){
            writeZero();
            return;
        }

        if(value < (long) (1 << (1 << 3))){
            lengthBuffers[1][1] = (byte) value;
            writeRaw(lengthBuffers[1], 0, 2);
            return;
        }

        if(value < 65536L){
            lengthBuffers[2][1] = (byte) (value >> 8);
            lengthBuffers[2][2] = (byte) value;
            writeRaw(lengthBuffers[2], 0, 3);
            return;
        }

        if(value < 16777216L){
            lengthBuffers[3][1] = (byte) (value >> 16);
            lengthBuffers[3][2] = (byte) (value >> 8);
            lengthBuffers[3][3] = (byte) value;
            writeRaw(lengthBuffers[3], 0, 4);
            return;
        }

        if(value < 4294967296L){
            lengthBuffers[4][1] = (byte) (value >> 24);
            lengthBuffers[4][2] = (byte) (value >> 16);
            lengthBuffers[4][3] = (byte) (value >> 8);
            lengthBuffers[4][4] = (byte) value;
            writeRaw(lengthBuffers[4], 0, 5);
        }
        else{
            System.out.println("Error");
        }
    }

    /**
     * Carries the same encoding up to eight bytes; 4294967296 fails the four-byte test and is sent
     * as 05 01 00 00 00 00.
     */
    public void writeLongWide(long value) throws NetException{
        if(value == 0){
            writeZero();
            return;
        }

        if(value < (long) (1 << (1 << 3))){
            lengthBuffers[1][1] = (byte) value;
            writeRaw(lengthBuffers[1], 0, 2);
            return;
        }

        if(value < 65536L){
            lengthBuffers[2][1] = (byte) (value >> 8);
            lengthBuffers[2][2] = (byte) value;
            writeRaw(lengthBuffers[2], 0, 3);
            return;
        }

        if(value < 16777216L){
            lengthBuffers[3][1] = (byte) (value >> 16);
            lengthBuffers[3][2] = (byte) (value >> 8);
            lengthBuffers[3][3] = (byte) value;
            writeRaw(lengthBuffers[3], 0, 4);
            return;
        }

        if(value < 4294967296L){
            lengthBuffers[4][1] = (byte) (value >> 24);
            lengthBuffers[4][2] = (byte) (value >> 16);
            lengthBuffers[4][3] = (byte) (value >> 8);
            lengthBuffers[4][4] = (byte) value;
            writeRaw(lengthBuffers[4], 0, 5);
            return;
        }

        if(value < 1099511627776L){
            lengthBuffers[5][1] = (byte) (value >> 32);
            lengthBuffers[5][2] = (byte) (value >> 24);
            lengthBuffers[5][3] = (byte) (value >> 16);
            lengthBuffers[5][4] = (byte) (value >> 8);
            lengthBuffers[5][5] = (byte) value;
            writeRaw(lengthBuffers[5], 0, 6);
        }
        else if(value < 281474976710656L){
            lengthBuffers[6][1] = (byte) (value >> 40);
            lengthBuffers[6][2] = (byte) (value >> 32);
            lengthBuffers[6][3] = (byte) (value >> 24);
            lengthBuffers[6][4] = (byte) (value >> 16);
            lengthBuffers[6][5] = (byte) (value >> 8);
            lengthBuffers[6][6] = (byte) value;
            writeRaw(lengthBuffers[6], 0, 7);
        }
        else if(value < 72057594037927936L){
            lengthBuffers[7][1] = (byte) (value >> 48);
            lengthBuffers[7][2] = (byte) (value >> 40);
            lengthBuffers[7][3] = (byte) (value >> 32);
            lengthBuffers[7][4] = (byte) (value >> 24);
            lengthBuffers[7][5] = (byte) (value >> 16);
            lengthBuffers[7][6] = (byte) (value >> 8);
            lengthBuffers[7][7] = (byte) value;
            writeRaw(lengthBuffers[7], 0, 8);
        }
        else{
            lengthBuffers[8][1] = (byte) (value >> 56);
            lengthBuffers[8][2] = (byte) (value >> 48);
            lengthBuffers[8][3] = (byte) (value >> 40);
            lengthBuffers[8][4] = (byte) (value >> 32);
            lengthBuffers[8][5] = (byte) (value >> 24);
            lengthBuffers[8][6] = (byte) (value >> 16);
            lengthBuffers[8][7] = (byte) (value >> 8);
            lengthBuffers[8][8] = (byte) value;
            writeRaw(lengthBuffers[8], 0, 9);
        }
    }

    // Outbound Streams/Lobs
    public int writeStream(InputStream in) throws NetException{
        // Sends the whole stream as an 0xFE byte, then each read of up to chunkSize bytes with its
        // length in front (writeInt when compactChunkLengths is set, otherwise one byte), then a
        // zero byte. Returns the number of bytes sent. An empty stream still gives FE 00. 100
        // bytes with chunkSize 64 and full reads give FE 40, then 64 bytes, then 24, then 36
        // bytes, then 00.
        int read, total = 0;
        byte[] chunk;
        try{
            chunk = new byte[chunkSize];
            read = in.read(chunk);
            writeByte((byte) 0xFE);

            while(read > 0){
                if(session.compactChunkLengths){
                    writeInt(read);
                }
                else{
                    writeByte((byte) read);
                }
                writeRaw(chunk, 0, read);
                total += read;
                read = in.read(chunk);
            }
            writeByte((byte) 0);
            return total;
        }
        catch(IOException ioe){
            // An IOException whose message contains that text maps to 1017; any other maps to
            // 1030.
            if(ioe.getMessage() != null && ioe.getMessage().indexOf("Object has been closed") != -1)
                throw new NetException(1017);
            else
                throw new NetException(1030);
        }
    }

    /**
     * Converts chars in slices of up to chunkSize chars. One slice can produce up to maxCharBytes
     * bytes per char, so output over chunkSize bytes is split into length-prefixed pieces of at
     * most chunkSize. 0xFE is only written when len > 0, but the closing zero is always written,
     * so an empty range becomes a single zero byte. With chunkSize 64, a slice converting to 150
     * bytes gives pieces of 64, 64 and 22.
     */
    public void writeChars(char[] chars, int off, int len, CharConverter converter) throws NetException{
        int processed, todo, done, pieceLen;

        byte[] temp = charBytes;
        int needed = chunkSize * converter.maxCharBytes();

        // charBytes is reused across calls and only replaced when it is too small for one full
        // slice.
        if(charBytes == null || charBytes.length < needed)
            temp = charBytes = new byte[needed];

        done = 0;
        if(len > 0)
            writeByte((byte) 0xFE);  // Sof1

        while(done == 0){
            todo = (len < chunkSize) ? len : chunkSize;
            if(todo > 0){
                processed = converter.convert(chars, off, todo, temp, 0);
                if(processed <= chunkSize){
                    if(session.compactChunkLengths)
                        writeInt(processed);
                    else
                        writeByte((byte) processed);
                    writeRaw(temp, 0, processed);
                }
                else{
                    int rem = 0;
                    while(rem < processed){
                        pieceLen = ((processed - rem) > chunkSize) ? chunkSize : (processed - rem);
                        if(session.compactChunkLengths)
                            writeInt(pieceLen);
                        else
                            writeByte((byte) pieceLen);
                        writeRaw(temp, rem, pieceLen);
                        rem += pieceLen;
                    }
                }
                off += todo;
                len -= todo;
            }
            else
                done = 1; // No more data
        }
        writeByte((byte) 0);  // Sof0
    }

    /**
     * Uses the same chunking as writeChars for a Reader, reading until read returns 0 or less.
     * 0xFE comes before the first converted slice only, so an empty reader also yields a single
     * zero byte. Any IOException becomes 1030.
     */
    public void writeReader(Reader in, CharConverter converter) throws NetException{
        try{
            byte[] temp = charBytes;
            int needed = chunkSize * converter.maxCharBytes();
            if(charBytes == null || charBytes.length < needed)
                temp = charBytes = new byte[needed];

            if(charBuf == null)
                charBuf = new char[chunkSize];

            boolean done = false;
            char[] chars = charBuf;
            int read, processed;
            boolean start = true;
            while(!done){
                read = in.read(charBuf);

                if(read > 0){
                    processed = converter.convert(chars, 0, read, temp, 0);
                    if(start){
                        writeByte((byte) 0xFE); // Sof1
                        start = false;
                    }
                    if(processed <= chunkSize){
                        if(session.compactChunkLengths)
                            writeInt(processed);
                        else
                            writeByte((byte) processed);
                        writeRaw(temp, 0, processed);
                    }
                    else{
                        int rem = 0;
                        int pieceLen;
                        while(rem < processed){
                            pieceLen = ((processed - rem) > chunkSize) ? chunkSize : (processed - rem);
                            if(session.compactChunkLengths)
                                writeInt(pieceLen);
                            else
                                writeByte((byte) pieceLen);
                            writeRaw(temp, rem, pieceLen);
                            rem += pieceLen;
                        }
                    }
                }
                else{
                    done = true;
                }
            }
            writeByte((byte) 0); // Sof0
        }
        catch(IOException ioe){
            throw new NetException(1030);
        }
    }

    // Write Unsigned CODE/LENGTH/VALUE Buffer
    public int writeBytes(byte[] data, int offset, int length) throws NetException{
        // Up to 252 bytes (0x100 - 0x4) go as one length byte plus the data; longer data uses the
        // 0xFE chunk form. Length 300 with chunkSize 64 sends FE, four chunks of 64, one of 44,
        // then 00. Returns length in both cases.
        if(length <= (0x100 - 0x4)){
            writeByte((byte) length);
            writeRaw(data, offset, length);
        }
        else{
            int sent = 0;
            int chunk;

            writeByte((byte) 0xFE); // Sof1

            do{
                chunk = ((length - sent) > chunkSize) ? chunkSize : (length
                        - sent);
                if(session.compactChunkLengths)
                    writeInt(chunk);
                else
                    writeByte((byte) chunk);
                writeRaw(data, offset + sent, chunk);
                sent += chunk;
            } while(sent < length);

            writeByte((byte) 0);  // Sof0
        }

        return length;
    }

    // Low Level Write Primitives
    public final void writeUInt16(int number) throws NetException{
        // High byte first. When the two bytes would cross bufSize it falls back to writeByte for
        // each, so the value can span packets.
        if(pos + 2 <= bufSize){
            buf[pos++] = (byte) (number >> 8);
            buf[pos++] = (byte) (number);
        }
        else{
            writeByte((byte) (number >> 8));
            writeByte((byte) (number));
        }
    }

    /**
     * Low byte first. It writes straight into buf, so the caller needs two bytes of room below
     * bufSize.
     */
    public final void writeUInt16LE(int number) throws NetException{
        buf[pos++] = (byte) (number);
        buf[pos++] = (byte) (number >> 8);
    }

    /**
     * High byte first, written straight into buf, so four bytes of room are needed.
     */
    public final void writeUInt32(int number) throws NetException{
        buf[pos++] = (byte) (number >> 24);
        buf[pos++] = (byte) (number >> 16);
        buf[pos++] = (byte) (number >> 8);
        buf[pos++] = (byte) (number);
    }

    /**
     * Encodes with Cp1252, falling back to the platform default charset if that one is
     * unavailable. The bytes go out with no length prefix.
     */
    public final void writeString(String str) throws NetException{
        byte[] bytes;
        try{
            bytes = str.getBytes("Cp1252");
        }
        catch(UnsupportedEncodingException e){
            bytes = str.getBytes();
        }
        writeRaw(bytes, 0, bytes.length);
    }

    /**
     * When the packet is full, sends it, writes a continuation header, then stores the byte as the
     * first body byte of the next packet.
     */
    public final void writeByte(byte data) throws NetException{
        if(pos < bufSize){
            buf[pos++] = data;
        }
        else{
            setDataFlags(false);
            flushPacket();
            writeHeader(false);
            buf[pos++] = data;
        }
    }

     /**
      * Copies with a byte loop under 15 bytes and with System.arraycopy otherwise. If the data
      * does not fit, the part that fits completes the packet, which is sent, and after a
      * continuation header the rest is written by a recursive call, so data of any size spans as
      * many packets as needed. With pos 2000, bufSize 2048 and length 100, 48 bytes finish this
      * packet and 52 start the next one.
      */
     public final void writeRaw(byte[] data, int offset, int length) throws NetException {
          int fit;
         if (pos + length <= bufSize) {
               if (length < 15) {
                   while (length > 0) {
                       length--;
                       buf[pos++] = data[offset++];
                   }
             } else {
               System.arraycopy(data, offset, buf, pos, length);
               pos += length;
             }
         } else {
               fit = bufSize - pos;
               if (fit < 15) {
                   for (int left = fit; left > 0; left--) {
                       buf[pos++] = data[offset++];
                   }
             } else {
               System.arraycopy(data, offset, buf, pos, fit);
               pos += fit;
               offset += fit;
             }
         setDataFlags(false);
         flushPacket();
         writeHeader(false);
         writeRaw(data, offset, length - fit);
       }
     }

    // ++ Write DATA from buffer CURSOR

    // Write at most <length> bytes from rb into send buffer. Code
    // handles packet breaks in the source and target.
    public void writeFrom(RowBuffer rb, int offset, int length)
            throws NetException
    {
        // Fill and send SDU packets until remaining body does not
        // directly fit into send buffer; then copy remaining body.
        int fit;
        // While the rest does not fit, each pass fills the packet from rb through copyOut, sends
        // it and opens a continuation header. The last part is then copied without sending; a
        // length of 0 copies nothing.
        while(pos + length > bufSize)
        {
            fit = bufSize - pos;
            rb.copyOut(offset, buf, pos, fit);
            pos += fit;

            setDataFlags(false);
            flushPacket();
            writeHeader(false);

            offset += fit;
            length -= fit;
        }

        if(length != 0)
        {
            rb.copyOut(offset, buf, pos, length);
            pos += length;
        }
    }

    // -- Write DATA from buffer CURSOR

    // ++ ZEROIZING
    public final void writeZero() throws NetException{
        // Same overflow handling as writeByte, for a single zero.
        if(pos < bufSize){
            buf[pos++] = (byte) 0;
        }
        else{
            setDataFlags(false);
            flushPacket();
            writeHeader(false);
            buf[pos++] = (byte) 0;
        }
    }

    /**
     * Writes length zero bytes, splitting them across packets the same way writeRaw does.
     */
    public final void writeZeros(int length) throws NetException{
        if(pos + length <= bufSize){
            while(length > 0){
                length--;
                buf[pos++] = (byte) 0;
            }
        }
        else{
            int fit = bufSize - pos;
            for(int left = fit; left > 0; left--){
                buf[pos++] = (byte) 0;
            }
            setDataFlags(false);
            flushPacket();
            writeHeader(false);
            writeZeros(length - fit);
        }
    }

    // -- ZEROIZING

    // Reserves room in the packet for checksum and encryption overhead
    public void reserveCryptoOverhead()
    {
        // Lowers bufSize by the room appendMacAndPadding will use. Checksum type 1 takes 17 bytes,
        // other checksum types 20, and crypto raises these to 18 and 22 for crypto types 1, 6, 8
        // and 10, or to 22 and 26 for other types. With crypto alone it takes 2 or 6 bytes. Each
        // call subtracts again from the current bufSize.
        byte checksumType = session.checksumType;
        if(checksumType != 0)
        {
            if(checksumType == 1)
            {
                byte cryptoType = session.cryptoType;
                if(cryptoType == 0)
                    bufSize -= 17;
                else if(cryptoType != 6 && cryptoType != 10 && cryptoType != 8 && cryptoType != 1)
                    bufSize -= 22;
                else
                    bufSize -= 18;
            }
            else
            {
                byte cryptoType = session.cryptoType;
                if(cryptoType == 0)
                    bufSize -= 20;
                else if(cryptoType != 6 && cryptoType != 10 && cryptoType != 8 && cryptoType != 1)
                    bufSize -= 26;
                else
                    bufSize -= 22;
            }
        }
        else
        {
            byte cryptoType = session.cryptoType;
            if(cryptoType != 0)
            {
                if(cryptoType != 6 && cryptoType != 10 && cryptoType != 8 && cryptoType != 1)
                    bufSize -= 6;
                else
                    bufSize -= 2;
            }
        }
    }

    // Appends the MAC and pads and encrypts the packet body
    final void appendMacAndPadding() throws NetException {
          // Called by flushPacket for type 6 packets only; the body starts at byte 10. With a
          // checksum, macDigest hashes from byte 10 through pos plus checksumLength, after
          // macEngine.update has been given the buffer at pos. The digest's first checksumLength
          // bytes are then placed at pos. With a checksum but no crypto, one zero byte is then
          // appended.
          byte pad;
          if (session.checksumType != (byte) 0) {
              try {
                  session.macEngine.update(NetSession.CHECKSUM_INPUT, 0, session.checksumLength, buf, pos);
                  session.macDigest.update(buf, 10, (pos - 10) + session.checksumLength);
                  System.arraycopy(session.macDigest.digest(), 0, buf, pos, session.checksumLength);
             } catch (Exception e) {
                 String[] tokens = { e.getMessage() };
                   throw new NetException(7087, tokens);
             }
            pos += session.checksumLength;
          }
          if (session.cryptoType != (byte) 0) {
              int cryptoOverhead;
              int block = pos;
              int cryptoBlockSize = session.cipher.getBlockSize();
              // With a positive block size, the body is zero-padded to a multiple of 8 or 16,
              // encrypted in place and followed by two trailer bytes. Otherwise cipher.update
              // encrypts the body and two zero bytes are appended.
              if (cryptoBlockSize > 0) {
                 int payloadSize = pos - 10;
                 // With block size 8 and a 29-byte payload, 29 & 7 is 5, so 3 pad bytes make 32; a
                 // payload that is already a multiple needs none.
                 int additionalPayload = (cryptoBlockSize == 8) ? ((8 - (payloadSize & 7)) & 7) : ((16 - (payloadSize & 15)) & 15);
                 cryptoOverhead = block + additionalPayload + 2;
                 while (block < (cryptoOverhead - 2)) {
                     buf[block++] = (byte) 0;
                 }
                 // For these crypto types, 8-byte blocks are chained by hand. Each block is XORed
                 // with cipherIv, encrypted on its own, and then becomes cipherIv, which is kept
                 // on the session and so carries over to the next packet.
                 if (session.cryptoType == 12 || session.cryptoType == 11
                         || session.cryptoType == 2) {
                     int end = 10;
                     while (end < block) {
                         for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
                             buf[end + byteIndex] =
                              (byte) (buf[end + byteIndex] ^ session.cipherIv[byteIndex]);
                         }
                         try {
                             session.cipher.doFinal(buf, end, 8, buf, end);
                         } catch (Exception e) {
                           String[] tokens = { e.getMessage() };
                             throw new NetException(7089, tokens);
                         }
                         for (int tokenLength = 0; tokenLength < 8; tokenLength++)
                          session.cipherIv[tokenLength] = buf[end + tokenLength];
                        end += 8;
                    }
                } else {
                    try {
                        session.cipher.doFinal(buf, 10, block - 10, buf, 10);
                    } catch (Exception e) {
                        String[] tokens = { e.getMessage() };
                        throw new NetException(7089, tokens);
                    }
                }
                // The trailer holds the pad count plus one, then a zero; 3 pad bytes give 04 00.
                pad = (byte) (additionalPayload + 1);
                buf[block++] = pad;
                buf[block]   = (byte) 0;
                pos = block + 1;
             }
             else {
                 cryptoOverhead = block + 2;
                 try {
                     session.cipher.update(buf, 10, block - 10, buf, 10);
                 } catch (Exception e) {
                       String[] tokens = { e.getMessage() };
                     throw new NetException(7089, tokens);
                 }
                buf[block]       = (byte) 0;
                 buf[block + 1] = (byte) 0;
                 pos = cryptoOverhead;
             }
         } else if (session.checksumType != 0)
            buf[pos++] = (byte) 0x00;
     }

    // Flush out the writes, send packet
    private final void flushPacket() throws NetException
    {
        // Lets the session handle attention first and ignores any failure. For type 6 the MAC and
        // padding are added before the length is stamped, so the length counts them. The length
        // goes high byte first into bytes 0 to 1 or 0 to 3, depending on twoByteLength. A socket
        // timeout becomes 1018 with the message for 1033, and any other IOException becomes 1018
        // with its own message. pos returns to 0 only after a successful write.
        try
        {
            session.handleAttention();
        }
        catch(Exception e){}

        if(packetType == 6)
            appendMacAndPadding();

        if(session.twoByteLength)
        {
            buf[0] = (byte) (pos >> 8);
            buf[1] = (byte) (pos);
        }
        else
        {
            buf[0] = (byte) (pos >> 24);
            buf[1] = (byte) (pos >> 16);
            buf[2] = (byte) (pos >> 8);
            buf[3] = (byte) (pos);
        }

        try
        {
            out.write(buf, 0, pos);
            out.flush();

            // Check for pending data
            if(session.checkPending &&
               session.socket.getInputStream().available() != 0)
                session.inputPending = true;
        }
        catch(InterruptedIOException iioe)
        {
            String msg = NetException.messageFor(1033, (String) null);
            throw new NetException(1018, msg);
        }
        catch(IOException ioe)
        {
            throw new NetException(1018, ioe.getMessage());
        }
        pos = 0;
    }

    // Send packet without MAC or encryption
    private final void sendPacket() throws NetException
    {
        // Same framing and error mapping as flushPacket, but with no attention handling, no MAC or
        // encryption and no pending-input check.
        if(session.twoByteLength)
        {
            buf[0] = (byte) (pos >> 8);
            buf[1] = (byte) (pos);
        }
        else
        {
            buf[0] = (byte) (pos >> 24);
            buf[1] = (byte) (pos >> 16);
            buf[2] = (byte) (pos >> 8);
            buf[3] = (byte) (pos);
        }

        try
        {
            out.write(buf, 0, pos);
            out.flush();
        }
        catch(InterruptedIOException iioe)
        {
            String msg = NetException.messageFor(1033, (String) null);
            throw new NetException(1018, msg);
        }
        catch(IOException ioe)
        {
            throw new NetException(1018, ioe.getMessage());
        }
        pos = 0;
    }

    /**
     * Sends the packet in progress and opens the next one with dataFlags true, so for type 6 its
     * body starts at byte 8.
     */
    public final void endPacket() throws NetException
    {
        setDataFlags(true);
        flushPacket();
        writeHeader(true);
    }

    /**
     * Like endPacket, but sends through sendPacket, so no MAC or encryption is applied.
     */
    public final void endPacketPlain() throws NetException
    {
        setDataFlags(true);
        sendPacket();
        writeHeader(true);
    }

    public CharConverter getCharConverter()
    {
        return session.charConverter;
    }
}
