/*
 * Reads the rows of one MySQL result from the statement's packet reader, one column at a time, and
 * hands each decoded value to a shared RowWriter. initialize must run first to bind the statement,
 * its columns, the cursor and streaming modes and the writer. After that, nextRow opens each row,
 * and seekRow skips forward to a 1-based column and decodes it. Text rows go through readColumn,
 * which parses length-prefixed strings, while cursor rows go through readBinaryColumn, which tests
 * a null bitmap, reads fixed binary encodings and falls back to readColumn for length-prefixed
 * types. Any failure sets errored, after which nextRow refuses to continue and close skips reading
 * the remaining rows.
 */
package com.dalretec.jdbc.mysql;

import com.dalretec.jdbc.mysqlbase.AbstractResultSet;
import com.dalretec.jdbc.mysqlbase.BaseColumn;
import com.dalretec.jdbc.mysqlbase.MySQLConnectionBase;
import com.dalretec.jdbc.mysqlbase.RowWriter;
import com.dalretec.jdbc.mysqlbase.StatementBase;
import com.dalretec.mysqlutil.CharsetConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A standard MySQL Result set implementation
 * Handles normal and streaming result sets
 */
public class MySQLResultSet extends AbstractResultSet {
    private static String footprint =
    "$Revision: #13 $";
    /**
     * The statement that owns the reader, columns and metadata; set by initialize and cleared by
     * close, where null doubles as the closed marker.
     */
    protected MySQLStatement resultSet;
    private MySQLColumn[] columns;
    /**
     * True when the statement has a cursor id, which routes every column read through
     * readBinaryColumn and makes each row start with a header byte and a null bitmap.
     */
    private boolean useCursor;
    /**
     * Set by any exception in nextRow or seekRow; it blocks further nextRow calls and stops close
     * from reading the rest of the rows.
     */
    private boolean errored;
    /**
     * Null bitmap of the current cursor row, reused across rows as long as the column count gives
     * the same byte length.
     */
    private byte[] nullMap;
    /**
     * rowIndex is -1 before the first row and 0 right after a row starts. Afterwards it holds the
     * count of columns already consumed, which equals the 1-based number of the last column
     * sought.
     */
    private int nullMapLength,rowIndex=-1;
    /**
     * Stays true while rows are being read and turns false once the end-of-rows marker is seen;
     * nextRow returns it and close uses it to tell whether rows remain unread.
     */
    boolean firstRow = true;

    //Is this a streaming RS
    protected boolean streamResults;

    //Cached row writer
    protected RowWriter rowWriter=null;

    //Cached streams
    Reader characterStream;
    /**
     * The last character or binary stream handed out for a BLOB or TEXT column, kept so the rest
     * of its data can be drained before the reader moves on.
     */
    InputStream binaryStream;

    /**
     * Entry i is the largest number with i+1 digits, so countDigits finds a digit count by
     * scanning for the first entry not smaller than the value; the last entry caps the range at
     * Integer.MAX_VALUE.
     */
    static int [] digitLimits={9,99,999,9999,99999,999999,9999999,99999999,999999999,Integer.MAX_VALUE};


    //Internal RS interface
    void initialize(MySQLStatement statement) throws Exception {
    // Resetting the position lets a reused instance start before the first row again.
    rowIndex=-1;
    this.resultSet=statement;
    columns=statement.columns;
    firstRow=true;
    // A cursor id of -1 means no server-side cursor, so columns are read by readColumn.
    useCursor = (statement.cursorId!=-1);
    errored=false;
    // Streaming is read from the connection at bind time and decides whether seekRow drains
    // streams per column or rewinds the row to go back.
    streamResults = ((MySQLImplConnection)((StatementBase)resultSet).connection).streaming;
    // A writer kept from an earlier use is reconfigured and cleared instead of replaced, so its
    // settings follow the current connection.
    if (rowWriter!=null) {
        rowWriter.configure(((MySQLConnectionBase) resultSet.connection).settings);
        rowWriter.clear();
    } else {
        rowWriter=RowWriter.create(((MySQLConnectionBase) resultSet.connection).settings);
    }

    // Fractional seconds are available from server version 5.6.4 on
    if (resultSet.connection.serverVersion >= 50604 && !(resultSet.connection.ignoreFractionalSeconds) ) {
        rowWriter.setFractionalSeconds(true);
    }
    }

