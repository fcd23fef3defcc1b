package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.sqlserver.tds.TdsMessage;
import com.dalretec.jdbc.sqlserverbase.BaseCharValue;
import com.dalretec.jdbc.sqlserverbase.BaseConnection;
import com.dalretec.jdbc.sqlserverbase.ColumnMetadata;
import com.dalretec.sqlserverutil.Collation;
import com.dalretec.sqlserverutil.DriverException;

import java.sql.SQLException;

/**
 * Character value padded with spaces to the column width.
 */
public class FixedCharValue extends BaseCharValue implements PacketListener {
    // This receives the type informations
    FixedCharValue(BaseConnection connection, ColumnMetadata cm) {
        super(connection, 54, cm.getLength());
        collation = cm.getCollation(connection.getCollationSettings());
        fixedLength = cm.getLength();
    }

    public FixedCharValue(BaseConnection connection, int length, Collation collation) {
        super(connection, 53, length);
        this.collation = collation;
        this.fixedLength = length;
    }

    Collation collation;
    final int fixedLength;

    // This buffers a single piece of SQLData
    public void onToken(TdsMessage tdsMessage) throws SQLException {
        try {
            int n;

            TdsSession input = tdsMessage.input;
            n = input.readUnsignedShort();
            if (n == 65535) {
                nullFlag = true;
            } else {
                // Decodes with this column's collation, then restores the message default so later
                // columns use it.
                input.collation = collation;
                // n becomes the number of characters decoded, which can differ from the byte count
                // consumed.
                n = input.readChars(n, chars);
                input.collation = tdsMessage.state.defaultCollation;
                // Pads with spaces, so "ab" in a width-4 column becomes "ab  ". The length ends at
                // fixedLength, or at n if decoding produced more.
                while (n < fixedLength)
                    chars[n++] = ' ';
                length = n;
                nullFlag = false;
            }
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    /**
     * Skips the payload. For NULL (65535) only the prefix is consumed.
     */
    public void onEnd(TdsMessage tdsMessage) throws SQLException {
        try {
            TdsSession input = tdsMessage.input;
            int n = input.readUnsignedShort();
            if (n != 65535)
                input.skip(n);
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }

    /**
     * len is a byte count supplied by the caller, so this path never yields NULL.
     */
    public void onTokenAt(TdsMessage tdsMessage, int len) throws SQLException {
        try {
            int n;
            TdsSession input = tdsMessage.input;

            input.collation = collation;
            n = input.readChars(len, chars);
            input.collation = tdsMessage.state.defaultCollation;
            while (n < fixedLength)
                chars[n++] = ' ';
            length = n;
            nullFlag = false;
        } catch (DriverException e) {
            throw connection.getExceptions().convert(e);
        }
    }
}
