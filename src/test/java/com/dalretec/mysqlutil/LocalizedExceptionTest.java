package com.dalretec.mysqlutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ResourceBundle;

import org.junit.Test;

public class LocalizedExceptionTest {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.dalretec.mysqlutil.UtilLocal");

    @Test
    public void carriesItsBundleText() throws LocalizedException {
        LocalizedException e = new LocalizedException(1048, "klingon");
        assertEquals("Unsupported character set: klingon.", e.getMessage());
        assertEquals(1048, e.getErrorCode());
        assertEquals("broken pipe", LocalizedException.fromMessage("broken pipe").getMessage());
        assertEquals(BUNDLE.getString("1046"), new LocalizedException(1009, true).toIOException().getMessage());
        assertTrue(LocalizedException.formatMessage(9999, (String[]) null).endsWith("key: 9999"));
    }

    @Test
    public void unknownCharsetAndOutOfRangeBufferFail() throws LocalizedException {
        assertEquals(2, CharsetInfo.forName("utf8mb4").encode("\u00e9").length);
        assertEquals(1, CharsetInfo.forName("latin1").encode("\u00e9").length);
        try {
            CharsetInfo.forName("klingon");
            fail("no exception");
        } catch (LocalizedException e) {
            assertEquals(1048, e.getErrorCode());
        }
        GrowableBuffer buffer = new GrowableBuffer(4);
        buffer.writeBytes(0, new byte[] {1, 2, 3, 4, 5, 6}, 0, 6);
        assertEquals(6, buffer.getByte(5));
        try {
            buffer.truncate(7);
            fail("no exception");
        } catch (LocalizedException e) {
            assertEquals("Position 7 is out of range: the data holds 6 bytes.", e.getMessage());
        }
    }
}
