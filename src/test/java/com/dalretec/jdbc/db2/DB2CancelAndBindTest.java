package com.dalretec.jdbc.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.SqlStatementRequest;
import com.dalretec.jdbc.mysqlbase.BaseConnection;

/**
 * Cancel (INTRDBRQS) and package bind (BGNBND, BNDSQLSTT, ENDBND) against Derby's network server
 * (started here as DB2ConnectionTest starts it).
 */
public class DB2CancelAndBindTest
{
    /**
     * This rule starts the shared server before this class's tests and stops it after them.
     */
    @ClassRule
    public static final ExternalResource server = DB2ConnectionTest.SERVER;

    /** Derby gives no interrupt token and answers INTRDBRQS after EXCSAT with PRCCNVRM. */
    @Test
    public void cancelRefusedByDerby() throws Exception
    {
        try (Connection c = DB2ConnectionTest.connect(); Statement s = c.createStatement()) {
            try {
                s.cancel();
                fail("no error");
            } catch (SQLException e) {
                // The message is passed along so a failure shows what the driver reported.
                assertEquals(e.getMessage(), 7007, e.getErrorCode());
            }
            // the statement's own connection goes on
            assertEquals(0, s.executeUpdate("CREATE TABLE c1 (id INTEGER)"));
        }
    }

    /** Each request is answered by an SQLCARD without error; the bound statement is not run. */
    @Test
    public void packageBound() throws Exception
    {
        try (Connection c = DB2ConnectionTest.connect(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE b1 (id INTEGER)");
            // The implementation connection is reached directly so the bind requests can be driven
            // by hand.
            DB2ImplConnection impl = (DB2ImplConnection) ((BaseConnection) c).implConnection;
            // The session taken here must be given back, hence the finally below.
            DrdaPacketReader reader = impl.drda.getCachedSession();
            try {
                SqlStatementRequest bind = new SqlStatementRequest(impl, impl.drda, reader, impl.writer, "db2t",
                    "NULLID", "C", "APP", "PKG1", "APP", false);
                // Each write is sent by finishRequest, and its replies are read before the next
                // write.
                bind.writePrepare();
                bind.finishRequest();
                bind.processReplies(impl.readContext);
                bind.writeDescribe("INSERT INTO b1 VALUES (1)", 1, null);
                bind.finishRequest();
                bind.processReplies(impl.readContext);
                bind.writeFetch(1);
                bind.finishRequest();
                bind.processReplies(impl.readContext);
            } finally {
                impl.drda.releaseSession(reader);
            }
            // No row was deleted, so the bound INSERT never ran.
            assertEquals(0, s.executeUpdate("DELETE FROM b1"));
        }
    }
}
