package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.db2.drda.DrdaContext;

import java.sql.SQLException;
import java.util.BitSet;

/**
 * The sections of the connection's dynamic SQL package: the package every statement runs in and
 * the section numbers in use, so that each statement that holds a section has its own. clear
 * frees those no statement holds once the server has forgotten what was prepared in them (after a
 * commit): a statement prepares again in its own, where its cursor, held over the commit, may
 * still be open.
 */
public class SqlCache {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The dynamic SQL package (small, with held cursors). */
    public static final String PACKAGE = "SYSSH200";

    public DrdaContext context;
    public DB2ImplConnection connection;
    private final BitSet used = new BitSet();

    public SqlCache(DrdaContext context, DB2ImplConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    /** The package a statement's section is taken from; a procedure call uses the same one. */
    public String allocate(boolean call) {
        return PACKAGE;
    }

    /** The package of a statement's second section (the commit that follows it). */
    public String allocateAuxiliary(boolean call) {
        return PACKAGE;
    }

    /** Takes the lowest free section number (from 1). */
    public synchronized int allocateSection(boolean withBlobs, boolean reuse) throws SQLException {
        int number = used.nextClearBit(1);
        used.set(number);
        return number;
    }

    /** Gives the section back, unless the statement keeps it for its next execution. */
    public synchronized void release(int number, boolean keep) {
        if (number > 0 && !keep) {
            used.clear(number);
        }
    }

    public synchronized void clear() {
        used.clear();
        for (Db2ImplStatement statement : connection.statements)
            if (statement.sectionInfo != null)
                used.set(statement.sectionInfo.sectionNumber);
    }
}
