package com.dalretec.jdbc.oracle.tns;

import com.dalretec.jdbc.oraclebase.Binder;

import java.sql.SQLException;
import java.util.ArrayList;

// Wrapper for the TnsAddressList objects.

public class DescriptionList {

    private static String footprint = "$Revision: #1 $";
    /**Contains attributes FAILOVER, LOAR_BALANCE etc.,*/
    private boolean failover = true;
    private boolean loadBalance = true;
    private boolean sourceRoute = false;
    private ArrayList descriptions = new ArrayList();

    /*
     * static factory method for creating an instance of this class
     */
    static DescriptionList parse(String name, String connectString, Binder binder) throws SQLException {
        // DESCRIPTION_LIST gives one TnsAddressList per DESCRIPTION child. A bare DESCRIPTION
        // gives a one-element list with failover and load balance on. Anything else throws error
        // 7024.
        DescriptionList list = null;
        TnsEntry tns = new TnsEntry(connectString);
        if (tns.isName("DESCRIPTION_LIST")) {
            list = new DescriptionList(tns);
        } else if (tns.isName("DESCRIPTION")) {
            TnsAddressList addresses = new TnsAddressList(tns);
            list = new DescriptionList(addresses);
        } else {
            SQLException se = binder.createException(7024, new String[]{name}, "08001");
            throw se;
        }
        return list;
    }

    /*
     * constructor
     */
    DescriptionList(TnsAddressList addresses) {
        descriptions.add(addresses);
    }

    /*
     * Constructor
     * This TnsEntry may represent a combination of leaf-node addresses and a list of TnsAddressLists for each
     * level under it.  For now TnsAddressLists are all that are passed around -- they serve as the main container of all the TnsAddress objects.
     */
    DescriptionList(TnsEntry node) {
        // Other child names are ignored. Flag values other than ON, YES or TRUE count as false.
        ArrayList values = node.getValues();
        int stop = values.size();
        for (int it = 0; it < stop; it++) {
            TnsEntry next = new TnsEntry((String) values.get(it));

            //  DESCRIPTION?
            if (next.isName("DESCRIPTION")) {
                TnsAddressList a = new TnsAddressList(next);
                descriptions.add(a);
                continue;
            }

            //  FAILOVER?
            if (next.isName("FAILOVER")) {
                failover = next.asBoolean();
                continue;
            }

            //  LOAD_BALANCE?
            if (next.isName("LOAD_BALANCE")) {
                loadBalance = next.asBoolean();
                continue;
            }

            //  SOURCE_ROUTE?
            if (next.isName("SOURCE_ROUTE")) {
                sourceRoute = next.asBoolean();
                continue;
            }
        }
    }


    /**
     * Add the addresses of the descriptions to the given list, honoring the
     * load balance, failover and source route settings.
     *
     * @param connectAttempts the number of connect attempts, used to pick the starting description
     * @param descriptions    the list that receives the addresses
     * @param connectString   the connect string, used in the error message
     * @param binder          used to create error messages
     * @throws java.sql.SQLException if no address was added
     */
    public void resolve(int connectAttempts, ArrayList descriptions, String connectString, Binder binder) throws SQLException {
        // If source route, no addresses are added.
        if (sourceRoute) {
            // Returning here also skips the empty-result check, so no error is raised.
            return;
        }

        //
        // Loop through the list.  Start at a rotating position if
        // the loadBalance flag is set.
        //
        int ix = 0;
        int move = 0;
        int listSize = this.descriptions.size();
        if (loadBalance) {
            // With load balancing, the start rotates with the attempt count: 5 attempts over 3
            // descriptions start at index 2, then visit 0 and 1.
            move = connectAttempts % listSize;
        }
        int it = move;
        do {
            // this.descriptions holds the TnsAddressList entries; the descriptions parameter is
            // the output list.
            TnsAddressList temp = (TnsAddressList) this.descriptions.get(it);
            int initialSize = descriptions.size();

            temp.addAddresses(connectAttempts, descriptions);

            // With failover every description is visited; without it, the loop stops at the first
            // description that added addresses.
            if (failover || initialSize == descriptions.size()) {
                if (it + 1 == listSize) {
                    it = 0;
                } else {
                    it++;
                }
                // ix counts visits, so each description is tried at most once.
                ix = ix + 1;
            } else {
                break;
            }
        } while (ix < listSize);

        // Checks the whole output list, so entries already present before the call prevent the
        // error.
        if (descriptions.size() == 0) {
            SQLException se = binder.createException(7024, new String[]{connectString}, "08001");
            throw se;
        }
    }


}
