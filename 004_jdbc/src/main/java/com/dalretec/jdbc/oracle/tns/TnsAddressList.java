package com.dalretec.jdbc.oracle.tns;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The addresses of one DESCRIPTION (or ADDRESS_LIST) with its CONNECT_DATA and its LOAD_BALANCE,
 * FAILOVER and SOURCE_ROUTE flags. Nested ADDRESS_LISTs are flattened into the address list.
 */
public class TnsAddressList {
    /**
     * A version tag only; the parsing below never reads it.
     */
    private static String footprint = "$Revision:   1.0.0.0  $";

    private ArrayList addresses = new ArrayList();   // of TnsAddress
    private ConnectData data;
    // Within a DESCRIPTION, addresses are tried in order and all of them by default.
    private boolean failover = true;
    private boolean loadBalance = false;
    private boolean sourceRoute = false;

    /**
     * Parses the children of a DESCRIPTION or ADDRESS_LIST entry; other names are skipped.
     */
    TnsAddressList(TnsEntry node) {
        ArrayList values = node.getValues();
        for (int i = 0; i < values.size(); i++) {
            // Each child value is held as raw text and parsed again here as an entry of its own.
            TnsEntry next = new TnsEntry((String) values.get(i));
            if (next.isName("ADDRESS")) {
                addresses.add(new TnsAddress(next));
            } else if (next.isName("ADDRESS_LIST")) {
                // A nested list gives only its addresses. Its own CONNECT_DATA and its FAILOVER,
                // LOAD_BALANCE and SOURCE_ROUTE flags are dropped, so this list's settings apply
                // to them.
                addresses.addAll(new TnsAddressList(next).getAddresses());
            } else if (next.isName("CONNECT_DATA")) {
                data = new ConnectData(next);
            } else if (next.isName("FAILOVER")) {
                failover = next.asBoolean();
            } else if (next.isName("LOAD_BALANCE")) {
                loadBalance = next.asBoolean();
            } else if (next.isName("SOURCE_ROUTE")) {
                sourceRoute = next.asBoolean();
            }
        }
        // If CONNECT_DATA is given more than once, the last one wins.
        if (data == null) {
            // Without CONNECT_DATA the defaults apply (SID ORCL); an unset server mode cannot fail.
            try {
                data = new ConnectData(null, null, null, null, null);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
    }

    /** The TnsAddress objects of this list. */
    public ArrayList getAddresses() {
        return addresses;
    }

    /**
     * Adds one TnsDescription per address to the list. With load balancing the first address
     * rotates with the number of connect attempts; without failover only that first address is
     * added; with source route nothing is added.
     */
    void addAddresses(int connectAttempts, ArrayList list) {
        int count = addresses.size();
        if (sourceRoute || count == 0) {
            return;
        }
        // For example, with 3 addresses and 4 connect attempts, start is 1 and the order is 1, 2,
        // 0. Each attempt moves the first address on by one.
        int start = loadBalance ? connectAttempts % count : 0;
        // Without failover, only the address at start is added, which is still rotated when load
        // balancing.
        int stop = failover ? count : 1;
        for (int i = 0; i < stop; i++) {
            int at = (start + i) % count;
            // The index passed is the address's place in this list, not its place in the order
            // tried.
            list.add(new TnsDescription((TnsAddress) addresses.get(at), data, at));
        }
    }
}