    @Override
    public void close() throws SQLException {
    // A null statement means close already ran, so repeated calls return at once.
    if (resultSet == null) {
        return;
    }

    try {

        // If the end-of-rows marker was never reached, the remaining rows are skipped unless an
        // earlier error left the reader position unknown, and whether more results follow is then
        // recorded on the statement.
        if (firstRow) {
        if (!errored) {
            resultSet.reader.skipRows(false);
        }
        if (resultSet.connection.ignoresMoreResults()) {
            resultSet.hasMoreResults = false;
        }
        else if (!errored) {
            resultSet.hasMoreResults = resultSet.reader.hasMoreResults();
        }
        else {
            resultSet.hasMoreResults = false;
        }
        }
        resultSet.closeResults();
    }
    catch (Exception E) {
        throw resultSet.connection.toSQLException(E);
    }
    finally {
        //Clean up streams
        if (characterStream!=null) {
        characterStream=null;
        }
        if (binaryStream!=null) {
        binaryStream=null;
        }

        // Clearing the statement is what makes the early return above fire on a second close.
        resultSet=null;

        // The superclass close runs only when a row cache exists.
        if (super.rowCache!=null) {
        //Release all resources for GC
        super.close();
        }
    }
    }

    @Override
    public int getResultType ()  {
    // Streaming results report type code 2 and cached results report 1.
    if (streamResults) {
        return 2;
    } else {
        return 1;
    }
    }

    @Override
    public boolean nextRow(int fieldCount) throws SQLException {

    // Without a reader there is nothing to read, reported as error 7003 with a resultProcessing
    // argument and SQL state HY000.
    if (resultSet.reader == null) {
        String []t={"resultProcessing"};
        throw super.errors.newException(7003,t,"HY000");
    }
    // After a failure the reader position is unknown, so further rows are refused with error 7008.
    if (errored) {
        throw super.errors.newException(7008);
    }

    try {
        // If the previous row was started but not every column was consumed, finishRow moves past
        // the rest of it; -1 means no row yet, and columns.length means every column was already
        // read.
        if ((rowIndex!=-1) && (rowIndex!=columns.length)) {
        //Ending previous row
        resultSet.reader.finishRow();
        }

        //Clean up streams,(streaming RS uses them until they hit the next row.)
        //For cached RS we need to nuke them
        if (!streamResults) {
        // At most one stream is drained per call, the character stream taking precedence, and an
        // IOException while draining is ignored.
        if (characterStream!=null) {
            try {while (characterStream.read() != -1) {}} catch (IOException E) {}
            characterStream=null;
        } else if (binaryStream!=null) {
            try {while (binaryStream.read() != -1) {}} catch (IOException E) {}
            binaryStream=null;
        }
        }

        // The end marker is checked only while firstRow is true; reading it makes the method
        // return false, while a started row returns true.
        if (firstRow && resultSet.reader.readEndOfRows(false)) {
        firstRow = false;
        // When the connection ignores further results, hasMoreResults is left as it was.
        if (!resultSet.connection.ignoresMoreResults()) {
            resultSet.hasMoreResults = resultSet.reader.hasMoreResults();
        }
        }
        else {
        //Drain last row from previous iteration
        if (streamResults) {
            resultSet.reader.startRow();
        }
        resultSet.reader.inRow = true;
        // Column reads start at index 0 of the new row.
        rowIndex=0;
        if (useCursor) {
            //Row header byte, then the null bitmap
            resultSet.reader.readByte();
            // The bitmap holds columns.length plus 2 reserved bits, rounded up to whole bytes: 10
            // columns need (10+9)/8 = 2 bytes for bits 0 to 11. The buffer is reallocated only
            // when that size changes.
            if (nullMap==null || nullMapLength!=(columns.length+9)/8) {
            nullMapLength=(columns.length+9)/8;
            nullMap = new byte[nullMapLength];
            }
            // The bitmap is read right after the header byte and before any column, so later
            // column reads can test their NULL bits.
            resultSet.reader.readFully(nullMap, 0, nullMapLength);
        }
        }
        return firstRow;
    }
    catch (Exception E) {
        // Any failure marks the result set errored before it is converted to an SQLException.
        errored = true;
        throw resultSet.connection.toSQLException(E);
    }
    }

