package com.dalretec.mysqlutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.junit.Test;

public class ConversionTest {

    private static byte[] drain(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; )
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void bytesConvertToLatin1UnicodeAndHexAndBack() {
        byte[] bytes = {0x41, (byte) 0xE9, (byte) 0xA7, 0x00};
        assertEquals("A\u00e9\u00a7\u0000", ByteConverter.toLatin1String(bytes, 4));
        assertEquals("41E9A7", ByteConverter.toHexString(bytes, 3));
        assertEquals("A\u00e9", new String(ByteConverter.toCharArray(bytes, 0, 2)));

        byte[] unicode = ByteConverter.toByteArray("A\u1234".toCharArray(), 0, 2);
        assertArrayEquals(new byte[] {0x00, 0x41, 0x12, 0x34}, unicode);
        assertEquals("A\u1234", ByteConverter.toUnicodeString(unicode, 4));
        char[] chars = new char[2];
        ByteConverter.copyBytesToChars(unicode, 0, chars, 0, 4);
        assertEquals("A\u1234", new String(chars));
    }

    @Test
    public void hexStreamGivesTwoDigitsPerByte() throws IOException {
        InputStream hex = new HexEncodingInputStream(new ByteArrayInputStream(new byte[] {(byte) 0xA7, 0x05}));
        assertEquals("A705", new String(drain(hex), "US-ASCII"));
    }

    @Test
    public void readerStreamsGiveLowBytesOrBothBytes() throws IOException {
        assertArrayEquals(new byte[] {0x41, 0x34}, drain(new ReaderInputStream(new StringReader("A\u1234"))));
        assertArrayEquals(new byte[] {0x00, 0x41, 0x12, 0x34}, drain(new TwoByteReaderInputStream(new StringReader("A\u1234"))));
    }

    @Test
    public void twoByteStreamResetsToAMarkBetweenTheBytesOfAChar() throws IOException {
        InputStream in = new TwoByteReaderInputStream(new StringReader("\u1234\u5678"));
        assertEquals(0x12, in.read());
        in.mark(3);
        assertEquals(0x34, in.read());
        assertEquals(0x56, in.read());
        in.reset();
        assertEquals(0x34, in.read());
        assertEquals(0x56, in.read());
        assertEquals(0x78, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    public void resizeTruncatesOrPadsWithZeros() {
        assertArrayEquals(new byte[] {1, 2}, ByteArrayUtils.resize(new byte[] {1, 2, 3}, 2));
        assertArrayEquals(new byte[] {1, 0, 0}, ByteArrayUtils.resize(new byte[] {1}, 3));
    }
}
