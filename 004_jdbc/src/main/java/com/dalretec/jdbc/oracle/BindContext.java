package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.StatusMessage;

import java.sql.SQLException;

/**
 * What the encoding of a bind value needs: the connection it is sent on, whose converters,
 * character set ids and error factory it uses, and which creates the temporary LOBs of its LOB
 * attributes. chunked tells whether those LOBs' locators carry a chunk prefix. A direct path
 * load run for the statement shares its status and records its failed rows here.
 */
public class BindContext {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleImplConnection connection;
    /**
     * False until set, so by default the locators are taken without a chunk prefix.
     */
    public boolean chunked;

    public BindContext(OracleImplConnection connection) {
        this.connection = connection;
    }

    /** The status of the statement's calls, shared with the loads it runs. */
    public StatusMessage response;
    /** The errors of the rows its loads could not send, chained. */
    public SQLException rowErrors;

    public void recordError(SQLException e) {
        if (rowErrors == null) {
            rowErrors = e;
        } else {
            // setNextException adds to the end of the chain, so the first error stays at its head
            // and the others follow in the order recorded.
            rowErrors.setNextException(e);
        }
    }
}
