package com.dalretec.jdbc.oracle.tns;

import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.oracleutil.Assert;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * TnsDescription  parses and manipulates the Oracle TNS Salad.
 *
 */
public class TnsDescription {
    private static String footprint = "$Revision: #4 $";

    private TnsAddress address;
    private ConnectData data;
    private int position;

    /**
     * Create a new instance of a TNS description object.
     *
     * @param host              The host address for the server
     * @param port              the port number for the database server
     * @param serviceName       the oracle service name
     * @param sid               the oracle SID
     * @param serverMode        either blank strings or "DEDICATED" or "SHARED"
     * @param ur                the UR setting
     * @param positoin          the position in the list
     */
    public TnsDescription(String host,
                          String port,
                          String serviceName,
                          String sid,
                          String serverMode,
                          String ur,
                          int positoin, boolean ssl, Binder binder) throws SQLException {
        // Host and port defaults come from TnsAddress: localhost and 1521.
        address = new TnsAddress(host, port, ssl);
        data = new ConnectData(serviceName, sid, serverMode, ur, binder);
        this.position = positoin;
    }

    /**
     * Keeps the CONNECT_DATA and position of tns but takes the address from connectString. That
     * string must be a single ADDRESS entry or a DESCRIPTION with exactly one address; anything
     * else fails an Assert check.
     */
    public TnsDescription(TnsDescription tns, String connectString) {
        // Parse description.
        data = tns.getData();
        position = tns.position;
        // Outer parentheses are stripped so TnsEntry sees NAME=VALUE text.
        TnsEntry description = new TnsEntry(TnsEntry.stripParens(connectString));
        if (description.isName("ADDRESS")) {
            address = new TnsAddress(description);
        } else if (description.isName("DESCRIPTION")) {
            ArrayList addresses = new TnsAddressList(description).getAddresses();
            Assert.isTrue("Only one address expected in DESCRIPTION", addresses.size() == 1);
            address = (TnsAddress) addresses.get(0);
        } else {
            Assert.isTrue("Unexpected redirect connect string", false);
        }
    }

    /**
     * Stores the given address and data objects as they are passed in.
     */
    TnsDescription(TnsAddress address, ConnectData data, int positon) {
        this.address = address;
        this.data = data;
        this.position = positon;
    }

    /**
     * Return the desccription's position in the list.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Return the address for the descriptor
     */
    public TnsAddress getAddress() {
        return address;
    }

    /**
     * Return the data for the descriptor
     * @return the data for the descriptor
     */
    public ConnectData getData() {
        return data;
    }

    /**
     * Return a string representation of this object
     * A typical representation is in this format:
     *<br>(DESCRIPTION=(ADDRESS=
     *                  (PROTOCOL=tcp)
     *                  (PORT=1521)
     *                  (HOST=myserver))
     *<br> (CONNECT_DATA=(SERVICE_NAME=xe)(GLOBAL_NAME=xe)))
     * @param cid       the ConnectId object for this connection
     */
    public String format(ConnectId cid) {
        // Order matters: ConnectData leaves CONNECT_DATA open and ConnectId closes it, so cid must
        // follow data. The last parenthesis closes DESCRIPTION.
        return "(DESCRIPTION=" + address + data + cid + ")";
    }
}
