/*
 * Checks that LocalizedException takes its message text from the UtilLocal bundle by error code
 * and fills in arguments. It also checks wrapping of plain text, conversion to IOException, and
 * the fallback text for a code with no bundle entry.
 */
package com.dalretec.mysqlutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.Test;

public class LocalizedExceptionTest {

    /**
     * Loaded directly, so an expected message can be compared with the bundle's own text.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.dalretec.mysqlutil.UtilLocal");

    @Test
    public void carriesItsBundleText() throws LocalizedException {
        // The argument is placed into the bundle text for code 1048.
        LocalizedException e = new LocalizedException(1048, "klingon");
        assertEquals("Unsupported character set: klingon.", e.getMessage());
        assertEquals(1048, e.getErrorCode());
        // fromMessage keeps the given text as the message.
        assertEquals("broken pipe", LocalizedException.fromMessage("broken pipe").getMessage());
        assertEquals(BUNDLE.getString("1046"), new LocalizedException(1009, true).toIOException().getMessage());
        // A code with no bundle entry gives a message ending in "key: 9999".
        assertTrue(LocalizedException.formatMessage(9999, (String[]) null).endsWith("key: 9999"));
    }
}
