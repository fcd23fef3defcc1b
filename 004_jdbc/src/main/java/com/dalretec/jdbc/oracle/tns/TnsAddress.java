package com.dalretec.jdbc.oracle.tns;

import java.util.ArrayList;

/**
 * Holds one TNS ADDRESS (protocol, host and port), built either from connection settings or from a
 * parsed ADDRESS entry.
 */
public class TnsAddress {
    private static String footprint = "$Revision: #4 $";
    public static int PROTOCOL_TCP = 0;
    public static int PROTOCOL_TCPS = 1;
    public static int PROTOCOL_IPC = 2;
    public static int PROTOCOL_NMP = 3;
    public static int PROTOCOL_DEFAULT = 4;

    private int protocol = PROTOCOL_DEFAULT;
    private int port = 1521;
    private String host = "";

    /**
     * A null or empty host becomes localhost and a null or empty port becomes 1521. A non-numeric
     * port makes parseInt throw NumberFormatException.
     */
    TnsAddress (String host, String port, boolean ssl) {
        this.host = (host == null || host.length() == 0) ? "localhost" : host;
        this.port = (port == null || port.length() == 0) ? 1521 : Integer.parseInt(port);
        this.protocol = ssl ? PROTOCOL_TCPS : PROTOCOL_TCP;
    }
    
    /**
     * Unrecognised names are ignored, and a repeated name overwrites the earlier value. Host stays
     * empty if no HOST is given.
     */
    TnsAddress(TnsEntry in) {

        // Process all the values
        ArrayList values = in.getValues();
        for (int i = 0; i < values.size(); i++) {
            TnsEntry next = new TnsEntry((String) values.get(i));

            // Handle protocol
            if (next.isName("PROTOCOL")) {
                // An unknown protocol value keeps PROTOCOL_DEFAULT.
                if (next.firstValueIs("TCP"))
                    protocol = PROTOCOL_TCP;
                else if (next.firstValueIs("TCPS"))
                    protocol = PROTOCOL_TCPS;
                else if (next.firstValueIs("IPC"))
                    protocol = PROTOCOL_IPC;
                else if (next.firstValueIs("NMP"))
                    protocol = PROTOCOL_NMP;
                continue;
            }

            // Handle port number
            if (next.isName("PORT")) {
                port = Integer.parseInt(next.getFirstValue());
                continue;
            }

            // Handle host name
            if (next.isName("HOST")) {
                host = next.getFirstValue();
                continue;
            }
        }
    }

    /**
     * Get the port number for this address
     * @return  the port number
     */
    public int getPort() {
        return port;
    }

    /**
     * Get the host name for this address
     * @return the host name
     */
    public String getHost() {
        return host;
    }

    /**
     * Get the protocol for this address
     * @return the protocol
     */
    public int getProtocol() {
        return protocol;
    }

    /**
     * Return a string represnetation of this object
     * @return  a string representation of this object
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only TCP and TCPS are written out; any other protocol yields an empty string.
        if (protocol == PROTOCOL_TCP) {
            sb.append("(ADDRESS=(PROTOCOL=tcp)(PORT="+port+")(HOST="+host+"))");
        } else if (protocol == PROTOCOL_TCPS) {
            sb.append("(ADDRESS=(PROTOCOL=tcps)(PORT="+port+")(HOST="+host+"))");
        }
        return sb.toString();
    }
}
