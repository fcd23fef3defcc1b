package com.dalretec.jdbc.oracle;

/**
 * What the encoding of a bind value needs: the connection it is sent on, whose converters,
 * character set ids and error factory it uses, and which creates the temporary LOBs of its LOB
 * attributes. chunked tells whether those LOBs' locators carry a chunk prefix.
 */
public class BindContext {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public OracleImplConnection connection;
    public boolean chunked;

    public BindContext(OracleImplConnection connection) {
        this.connection = connection;
    }
}