    /**
     * Positions the reader at the given column of the current row and returns the row writer holding its value
     */
    @Override
    public RowWriter seekRow(int row,int conversion) throws SQLException {
    if (resultSet.reader == null) {
        String []t={"resultProcessing"};
        throw super.errors.newException(7003,t,"HY000");
    }
    try {
        if (streamResults) {
        // In streaming mode, a column at or before the last one read is reached by rewinding to
        // the row start. For cursor rows the header byte and null bitmap are skipped as well, so
        // the reader sits at the first column again.
        if (row<=rowIndex) {
            //Going back: rewind to the start of the row
            rowIndex=0;
            resultSet.reader.rewindRow();
            if (useCursor) {
            //Skip the row header byte and the null bitmap
            resultSet.reader.skip(1);
            if (nullMapLength>0) {
                resultSet.reader.skip(nullMapLength);
            }
            }
        }
        } else {
        //Clean up streams
        if (characterStream!=null) {
            // A stream left by the previous column is read to its end so the reader sits after its
            // data; an IOException here is ignored.
            try {while (characterStream.read() != -1) {}} catch (IOException E) {}
            characterStream=null;
        } else if (binaryStream!=null) {
            try {while (binaryStream.read() != -1) {}} catch (IOException E) {}
            binaryStream=null;
        }
        }

        //Skip the columns before the wanted one
        int rows=row-(rowIndex+1);
        if (useCursor) {
        // Each skipped column is still parsed with wanted false so the reader advances by its
        // exact encoded size.
        while(rows-->0) {
            readBinaryColumn(false,conversion);
            rowIndex++;
        }
        //Read the wanted column into the row writer
        readBinaryColumn(true,conversion);
        } else {
        while(rows-->0) {
            readColumn(false,conversion);
            rowIndex++;
        }
        //Read the wanted column into the row writer
        readColumn(true,conversion);
        }
        // rowIndex now equals the consumed-column count, which nextRow compares with
        // columns.length.
        rowIndex=row;

        // The returned writer is the cached instance shared by every call.
        return rowWriter;
    }
    catch (Exception E) {
        errored = true;
        throw resultSet.connection.toSQLException(E);
    }
    }

    /**
     * Normalises a text TIMESTAMP/DATETIME value to YYYY-MM-DD HH:MM:SS and writes it;
     * values of 19 to 26 characters are passed through unchanged
     */
    private final void parseTimestamp(String x,RowWriter rowWriter)
    throws SQLException
    {
    // Fields missing from the shorter forms keep these defaults, so the YYMM value "2403" yields
    // 2024-03-01 00:00:00.
    int year = 1;
    int month = 1;
    int day = 1;
    int hour = 0;
    int minute = 0;
    int second = 0;
    int mpos = 0;
    
    // length is taken before the trailing '.' is removed, so a 20-character value ending in '.'
    // falls into the pass-through cases and is written as its 19 leading characters.
    int length = x.length();

    // Strip trailing '.'
    if (x.endsWith(".")) {
        x = x.substring(0, length - 1);
    }

    // Compact forms are chosen purely by character count. Any count not listed, such as 15, raises
    // error 7011 carrying the value, and non-digit content makes parseInt throw
    // NumberFormatException.
    switch (length) {
    case 19: // YYYY-MM-DD HH:MM:SS
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
        // Type code 206 is the one this class uses for every TIMESTAMP and DATETIME value and
        // NULL.
        rowWriter.write(x, 206);
        return;

    case 14: // format is YYYYMMDDhhmmss
        year = Integer.parseInt(x.substring(0, 4));
        month = Integer.parseInt(x.substring(4, 6));
        day = Integer.parseInt(x.substring(6, 8));
        hour = Integer.parseInt(x.substring(8, 10));
        minute = Integer.parseInt(x.substring(10, 12));
        second = Integer.parseInt(x.substring(12, 14));
        break;
    case 12: // format is YYMMDDhhmmss
        year = Integer.parseInt(x.substring(0, 2));

        // Two-digit years 00 to 69 map to 2000-2069 and 70 to 99 map to 1970-1999, so "991231"
        // becomes 1999-12-31 00:00:00.
        if (year <= 69) {
        year = (year + 2000);
        } else {
        year = (year + 1900);
        }

        month = Integer.parseInt(x.substring(2, 4));
        day = Integer.parseInt(x.substring(4, 6));
        hour = Integer.parseInt(x.substring(6, 8));
        minute = Integer.parseInt(x.substring(8, 10));
        second = Integer.parseInt(x.substring(10, 12));
        break;
    case 10: // format is YYMMDDhhmm
        year = Integer.parseInt(x.substring(0, 2));

        if (year <= 69) {
        year = (year + 2000);
        } else {
        year = (year + 1900);
        }

        month = Integer.parseInt(x.substring(2, 4));
        day = Integer.parseInt(x.substring(4, 6));
        hour = Integer.parseInt(x.substring(6, 8));
        minute = Integer.parseInt(x.substring(8, 10));
        break;
    case 8: // YYMMDDhh
        year = Integer.parseInt(x.substring(0, 2));

        if (year <= 69) {
        year = (year + 2000);
        } else {
        year = (year + 1900);
        }

        month = Integer.parseInt(x.substring(2, 4));
        day = Integer.parseInt(x.substring(4, 6));
        hour = Integer.parseInt(x.substring(6, 8));
        break;
    case 6: // Format is YYMMDD
        year = Integer.parseInt(x.substring(0, 2));

        if (year <= 69) {
        year = (year + 2000);
        } else {
        year = (year + 1900);
        }
        month = Integer.parseInt(x.substring(2, 4));
        day = Integer.parseInt(x.substring(4, 6));
        break;
    case 4: // Format is YYMM
        year = Integer.parseInt(x.substring(0, 2));

        if (year <= 69) {
        year = (year + 2000);
        } else {
        year = (year + 1900);
        }

        month = Integer.parseInt(x.substring(2, 4));
        break;
    case 2: // Format is YY
        year = Integer.parseInt(x.substring(0, 2));

        if (year <= 69) {
        year = (year + 2000);
        } else {
        year = (year + 1900);
        }
        break;
    default:
        String[] t={x};
        throw super.errors.newException(7011,t);
    }

    String yearString;
    String monthString;
    String dayString;
    String hourString;
    String minuteString;
    String secondString;

    String zeros = "0000";

    // Only the 14-digit form can give a year below 1000; it is left-padded to four digits, so 5
    // becomes "0005".
    if (year < 1000) {
        String yr = String.valueOf(year);
        yearString = zeros.substring(0, (4 - yr.length())) + yr;
    } else {
        yearString = String.valueOf(year);
    }

    // Each remaining field is zero-padded to two digits.
    if (month < 10) {
        monthString = "0" + month;
    } else {
        monthString = String.valueOf(month);
    }

    if (day < 10) {
        dayString = "0" + day;
    } else {
        dayString = String.valueOf(day);
    }

    if (hour < 10) {
        hourString = "0" + hour;
    } else {
        hourString = String.valueOf(hour);
    }

    if (minute < 10) {
        minuteString = "0" + minute;
    } else {
        minuteString = String.valueOf(minute);
    }

    if (second < 10) {
        secondString = "0" + second;
    } else {
        secondString = String.valueOf(second);
    }

    // Every field comes from at most two digits (four for the year), so the result is always the
    // 19-character YYYY-MM-DD HH:MM:SS shape.
    StringBuilder timestampBuf = new StringBuilder();
    timestampBuf.append(yearString);
    timestampBuf.append("-");
    timestampBuf.append(monthString);
    timestampBuf.append("-");
    timestampBuf.append(dayString);
    timestampBuf.append(" ");
    timestampBuf.append(hourString);
    timestampBuf.append(":");
    timestampBuf.append(minuteString);
    timestampBuf.append(":");
    timestampBuf.append(secondString);

    rowWriter.write(timestampBuf.toString(),206);
    }            

