package com.dalretec.db2util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The CCSID converters a connection takes from its registry: the EBCDIC code pages of the
 * protocol's own strings, and text that arrives from the data stream in pieces.
 */
public class ConverterTest
{
    /**
     * Takes ints so bytes above 0x7F can be written without casts.
     */
    static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void ebcdicRoundTrips() throws Exception
    {
        ConverterRegistry registry = new ConverterRegistry(10, null);
        CcsidConverter ebcdic = registry.getConverter("500");
        // encode must give exactly these bytes, and decode must give the string back.
        byte[] typdefnam = bytes(0xD8, 0xE3, 0xC4, 0xE2, 0xD8, 0xD3, 0xC1, 0xE2, 0xC3);
        assertArrayEquals(typdefnam, ebcdic.encode("QTDSQLASC"));
        assertEquals("QTDSQLASC", ebcdic.decode(typdefnam, 0, typdefnam.length));
        // Converters are cached by CCSID: a second lookup returns the same instance.
        assertSame(ebcdic, registry.getConverter("500"));
        assertTrue(ebcdic.isFixedWidth());

        // 500 and 037 differ in the brackets: '[' is 0x4A in 500, 0xBA in 037
        CcsidConverter us = registry.getConverter("037");
        assertArrayEquals(bytes(0x4A, 0xF1, 0x5A), ebcdic.encode("[1]"));
        assertArrayEquals(bytes(0xBA, 0xF1, 0xBB), us.encode("[1]"));

        // DBCS and mixed CCSIDs: 1200 two bytes a char, 1383 (EUC-CN) mixed
        assertEquals(2, registry.getConverter("1200").bytesPerChar());
        assertFalse(registry.getConverter("1383").isFixedWidth());
        // A CCSID the registry does not know raises error 1048.
        try {
            registry.getConverter("99999");
            fail();
        }
        catch (DRDAProtocolException e) {
            assertEquals(1048, e.getErrorCode());
        }
    }

    @Test
    public void textInPiecesKeepsCharsCutBetweenThem() throws Exception
    {
        // "é€" in UTF-8 is C3 A9 E2 82 AC; the pieces cut both chars
        byte[] utf8 = "x\u00e9\u20ac".getBytes(StandardCharsets.UTF_8);
        // Here 1208 decodes the UTF-8 bytes of the string above.
        CcsidConverter converter = new ConverterRegistry(10, null).getConverter("1208");
        // This converter keeps the bytes of a char cut at the end of one piece for the next piece.
        CharConverter pieces = converter.acquireCharConverter();
        DrdaClobHandle clob = new DrdaClobHandle(2);
        int[] taken = new int[1];
        long at = 0;
        // Each cut is {offset, length}. The pieces are x C3, A9 E2, 82 AC. Every piece must report
        // all its bytes taken, even the bytes of an unfinished char.
        for (int[] cut : new int[][] {{0, 2}, {2, 2}, {4, 2}}) {
            // writeBytes returns the chars it wrote, which advances the char position.
            at += clob.writeBytes(at, utf8, cut[0], cut[1], pieces, taken);
            assertEquals(cut[1], taken[0]);
        }
        char[] read = new char[3];
        // Six bytes make three chars.
        assertEquals(3, clob.length());
        assertEquals(3, clob.readAt(0, read, 0, 3));
        assertEquals("x\u00e9\u20ac", new String(read));
        // Reading at the end returns -1.
        assertEquals(-1, clob.readAt(3, read, 0, 1));

        // and back as UTF-16BE bytes, at most 4 bytes a call
        ByteConverter out = CcsidConverter.getInstance("UTF-16BE", 1200).getByteConverter();
        byte[] b = new byte[4];
        int[] chars = new int[1];
        // From char 1, the chars é and € become 4 UTF-16BE bytes, and chars[0] counts the 2 chars
        // read.
        assertEquals(4, clob.readBytes(1, b, 0, 4, out, chars));
        assertEquals(2, chars[0]);
        assertArrayEquals(bytes(0x00, 0xE9, 0x20, 0xAC), b);
    }

    @Test
    public void readerTextKeepsACharPairCutBetweenReads() throws Exception
    {
        // 4095 'a' and U+1F600: the 4096-char reads cut the pair after its high surrogate
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4095; i++)
            text.append('a');
        text.append("\uD83D\uDE00");
        CcsidConverter converter = new ConverterRegistry(10, null).getConverter("1208");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 4095 + 2 chars become 4095 + 4 = 4099 UTF-8 bytes. The output must equal encoding the
        // whole string at once, so the pair split across reads stays intact.
        assertEquals(4099, converter.convert(new StringReader(text.toString()), text.length(), out));
        assertArrayEquals(text.toString().getBytes(StandardCharsets.UTF_8), out.toByteArray());
    }
}
