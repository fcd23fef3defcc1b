package com.dalretec.jdbc.oracle.tns;

import com.dalretec.jdbc.oraclebase.Binder;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 *
 * Encapsualtes the CONNECT_DATA in a DESCRIPTION
 */
public class ConnectData {
    private static String footprint = "$Revision: #3 $";
    public static int SERVER_SHARED = 0;
    public static int SERVER_DEDICATED = 1;
    public static int SERVER_UNSET = 2;

    private String serviceName = "";
    private String ur = "";
    private String sid = "";
    private int serverMode = SERVER_UNSET;
    private TnsFailover failover;
    private String globalName = "";
    private boolean handshake;
    private String instanceName = "";
    private String rdbDatabase = "";

    /**
     * Fields keep their empty-string defaults instead of null, which toString relies on when it
     * checks lengths.
     */
    public ConnectData(String serviceName, String sid, String serverMode, String ur, Binder binder) throws SQLException {
        //
        // Sanity check the server mode.
        //
        if (serverMode == null || serverMode.length() == 0) {
            this.serverMode = SERVER_UNSET;
        } else if (serverMode.equalsIgnoreCase("DEDICATED")) {
            this.serverMode = SERVER_DEDICATED;
        } else if (serverMode.equalsIgnoreCase("SHARED")) {
            this.serverMode = SERVER_SHARED;
        } else {
            // Server mode matching ignores case; any value besides empty, DEDICATED or SHARED ends
            // here.
            throw binder.createException(7020, "08001");   // Invalid Server Mode
        }
        //
        // If neither sid nor serviceName is set
        // then set the sid =  "ORCL"
        //
        if ((sid == null || sid.length() == 0) && (serviceName == null || serviceName.length() == 0)) {
            this.sid = "ORCL";
        } else if (serviceName != null && serviceName.length() > 0) {
            // Service name wins over SID, so only one of them is set: sid "A" with serviceName "B"
            // gives only SERVICE_NAME=B.
            this.serviceName = serviceName;
        } else {
            this.sid = sid;
        }
        //
        // Handle optional "ur" parameter.
        //
        if (ur != null && ur.length() > 0) {
            this.ur = ur;
        }
    }

    /**
     * Parses the CONNECT_DATA children. Unrecognised names are skipped, and a repeated name
     * overwrites the earlier one.
     */
    ConnectData(TnsEntry con) {

        // Process all the values
        ArrayList values = con.getValues();
        for (int i = 0; i < values.size(); i++) {
            TnsEntry next = new TnsEntry((String) values.get(i));

            // Handle SID
            if (next.isName("SID")) {
                sid = next.getFirstValue();
                continue;
            }

            // Handle service name
            if (next.isName("SERVICE_NAME")) {
                serviceName = next.getFirstValue();
                continue;
            }
            // Handle "ur" name.
            //
            if (next.isName("UR")) {
                ur = next.getFirstValue();
                continue;
            }

            // Handle server mode
            if (next.isName("SERVER")) {
                // Any other SERVER value leaves the mode as it was.
                if (next.firstValueIs("SHARED"))
                    serverMode = SERVER_SHARED;
                else if (next.firstValueIs("DEDICATED"))
                    serverMode = SERVER_DEDICATED;
                continue;
            }

            // Handle failover
            if (next.isName("FAILOVER_MODE")) {
                // Without FAILOVER_MODE, failover stays null.
                failover = new TnsFailover(next);
                continue;
            }

            // Handle global name
            if (next.isName("GLOBAL_NAME")) {
                globalName = next.getFirstValue();
                continue;
            }
            // Handle database name
            if (next.isName("RDB_DATABASE")) {
                rdbDatabase = next.getFirstValue();
                continue;
            }
            // Handle instance name
            if (next.isName("INSTANCE_NAME")) {
                instanceName = next.getFirstValue();
                continue;
            }
            // Handle HS
            if (next.isName("HS")) {
                // Only the value OK, in any case, sets the handshake flag.
                handshake = (next.firstValueIs("OK"));
                continue;
            }
        }
    }

    /**
     * Fetch the Oracle service name specified in this CONNECT_DATA.
     *
     * @return may be "", never null.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Fetch the Oracle SID specified in this CONNECT_DATA.
     *
     * @return may be "", never null.
     */
    public String getSid() {
        return sid;
    }

    /**
     * Returns null when the entry had no FAILOVER_MODE or the public constructor was used.
     */
    public TnsFailover getFailover() {
        return failover;
    }
    /**
     * Return a string representation of this object, without the closing parenthesis.
     * A typical representation is in this format:
     *<br>(CONNECT_DATA=(SERVICE_NAME=xe)(GLOBAL_NAME=xe)
     */
    public String toString() {
        // Failover is never written out. Parts appear only when non-empty, in a fixed order, and
        // the closing parenthesis is left to ConnectId.
        StringBuilder sb = new StringBuilder();
        sb.append("(CONNECT_DATA=");
        if (ur.length() != 0) {
            sb.append("(UR="+ur+")");
        }
        if (serviceName.length() != 0) {
            sb.append("(SERVICE_NAME="+serviceName+")");
        }
        if (sid.length() != 0) {
            sb.append("(SID="+sid+")");
        }
        if (globalName.length() != 0) {
            sb.append("(GLOBAL_NAME="+globalName+")");
        }
        if (instanceName.length() != 0) {
            sb.append("(INSTANCE_NAME="+instanceName+")");
        }
        if (rdbDatabase.length() != 0) {
            sb.append("(RDB_DATABASE="+rdbDatabase+")");
        }
        if (handshake) {
            sb.append("(HS=ok)");
        }

        // SERVER_UNSET omits the SERVER entry altogether.
        if (serverMode != SERVER_UNSET) {
            sb.append("(SERVER=" + (serverMode == SERVER_DEDICATED ? "DEDICATED" : "SHARED") + ")");
        }
        return sb.toString();
    }
}
