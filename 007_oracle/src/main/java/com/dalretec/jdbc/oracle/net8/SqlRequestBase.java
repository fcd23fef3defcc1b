/*
 * Holds the state shared by parse and execute requests: the cursor id, the option bits, the SQL
 * text and its cached encoding, the bind list and the result ints. The base write and read do
 * nothing, so subclasses supply the wire layout. resetState restores the defaults between
 * statements.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.BindList;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.oracleutil.StreamException;

import java.sql.SQLException;

public class SqlRequestBase extends NetPacket {
    private static String footprint = "$Revision: #1 $";
    protected OracleImplConnection connection;
    protected short cursorId;
    private byte[] encPlSql;
    protected boolean fetchOnly;
    protected boolean hasReturning;
    protected BindList bindInfo = null;
    /**
     * The default 32801 has bit 1 set, so the SQL text is sent, and has bits 8 and 16 clear.
     */
    protected int options = 32801;
    protected int prefetchRows = 1;
    protected int[] resultCounts;
    protected String sql = "";

    public SqlRequestBase(OracleImplConnection connection2) {
        this.messageType = 3;
        this.connection = connection2;
        this.prefetchRows = 1;
    }

    /**
     * Restores prefetchRows, options and fetchOnly and sets the cursor id; the SQL, the bind list
     * and hasReturning are kept.
     */
    public void resetState(short id) {
        this.prefetchRows = 1;
        this.options = 32801;
        this.cursorId = id;
        this.fetchOnly = false;
    }

    public void setColumnCount(int count) {
    }

    public void setFetchOnly(boolean fetchOnly2) {
        this.fetchOnly = fetchOnly2;
    }

    @Override
    public void write(PacketWriter packetWriter) throws StreamException {
    }

    @Override
    public void read(PacketReader packetReader) throws StreamException, SQLException {
    }

    /**
     * The encoding uses the converter of the first stream passed in and is reused until setSql
     * clears it.
     */
    public byte[] encodeSql(PacketWriter stream) throws StreamException {
        // the encoded statement is cached until the SQL text changes
        if (this.encPlSql == null) {
            this.encPlSql = stream.getConverter().encode(this.sql);
        }
        return this.encPlSql;
    }

    public void setSql(String sql2) {
        this.sql = sql2;
        this.encPlSql = null;
    }

    public int getOptions() {
        return this.options;
    }

    public void clearOptions(int mask) {
        // mask ^ -1 is the bitwise complement, so only the given bits are cleared; for example,
        // clearOptions(1) on 32801 gives 32800.
        this.options &= mask ^ -1;
    }

    public void addOptions(int mask) {
        this.options |= mask;
    }

    public void setOptions(int n) {
        this.options = n;
    }

    public void setPrefetchRows(int rows) {
    }

    public void setHasReturning(boolean hasReturning2) {
        this.hasReturning = hasReturning2;
    }

    public short getCursorId() {
        return this.cursorId;
    }

    public void setCursorId(short cursorId2) {
        this.cursorId = cursorId2;
    }

    public void setBindInfo(BindList bindInfo2) {
        this.bindInfo = bindInfo2;
    }
}
