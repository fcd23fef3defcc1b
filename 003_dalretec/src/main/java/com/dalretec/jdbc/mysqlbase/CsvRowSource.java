/*
 * Parses CSV text one record at a time for BulkLoader and serves the current record's fields by
 * 0-based column index. next and getColumnCount share one read-ahead slot (nextFields, nextError,
 * readAhead), so asking for the column count before the first next peeks at the first record
 * without losing it. The typed getters trim the field text and parse it: the numeric and boolean
 * ones throw 22002 on NULL, while getTimestamp and getBytes return null; text that does not parse
 * throws 22018.
 */
package com.dalretec.jdbc.mysqlbase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

/**
 * The rows of a CSV text for a bulk load: fields separated by commas, a record per line, a quoted
 * field ("...", "" for one quote) may hold commas and line breaks. An empty field is NULL, a quoted
 * empty field ("") the empty string. Lines starting with // outside a record are comments, such as
 * the header that BulkLoader writes to its bad rows file, which so reads back as a source. Records
 * end where BulkLoader's isRecordEnd ends them, so row numbers match the records it copies.
 * Columns missing at the end of a record are NULL. Dates read as yyyy-mm-dd, times as hh:mm:ss,
 * timestamps as yyyy-mm-dd hh:mm:ss[.fffffffff], binary values (BIT columns too) as hex digits,
 * 0x before them optional, an odd count padded with a 0 in front ("1" is the byte 1).
 */
