package com.dalretec.jdbc.oracle.tns;

/**
 * Contains information Oracle uses to identify the client
 */
public class ConnectId {
    private static String footprint = "$Revision: #3 $";
    private String program = "";
    private String host = "__jdbc__";
    private String user;

    /**
     * A null or empty username falls back to the user.name system property.
     */
    public ConnectId(String username) {
        if (username == null || username.length() == 0) {
            user = System.getProperty("user.name");
        } else {
            user = username;
        }
    }

    /**
     * Must come right after ConnectData.toString, which leaves its section open.
     */
    public String toString() {
        // The last parenthesis closes the CONNECT_DATA section.
        return "(CID=(PROGRAM="+program+")(HOST="+host+")(USER="+user+"))" + ")";
    }
}
