package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.db2.Db2ImplStatement;
import com.dalretec.jdbc.mysqlbase.BlobBase;
import com.dalretec.jdbc.mysqlbase.ClobBase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * A result of a DB2 statement that reads its rows from the server: the statement it belongs to
 * (its context), which of the statement's results it is, and where its cursor stands. LOB values
 * of rows that are kept for later are written to and read back from a spill file.
 */
public abstract class Db2StatementBase extends BaseResults {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public Db2ImplStatement context;
    /** Which of the statement's results this is, from 0. */
    public int resultIndex;
    public int state;
    /**
     * Starts at -1, before any row has been fetched.
     */
    public int currentRow = -1;
    /** Set when the result's rows must be read to the end before its section is reused. */
    public boolean flagged;
    /** The holders of this result; it goes back to the cache when the last one lets go. */
    public int refCount;

    public abstract void markClosed() throws SQLException;

    /** Moves to the next row; false when there is none. */
    public abstract boolean fetch(int direction) throws SQLException;

    /** The value of a column of the current row, of the given kind. */
    public abstract DataValue requestData(int column, int kind) throws SQLException;

    public abstract BlobBase readBlob(RandomAccessFile stream) throws SQLException, IOException;

    public abstract void writeBlob(RandomAccessFile stream, BlobBase value) throws SQLException, IOException;

    public abstract ClobBase readClob(RandomAccessFile stream) throws SQLException, IOException;

    public abstract void writeClob(RandomAccessFile stream, ClobBase value) throws SQLException, IOException;

    public abstract int getRowCount() throws SQLException;

    /**
     * Only the statement is set; resultIndex and refCount are left for the caller to set.
     */
    public void attach(Db2ImplStatement context) {
        this.context = context;
    }

    /**
     * Returns the link, the index and the holder count to their start values so the object can be
     * attached again; state, currentRow and flagged are not touched.
     */
    public void reset() {
        context = null;
        resultIndex = 0;
        refCount = 0;
    }
}