    /**
     * Reads a column of a text row into the row writer; with wanted false the value is only skipped
     */
    private final void readColumn(boolean wanted,int conversion) throws Exception {
    // A length of -1 is how the reader reports SQL NULL. It is read before the wanted check
    // because skipping also needs it.
    int length = (int)resultSet.reader.readLength();
    if (wanted) {
        //Draw value from stream
        MySQLColumn column = columns[rowIndex];
        //Right now we consume canoncial string values
        if (length == -1) {
        // NULL temporal columns use the same type codes as their values, 204 for DATE, 205 for
        // TIME and 206 for TIMESTAMP/DATETIME; other types use the column's internal type.
        if (column.mysqlType == 10) {
            rowWriter.writeNull(204);
        } else if (column.mysqlType == 11) {
            rowWriter.writeNull(205);
        }
        else if ((column.mysqlType == 7) || (column.mysqlType == 12)) {
            rowWriter.writeNull(206);
        }
        else {
            rowWriter.writeNull(column.internalType);
        }
        } else {
        switch (column.mysqlType){
            case 0 :  //DECIMAL
            case 246 ://NEW_DECIMAL
            String toDecimal=resultSet.reader.readString((CharsetConverter) null, (long) length);
            // Conversion 8 yields a BigDecimal at the column scale. setScale with
            // ROUND_UNNECESSARY throws when digits would be lost, and the retry rounds half up, so
            // "1.235" at scale 2 becomes 1.24 while "1.2" becomes 1.20 without rounding. A
            // negative scale leaves the value as parsed.
            if (conversion==8) {
                BigDecimal jvmBigDecimal=new BigDecimal(toDecimal);
                if (column.scale>=0) {
                    try { //Scaling without rounding
                    jvmBigDecimal = jvmBigDecimal.setScale(column.scale,BigDecimal.ROUND_UNNECESSARY);
                    } catch (ArithmeticException ae) { //Rounding needed
                    jvmBigDecimal = jvmBigDecimal.setScale(column.scale,BigDecimal.ROUND_HALF_UP);
                    }
                }
                rowWriter.write(jvmBigDecimal);
            } else if (conversion==1 || conversion ==3 || conversion == 4 || conversion == 5 || conversion == 9) {
                double to64=Double.parseDouble(toDecimal);
                rowWriter.write(to64);
            } else {
                //All other use the string value
                rowWriter.write(toDecimal);
            }
            break;
            
            case 1 :  //TINY
            case 2 :  //SHORT
            case 3 :  //LONG
            case 9 :  //INT24
            case 13:  //YEAR
            String toInt=resultSet.reader.readString((CharsetConverter) null, (long) length);
            // Only conversion 9 parses to long; every integer type in this group fits, so
            // parseLong does not overflow here.
            if (conversion == 9) {
                rowWriter.write(Long.parseLong(toInt));
            } else {
                rowWriter.write(toInt);
            }
            break;

            case 4  : //FLOAT
            case 5  : //DOUBLE
            String asString=resultSet.reader.readString((CharsetConverter) null, (long) length);

            if (conversion == 1 || conversion == 3 || conversion == 4 || conversion == 5 || conversion == 9) {
                double to64=Double.parseDouble(asString);
                rowWriter.write(to64);
            } else {
                //All other use the string value
                rowWriter.write(asString);
            }
            // Every FLOAT or DOUBLE value read clears hasScale on its column and invalidates the
            // cached metadata, so later metadata calls see the column without a scale.
            column.hasScale=false;
            resultSet.metaData.invalidate();
            break;

            case 8 : //LONGLONG
            String toLongLong=resultSet.reader.readString((CharsetConverter) null, (long) length);
            if (conversion == 9) {
                // Unsigned BIGINT goes through BigInteger because values above Long.MAX_VALUE,
                // such as 18446744073709551615, would make parseLong throw.
                if (column.signed) {
                rowWriter.write(Long.parseLong(toLongLong));
                } else {
                rowWriter.write(new BigDecimal(new java.math.BigInteger(toLongLong)));
                }
            } else {
                rowWriter.write(toLongLong);
            }
            break;

            
            case 7 : //TIMESTAMP
            case 12: //DATETIME
            
            // parseTimestamp normalizes the text and writes it to the row writer itself.
            parseTimestamp(resultSet.reader.readString((CharsetConverter) null, (long) length),rowWriter);
            break;
            
            case 10 ://DATE
                String dateString=resultSet.reader.readString((CharsetConverter) null, (long) length);
                rowWriter.write(dateString,204);
            break;

            case 11 ://TIME
                String timeString=resultSet.reader.readString((CharsetConverter) null, (long) length);
                rowWriter.write(timeString,205);
            break;

            case 16 ://BIT
            // BIT arrives as raw bytes, not digits; a single byte under conversion 9 becomes a
            // boolean, nonzero meaning true.
            byte[] bitBuffer = new byte[length];
            resultSet.reader.readFully(bitBuffer,0,length);
            if (conversion == 9 && length == 1) {
                rowWriter.writeBoolean(bitBuffer[0]!=0);
            } else {
                rowWriter.write(bitBuffer);
            }
            break;

            case 249:
            case 250:
            case 251:
            case 252:
            // BLOB and TEXT columns branch on internal type: 18 hands out a character stream and
            // 14 a binary stream, both kept in the fields so they can be drained later. Type 2
            // copies the bytes, and anything else is decoded with the column charset.
            if (column.internalType == 18) {
                characterStream=resultSet.reader.readCharacterStream(column.charsetInfo,length,streamResults);
                rowWriter.write(characterStream);
            } else if (column.internalType == 14) {
                binaryStream=resultSet.reader.readBinaryStream(length,streamResults);
                rowWriter.write(binaryStream);
            } else if (column.internalType == 2) {
                byte[] staticBuffer = new byte[length];
                resultSet.reader.readFully(staticBuffer,0,length);
                rowWriter.write(staticBuffer);
            } else {
                String asStringField=resultSet.reader.readString(column.charsetInfo, length);
                rowWriter.write(asStringField);
            }
            break;

            case 15 : //VARCHAR
            case 253: //VARCHAR
            case 254: //CHAR
            // Internal type 2 keeps CHAR/VARCHAR as raw bytes; otherwise the text is decoded with
            // the column charset.
            if (column.internalType == 2) {
                byte[] staticBuffer = new byte[length];
                resultSet.reader.readFully(staticBuffer,0,length);
                rowWriter.write(staticBuffer);
            } else {
                String asStringField=resultSet.reader.readString(column.charsetInfo, length);
                rowWriter.write(asStringField);
            }
            break;

            default:
                String asStringField=resultSet.reader.readString(column.charsetInfo, length);
                rowWriter.write(asStringField);
        }
        }
    }
    else {
        //Drain value from stream
        if (length!=-1) {
        resultSet.reader.skip(length);
        }
    }
    }



