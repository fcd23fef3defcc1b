package com.dalretec.db2util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Hands out the converter of a CCSID, made once per registry (one registry per connection).
 * A CCSID maps to the Java character set of the table below; the connection's converter options
 * (CCSID = Java character set name) add to it or change it. A CCSID that no character set of
 * this Java serves is error 1048.
 */
public class ConverterRegistry
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Shared by all registries and only written during static initialization.
     */
    private static final Map<Integer, String> javaNames = new HashMap<Integer, String>();

    static {
        // Several CCSIDs may share one name. For example, 1200, 13488 and 17584 all map to
        // UTF-16BE.
        String[] pairs = {
            // EBCDIC: 500 and 037 carry the protocol's own strings
            "500", "IBM500", "37", "IBM037", "273", "IBM273", "277", "IBM277", "278", "IBM278",
            "280", "IBM280", "284", "IBM284", "285", "IBM285", "297", "IBM297", "871", "IBM871",
            "1047", "IBM1047", "1140", "IBM01140", "1141", "IBM01141", "1142", "IBM01142",
            "1143", "IBM01143", "1144", "IBM01144", "1145", "IBM01145", "1146", "IBM01146",
            "1147", "IBM01147", "1148", "IBM01148", "1149", "IBM01149", "875", "x-IBM875",
            "870", "IBM870", "1025", "IBM1025", "1026", "IBM1026", "838", "IBM-Thai",
            "930", "x-IBM930", "939", "x-IBM939", "933", "x-IBM933", "935", "x-IBM935",
            "937", "x-IBM937", "1364", "x-IBM1364",
            // Unicode
            "1208", "UTF-8", "1200", "UTF-16BE", "13488", "UTF-16BE", "17584", "UTF-16BE",
            "1202", "UTF-16LE",
            // ASCII and ANSI single-byte
            "367", "US-ASCII", "819", "ISO-8859-1", "912", "ISO-8859-2", "915", "ISO-8859-5",
            "813", "ISO-8859-7", "916", "ISO-8859-8", "920", "ISO-8859-9", "923", "ISO-8859-15",
            "437", "IBM437", "850", "IBM850", "852", "IBM852", "855", "IBM855", "857", "IBM857",
            "862", "IBM862", "864", "IBM864", "866", "IBM866", "869", "IBM869", "874", "x-IBM874",
            "1250", "windows-1250", "1251", "windows-1251", "1252", "windows-1252",
            "1253", "windows-1253", "1254", "windows-1254", "1255", "windows-1255",
            "1256", "windows-1256", "1257", "windows-1257", "1258", "windows-1258",
            "5348", "windows-1252", "878", "KOI8-R",
            // double-byte and mixed
            "1383", "x-IBM1383", "1381", "x-IBM1381", "1386", "GBK", "1392", "GB18030",
            "5488", "GB18030", "943", "x-IBM943", "942", "x-IBM942", "932", "x-IBM942",
            "954", "EUC-JP", "5050", "EUC-JP", "970", "x-IBM970", "949", "x-IBM949",
            "1363", "x-IBM1363", "950", "x-IBM950", "1370", "x-IBM1370", "964", "x-IBM964",
            "300", "x-IBM300", "834", "x-IBM834", "837", "x-IBM837"
        };
        // Entries come in pairs: the CCSID number, then the Java name.
        for (int i = 0; i < pairs.length; i += 2)
            javaNames.put(Integer.valueOf(pairs[i]), pairs[i + 1]);
    }

    private final Map<String, CcsidConverter> converters;
    private final Properties options;

    /**
     * size: how many converters are expected; options: CCSIDs mapped to Java character set
     * names (may be null).
     */
    public ConverterRegistry(int size, Properties options)
    {
        // A size of 0 or less falls back to 10.
        converters = new LinkedHashMap<String, CcsidConverter>(size > 0 ? size : 10);
        this.options = options;
    }

    /**
     * The converter for a CCSID given as a number ("500", "037", "1208") or, where options or
     * the table name none, as a Java character set name.
     */
    public synchronized CcsidConverter getConverter(String name) throws DRDAProtocolException
    {
        // Converters are cached by the trimmed text, not the number, so "037" and "37" get
        // separate converters for the same CCSID.
        String key = name.trim();
        CcsidConverter converter = converters.get(key);
        if (converter != null)
            return converter;
        int ccsid = -1;
        try {
            // Text that is not a number leaves ccsid at -1 and is treated as a character set name.
            ccsid = Integer.parseInt(key);
        }
        catch (NumberFormatException e) {
            // a character set name
        }
        // An option overrides the table. Numeric keys are looked up in canonical form, so "037"
        // finds the option "37".
        String javaName = options != null ? options.getProperty(ccsid >= 0 ? Integer.toString(ccsid) : key) : null;
        if (javaName == null)
            javaName = ccsid >= 0 ? javaNames.get(Integer.valueOf(ccsid)) : key;
        try {
            // A CCSID found in neither place joins unknown names on the error 1048 path.
            if (javaName == null)
                throw new IllegalArgumentException(key);
            converter = new CcsidConverter(ccsid, Charset.forName(javaName));
        }
        catch (IllegalArgumentException e) {
            throw new DRDAProtocolException(1048, key);
        }
        // Failures are not cached, so a later call looks the name up again.
        converters.put(key, converter);
        return converter;
    }

}