public class CsvRowSource implements RowSource
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     * Buffered so that readRecord can read line by line.
     */
    private BufferedReader reader;
    /**
     * The current record; null before the first next, after the last record and after a record
     * that failed to parse.
     */
    private String[] fields;
    /** The record read ahead by getColumnCount, or the error reading it gave. */
    private String[] nextFields;
    /**
     * Held, not thrown, so getColumnCount can peek at a bad record; next throws it at the row it
     * belongs to.
     */
    private SQLException nextError;
    /**
     * True while nextFields (or nextError) holds a record that next has not yet taken.
     */
    private boolean readAhead;
    /**
     * -1 until first asked for, then kept for the life of the source.
     */
    private int columnCount = -1;

    public CsvRowSource(Reader in)
    {
        reader = new BufferedReader(in);
    }

    public boolean next() throws SQLException
    {
        // When getColumnCount has already read ahead, that record is used here, so the first
        // record is not skipped.
        if (!readAhead)
            readAhead();
        readAhead = false;
        fields = nextFields;
        // The error is cleared once thrown, so the next call goes on with the lines after the bad
        // record; fields is already null, so the failed row has no current values.
        if (nextError != null)
        {
            SQLException error = nextError;
            nextError = null;
            throw error;
        }
        return fields != null;
    }

    /** The number of fields of the first record. */
    public int getColumnCount() throws SQLException
    {
        if (columnCount < 0)
        {
            // Before the first next this peeks at the first record; after it, the current record
            // is used.
            if (fields == null && !readAhead)
                readAhead();
            String[] first = fields != null ? fields : nextFields;
            // A text with no records, or whose first record fails to parse, gives 0 columns.
            columnCount = first == null ? 0 : first.length;
        }
        return columnCount;
    }

    private void readAhead() throws SQLException
    {
        // Set before reading, so a failed read still counts as read ahead and next reports its
        // error.
        readAhead = true;
        nextFields = null;
        try
        {
            nextFields = readRecord();
        }
        catch (SQLException e)
        {
            nextError = e;
        }
    }

    /** Reads the lines of one record and splits it into fields; null at the end of the text. */
    private String[] readRecord() throws SQLException
    {
        StringBuilder record = new StringBuilder();
        boolean inQuotes = false;
        boolean started = false;
        String line;
        try
        {
            // Joins lines until every quote opened in the record is closed.
            while ((line = reader.readLine()) != null)
            {
                // Only lines before a record starts are skipped as comments; a // line inside a
                // quoted field is data.
                if (!started && line.startsWith("//"))
                    continue;
                // readLine drops the line break, so it is put back between lines of one record.
                if (started)
                    record.append('\n');
                started = true;
                record.append(line);
                for (int j = 0; j < line.length(); j++)
                    if (line.charAt(j) == '"')
                    {
                        // Inside quotes a doubled quote is skipped as one escaped quote; for the
                        // line "a""b",c the quote at 0 opens, 2 and 3 are a pair, and 5 closes, so
                        // the record ends there.
                        if (inQuotes && j < line.length() - 1 && line.charAt(j + 1) == '"')
                            j++;
                        else
                            inQuotes = !inQuotes;
                    }
                if (!inQuotes)
                    return split(record.toString());
            }
        }
        catch (IOException e)
        {
            // Read failures of the text come out with the state ParserError, as bad CSV does.
            throw new SQLException(e.getMessage(), "ParserError", e);
        }
        // The text ended inside an open quote, with a record already begun.
        if (started)
            throw new SQLException("The last record has a quoted field that is not closed.", "ParserError");
        return null;
    }

    /**
     * Reads one field per pass and then steps over its comma, stopping when a field ends at the
     * end of the record: "a,,b" gives a, null, b, and "a," gives a, null.
     */
    private static String[] split(String record) throws SQLException
    {
        ArrayList<String> list = new ArrayList<String>();
        int i = 0, n = record.length();
        while (true)
        {
            // A field is quoted only when its first char is a quote; a space before the quote
            // makes it an unquoted field holding a quote, which is rejected below.
            if (i < n && record.charAt(i) == '"')
            {
                StringBuilder value = new StringBuilder();
                i++;
                while (true)
                {
                    if (i >= n)
                        throw new SQLException("A quoted field is not closed.", "ParserError");
                    char c = record.charAt(i++);
                    if (c == '"')
                    {
                        // A doubled quote puts one quote into the value; a single quote ends the
                        // field.
                        if (i < n && record.charAt(i) == '"')
                            i++;
                        else
                            break;
                    }
                    value.append(c);
                }
                // A quoted field is kept even when empty, so "" gives the empty string, not NULL.
                list.add(value.toString());
                // After the closing quote only a comma or the end of the record may follow.
                if (i < n && record.charAt(i) != ',')
                    throw new SQLException("A quoted field is followed by \"" + record.charAt(i) + "\" instead of a comma.", "ParserError");
            }
            else
            {
                int end = record.indexOf(',', i);
                if (end < 0)
                    end = n;
                String value = record.substring(i, end);
                if (value.indexOf('"') >= 0)
                    throw new SQLException("A field that is not quoted holds a quote: " + value, "ParserError");
                // An empty unquoted field, such as the middle of a,,b, is NULL.
                list.add(value.length() == 0 ? null : value);
                i = end;
            }
            if (i >= n)
                break;
            // Steps over the comma that ended the field.
            i++;
        }
        return list.toArray(new String[list.size()]);
    }

    public void close()
    {
        try
        {
            reader.close();
        }
        catch (IOException e) { }
    }

    public int getColumnType(int column)
    {
        // Every column is text; the typed getters below parse it on demand.
        return Types.VARCHAR;
    }

    public boolean isNull(int column) throws SQLException
    {
        return getString(column) == null;
    }

    public String getString(int column) throws SQLException
    {
        if (fields == null)
            throw new SQLException("There is no current row.", "24000");
        // A column past the end of a short record reads as NULL.
        return column < fields.length ? fields[column] : null;
    }

    private String text(int column) throws SQLException
    {
        String s = getString(column);
        if (s == null)
            throw new SQLException("Column " + (column + 1) + " is NULL.", "22002");
        // NULL is an error for the typed getters that use this; the message gives the 1-based
        // column number.
        return s.trim();
    }

    private static SQLException badValue(String s, String type)
    {
        return new SQLException("The value \"" + s + "\" cannot be read as " + type + ".", "22018");
    }

    public boolean getBoolean(int column) throws SQLException
    {
        String s = text(column).toLowerCase();
        // Compared after lower-casing, so TRUE, Yes and Y are all true.
        if (s.equals("1") || s.equals("true") || s.equals("t") || s.equals("yes") || s.equals("y"))
            return true;
        if (s.equals("0") || s.equals("false") || s.equals("f") || s.equals("no") || s.equals("n"))
            return false;
        throw badValue(s, "a boolean");
    }

    public byte getByte(int column) throws SQLException
    {
        // The narrow getters parse as a long and then check the range: 300 read as a byte throws
        // 22018.
        long v = getLong(column);
        if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE)
            throw badValue(Long.toString(v), "a byte");
        return (byte) v;
    }

    public short getShort(int column) throws SQLException
    {
        long v = getLong(column);
        if (v < Short.MIN_VALUE || v > Short.MAX_VALUE)
            throw badValue(Long.toString(v), "a short");
        return (short) v;
    }

    public int getInt(int column) throws SQLException
    {
        long v = getLong(column);
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE)
            throw badValue(Long.toString(v), "an int");
        return (int) v;
    }

    public long getLong(int column) throws SQLException
    {
        String s = text(column);
        try
        {
            // Only whole numbers parse here; "1.5" throws 22018.
            return Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            throw badValue(s, "an integer");
        }
    }

    public float getFloat(int column) throws SQLException
    {
        // Narrowed from the double parse.
        return (float) getDouble(column);
    }

    public double getDouble(int column) throws SQLException
    {
        String s = text(column);
        try
        {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException e)
        {
            throw badValue(s, "a number");
        }
    }

    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        String s = text(column);
        try
        {
            return new BigDecimal(s);
        }
        catch (NumberFormatException e)
        {
            throw badValue(s, "a decimal");
        }
    }

    public DriverTimestamp getTimestamp(int column) throws SQLException
    {
        String s = getString(column);
        if (s == null)
            return null;
        s = s.trim();
        // A T between date and time is read like a space.
        String full = s.replace('T', ' ');
        // A time alone gets the date 1970-01-01, and a date alone gets midnight: "12:30:00"
        // becomes "1970-01-01 12:30:00".
        if (full.indexOf(' ') < 0)
            full = full.indexOf(':') >= 0 ? "1970-01-01 " + full : full + " 00:00:00";
        try
        {
            Timestamp t = Timestamp.valueOf(full);
            // Timestamp.valueOf reads the text in the default time zone; its nanos are passed on
            // apart from the millis.
            return new DriverTimestamp(t.getTime(), t.getNanos());
        }
        catch (IllegalArgumentException e)
        {
            // The message shows the trimmed text as given, not the filled-in form.
            throw badValue(s, "a date or time");
        }
    }

    public byte[] getBytes(int column) throws SQLException
    {
        String s = getString(column);
        if (s == null)
            return null;
        s = s.trim();
        if (s.startsWith("0x") || s.startsWith("0X"))
            s = s.substring(2);
        // An odd count is padded in front: "abc" becomes "0abc", the bytes 0x0a and 0xbc.
        if (s.length() % 2 != 0)
            s = "0" + s;
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Character.digit with radix 16 takes both cases of a to f and gives -1 for any other
            // char.
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw badValue(s, "hex digits");
            bytes[i] = (byte) (hi << 4 | lo);
        }
        return bytes;
    }
}