    /**
     * Reads a column of a binary (cursor) row into the row writer; NULLs come from the null bitmap
     */
    private final void readBinaryColumn(boolean wanted,int conversion) throws Exception {
    MySQLColumn column = columns[rowIndex];
    //Bit mapping is a little obscure, first 2 bits are reserved
    int nullPos = rowIndex+2;
    // Bit nullPos%8 of byte nullPos/8 marks NULL: column 0 uses bit 2 of byte 0, and column 6 uses
    // bit 0 of byte 1. A NULL has no bytes in the row body, so nothing is read or skipped.
    if ((nullMap[nullPos / 8] & (1 << (nullPos % 8))) != 0) {
        if (wanted) { //Write to RS
        if (column.mysqlType == 10) {
            rowWriter.writeNull(204);
        } else if (column.mysqlType == 11) {
            rowWriter.writeNull(205);
        }
        else if ((column.mysqlType == 7) || (column.mysqlType == 12)) {
            rowWriter.writeNull(206);
        }
        else {
            rowWriter.writeNull(column.internalType);
        }
        }
    }
    else {
        // These types keep a length-prefixed string body in binary rows too, so the text reader
        // handles them at the same rowIndex.
        switch(columns[rowIndex].mysqlType){
        case 0  : // DECIMAL
        case 15 : // VARCHAR
        case 246: // NEW_DECIMAL
        case 253: // VAR_STRING
        case 254: // STRING
            readColumn(wanted,conversion);
            break;

        case 1  : // TINYINT
            byte tinyintValue = resultSet.reader.readByte();
            if (wanted) {
            if (column.signed) {
                rowWriter.write(tinyintValue);
            } else {
                // Unsigned TINYINT is widened by masking, so byte -1 becomes 255 as a short.
                short tinyvalueUS=(short)(tinyintValue & 0xFF);
                rowWriter.write(tinyvalueUS);
            }
            }
            break;

        case 2  : // SMALLINT
        case 13 : // YEAR
            // SMALLINT and YEAR take two bytes; unsigned values are masked into an int, so -1
            // becomes 65535.
            short shortValue = (short)resultSet.reader.readShort();
            if (wanted) {
            if (column.signed) {
                rowWriter.write(shortValue);
            } else {
                int shortvalueUS=(shortValue & 0xFFFF);
                rowWriter.writeInt(shortvalueUS);
            }
            }
            break;

        case 3  : // INTEGER
        case 9  : // MEDIUMINT
            long unsignedIntValue;
            // INTEGER and MEDIUMINT both occupy four bytes, which the skip path relies on;
            // unsigned values are read as a long so 4294967295 stays positive.
            if (wanted) {
            if (column.signed) {
                int intUval=resultSet.reader.readInt();
                rowWriter.writeInt(intUval);
            } else {
                unsignedIntValue = resultSet.reader.readUnsignedInt();
                rowWriter.write(unsignedIntValue);
            }
            } else {
            resultSet.reader.skip(4);
            }
            break;

        case 4  : // FLOAT
            // FLOAT is four bytes reinterpreted as IEEE 754 bits; like DOUBLE, it is read even
            // when unwanted so the reader advances.
            float floatValue = Float.intBitsToFloat((int)resultSet.reader.readUnsignedInt());
            if (wanted) {
            rowWriter.write(floatValue);
            }
            break;

        case 5  : // DOUBLE
            double doubleValue = Double.longBitsToDouble(resultSet.reader.readLong());
            if (wanted) {
            rowWriter.write(doubleValue);
            }
            break;

        case 8  : // BIGINT
            long longValue = resultSet.reader.readLong();
            if (wanted) {
            if (column.signed) {
                rowWriter.write(longValue);
            } else {
                // The raw bits are laid out as big-endian bytes and read with signum 1, so a raw
                // -1 becomes 18446744073709551615.
                byte [] uLongBuff=new byte[8];
		        uLongBuff[7]=(byte)(longValue & 0xFF);
		        uLongBuff[6]=(byte)(longValue >>> 8);
		        uLongBuff[5]=(byte)(longValue >>> 16);
		        uLongBuff[4]=(byte)(longValue >>> 24);
		        uLongBuff[3]=(byte)(longValue >>> 32);
    	        uLongBuff[2]=(byte)(longValue >>> 40);
    	        uLongBuff[1]=(byte)(longValue >>> 48);
    	        uLongBuff[0]=(byte)(longValue >>> 56);	
                BigInteger bi=new java.math.BigInteger(1,uLongBuff);
                rowWriter.write(new BigDecimal(bi));
            }
            }
            break;

        case 10  : // DATE
            // A zero length means no date fields follow, and a wanted value is then written as a
            // DATE NULL; otherwise a two-byte year, a month byte and a day byte follow.
            int dateLength = (int) resultSet.reader.readLength();
            int year = 0;
            int month = 0;
            int day = 0;
            if (dateLength!=0) {
            year = resultSet.reader.readShort();
            month=resultSet.reader.readByte();
            day=resultSet.reader.readByte();
            }
            if (wanted && dateLength!=0) {
            String yearString;
            String monthString;
            String dayString;
            String zeros = "0000";
            // The year is padded to four digits and the month and day to two, giving YYYY-MM-DD.
            if (year < 1000) {
                String yr = String.valueOf(year);
                yearString = zeros.substring(0, (4 - yr.length())) + yr;
            } else {
                yearString = String.valueOf(year);
            }
            if (month < 10) {
                monthString = "0" + month;
            } else {
                monthString = String.valueOf(month);
            }
            if (day < 10) {
                dayString = "0" + day;
            } else {
                dayString = String.valueOf(day);
            }
            StringBuilder dateStringBuf = new StringBuilder();
            dateStringBuf.append(yearString);
            dateStringBuf.append("-");
            dateStringBuf.append(monthString);
            dateStringBuf.append("-");
            dateStringBuf.append(dayString);
            rowWriter.write(dateStringBuf.toString(),204);
            } else if (wanted) {
                rowWriter.writeNull(204);
            }
            break;

        case 11  : // TIME
            int hour = 0;
            int minute = 0;
            int seconds = 0;
            int millis = 0;
            // With a zero length nothing follows and 00:00:00 is written, not NULL; a length above
            // 8 adds four bytes of fraction.
            int timeLength =(int) resultSet.reader.readLength();
            boolean negativeTime = false;
            if (timeLength!=0) {
            //Sign byte, then the day count folded into the hours
            negativeTime = resultSet.reader.readByte() != 0;
            // Days are folded into the hour count, so 1 day and 2 hours prints as 26.
            hour = (int)resultSet.reader.readUnsignedInt() * 24;
            hour += resultSet.reader.readByte();
            minute = resultSet.reader.readByte();
            seconds = resultSet.reader.readByte();
            if (timeLength > 8) {
                millis = (int)resultSet.reader.readUnsignedInt();
            }
            }
            if (wanted) {
            String hourString;
            String minuteString;
            String secondString;
            if (hour < 10) {
                hourString = "0" + hour;
            } else {
                hourString = String.valueOf(hour);
            }
            if (minute < 10) {
                minuteString = "0" + minute;
            } else {
                minuteString = String.valueOf(minute);
            }
            if (seconds < 10) {
                secondString = "0" + seconds;
            } else {
                secondString = String.valueOf(seconds);
            }
            StringBuilder timeStringBuf = new StringBuilder();
            if (negativeTime) {
                timeStringBuf.append("-");
            }
            timeStringBuf.append(hourString);
            timeStringBuf.append(":");
            timeStringBuf.append(minuteString);
            timeStringBuf.append(":");
            timeStringBuf.append(secondString);

            // The fraction is scaled by 1000 and left-padded to nine digits: 1500 becomes 1500000,
            // which has 7 digits, giving .001500000.
            if (timeLength>8) {
                millis*=1000;
                int decimalPlaces = countDigits(millis);
                timeStringBuf.append(".");
                timeStringBuf.append("000000000", 0, 9-decimalPlaces);
                timeStringBuf.append(millis);
            }
            rowWriter.write(timeStringBuf.toString(),205);
            }
            break;

        case 7  : // TIMESTAMP
        case 12 : // DATETIME
            // Length 0 writes a DATETIME NULL. Length 4 carries only the date, so the time stays
            // 00:00:00; above 4 adds hour, minute and second, and above 7 adds a four-byte
            // fraction.
            int datetimeLength = (int) resultSet.reader.readLength();
            int rawyear = 0;
            int rawmonth = 0;
            int rawday = 0;
            int millis55 = 0;
            int datehour=0;
            int datemin=0;
            int datesec=0;
            long datetimeFraction=0;
            if (datetimeLength != 0)   {
            rawyear = resultSet.reader.readShort();
            rawmonth = resultSet.reader.readByte();
            rawday = resultSet.reader.readByte();
            if (datetimeLength > 4)    {
                datehour=resultSet.reader.readByte();
                datemin = resultSet.reader.readByte();
                datesec = resultSet.reader.readByte();
                if (datetimeLength > 7)	{
                datetimeFraction=resultSet.reader.readUnsignedInt();
                }
            }
            }
            if (wanted && datetimeLength != 0) {
            String yearString;
            String monthString;
            String dayString;
            String zeros = "0000";
            if (rawyear < 1000) {
                String yr = String.valueOf(rawyear);
                yearString = zeros.substring(0, (4 - yr.length())) + yr;
            } else {
                yearString = String.valueOf(rawyear);
            }
            if (rawmonth < 10) {
                monthString = "0" + rawmonth;
            } else {
                monthString = String.valueOf(rawmonth);
            }
            if (rawday < 10) {
                dayString = "0" + rawday;
            } else {
                dayString = String.valueOf(rawday);
            }

            String hourString;
            String minuteString;
            String secondString;
            if (datehour < 10) {
                hourString = "0" + datehour;
            } else {
                hourString = String.valueOf(datehour);
            }
            if (datemin < 10) {
                minuteString = "0" + datemin;
            } else {
                minuteString = String.valueOf(datemin);
            }
            if (datesec < 10) {
                secondString = "0" + datesec;
            } else {
                secondString = String.valueOf(datesec);
            }
            StringBuilder datetimeStringBuf = new StringBuilder();
            datetimeStringBuf.append(yearString);
            datetimeStringBuf.append("-");
            datetimeStringBuf.append(monthString);
            datetimeStringBuf.append("-");
            datetimeStringBuf.append(dayString);
            datetimeStringBuf.append(" ");
            datetimeStringBuf.append(hourString);
            datetimeStringBuf.append(":");
            datetimeStringBuf.append(minuteString);
            datetimeStringBuf.append(":");
            datetimeStringBuf.append(secondString);
            // Same nine-digit fraction padding as TIME; the fraction is a long here, so the
            // multiplication cannot overflow an int.
            if (datetimeLength>7) {
                datetimeFraction*=1000;
                int decimalPlaces = countDigits(datetimeFraction);
                datetimeStringBuf.append(".");
                datetimeStringBuf.append("000000000", 0, 9-decimalPlaces);
                datetimeStringBuf.append(datetimeFraction);
            }
            rowWriter.write(datetimeStringBuf.toString(),206);
            } else if (wanted) {
                rowWriter.writeNull(206);
            }
            break;

        case 16  : // BIT
            // Binary BIT is length-prefixed, and its bytes are read even when unwanted so the
            // reader advances.
            int bytestoread=(int)resultSet.reader.readLength();
            byte [] tmp=new byte[bytestoread];
            resultSet.reader.readFully(tmp,0,bytestoread);
            if (wanted) {
            if (conversion == 9 && bytestoread==1) {
                rowWriter.writeBoolean((tmp[0]!=0));
            } else {
                rowWriter.write(tmp);
            }
            }
            break;

        case 249 : // TINYBLOB
        case 250 : // MEDIUMBLOB
        case 251 : // LONGBLOB
        case 252 : // BLOB

            // BLOB-family columns are split by JDBC type. Character types reuse the text reader;
            // binary types read a length and then either a stream, for conversion 14, or a byte
            // array.
            switch (((BaseColumn)column).sqlType) {

            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NVARCHAR:
                readColumn(wanted,conversion);
            break;

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
                int blobLength=(int)resultSet.reader.readLength();
                if (conversion==14) {
                InputStream blobStream = resultSet.reader.readBinaryStream(blobLength,streamResults);
                if (wanted) {
                    rowWriter.write(blobStream);
                }
                } else {
                byte []readIntoBlob=new byte[blobLength];
                resultSet.reader.readFully(readIntoBlob,0,blobLength);
                if (wanted) {
                    rowWriter.write(readIntoBlob);
                }
                }
            break;

            default:
            break;
            }
            break;

        default :
            // Any type code not handled above raises error 7009 with the code as its argument.
            String [] s={String.valueOf(columns[rowIndex].mysqlType)};
            throw super.errors.newException(7009,s);
        }
    }
    }

    /**
     * Returns the number of decimal digits of a value from 0 to Integer.MAX_VALUE by scanning
     * digitLimits; 0 counts as one digit and 1500000 as seven.
     */
    private final int countDigits(long value) {
    int decimalPlaces=0;
    while (value > digitLimits[decimalPlaces]) {
        decimalPlaces++;
    }
    return decimalPlaces+1;
    }

}
