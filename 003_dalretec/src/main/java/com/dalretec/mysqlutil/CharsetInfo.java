/*
 * Maps server character set names to Java charsets. A static table, filled from name pairs when
 * the class loads, lets forName look up the lowercased name. Any name not in the table is tried as
 * a Java name. The Charset it resolves goes to the converter, which does all encoding and
 * decoding. Instances come only from forName, because the constructor is private.
 */
package com.dalretec.mysqlutil;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A server character set by its server name, converting through the matching Java character set.
 */
public class CharsetInfo extends CharsetConverter
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    private static final Map<String, String> javaNames = new HashMap<String, String>();

    static {
        // Read two at a time: each even index holds a server name and the next holds its Java
        // name. Several server names share one Java name, for example utf8 and utf8mb4.
        String[] pairs = {"latin1", "windows-1252", "utf8", "UTF-8", "utf8mb3", "UTF-8",
            "utf8mb4", "UTF-8", "binary", "ISO-8859-1", "ascii", "US-ASCII", "ucs2", "UTF-16BE",
            "utf16", "UTF-16BE", "utf16le", "UTF-16LE", "utf32", "UTF-32BE", "latin2", "ISO-8859-2",
            "latin5", "ISO-8859-9", "latin7", "ISO-8859-13", "greek", "ISO-8859-7", "hebrew",
            "ISO-8859-8", "cp1250", "windows-1250", "cp1251", "windows-1251", "cp1256",
            "windows-1256", "cp1257", "windows-1257", "cp850", "IBM850", "cp852", "IBM852",
            "cp866", "IBM866", "koi8r", "KOI8-R", "koi8u", "KOI8-U", "sjis", "Shift_JIS", "cp932",
            "windows-31j", "ujis", "EUC-JP", "eucjpms", "EUC-JP", "euckr", "EUC-KR", "gb2312",
            "GB2312", "gbk", "GBK", "gb18030", "GB18030", "big5", "Big5", "tis620", "TIS-620"};
        for (int i = 0; i < pairs.length; i += 2)
            javaNames.put(pairs[i], pairs[i + 1]);
    }


    private CharsetInfo(Charset charset)
    {
        super(charset);
    }


    /**
     * Takes a server name (latin1, utf8mb4, ...) or a Java one; fails with 1048 for any other.
     */
    public static CharsetInfo forName(String name) throws LocalizedException
    {
        String javaName = javaNames.get(name.toLowerCase());
        try
        {
            return new CharsetInfo(Charset.forName(javaName != null ? javaName : name));
        }
        catch (IllegalArgumentException e)
        {
            // Charset.forName signals both an unknown name and a malformed one with an
            // IllegalArgumentException, so either becomes error 1048 carrying the name as given.
            throw new LocalizedException(1048, name);
        }
    }
}
