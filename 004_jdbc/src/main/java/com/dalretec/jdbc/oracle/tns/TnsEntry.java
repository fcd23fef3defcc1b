package com.dalretec.jdbc.oracle.tns;

import java.util.ArrayList;

/*
 * Represents a hierarchical Oracle TNS salad NAME=VALUE, to NAME=VALUE entries.
 * Very simple parser - not much rechecking.
 */
public class TnsEntry {

    private static String footprint = "$Revision: #2 $";

    String name = null;
    ArrayList values = new ArrayList(); // of String

    /**
     * Create a new Node in this tree
     * @param  entry  the raw text entry to be parsed
     */
    TnsEntry(String entry) {
        // entry must contain '='; without it, substring throws StringIndexOutOfBoundsException.
        int epos = entry.indexOf('=');
        name = entry.substring(0,epos).trim();
        String value = entry.substring(epos+1).trim();
        // A value not starting with '(' is kept whole as the only value, so "PORT=1521" gives
        // "1521", and an empty value gives one empty string.
        if (value.equals("") || value.charAt(0) != '(') {
            values.add(value);
        } else {
            // Collects the text inside each top-level parenthesis pair: "(A=1)(B=(C=2))" gives
            // "A=1" and "B=(C=2)". Text between pairs is dropped, and an unclosed pair adds
            // nothing.
            int level = 0;
            int startpos = 0;
            for (int i = 0; i < value.length(); i++) {
                switch (value.charAt(i)) {
                    case '(':
                        if (++level == 1) {
                            startpos = i + 1;
                        }
                        break;
                    case ')':
                        if(--level == 0) {
                            String val = value.substring(startpos,i).trim();
                            values.add(val);
                        }
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Check to see if the name of a node matches the specified string.
     * Case-insensitive
     * @param name  the string to campare with the node name.
     * @return      <code>true</code> if the string matches the node name; otherwise,<code>false</code>
     */
    public boolean isName(String name) {
        return this.name.equalsIgnoreCase(name);
    }

    /**
     * Retrun a list of the values for this node.
     * @return  a list of the values for this node
     */
    public ArrayList getValues() {
        return values;
    }

    /**
     * Retrun the first value in the list
     * @return  the first value in the list
     */
    public String getFirstValue() {
        // Throws IndexOutOfBoundsException when there are no values; asBoolean and firstValueIs do
        // the same.
        return (String) values.get(0);
    }

    /**
     * Check to see if the first value for the node is  represented as a boolean, and return
     * the value.
     * If the first value is either <code>ON</code> or <code>YES</code> or <code>TRUE</code> then this methd will return true.
     * @return  <code>true</code> if the first value is either <code>ON</code> or <code>YES</code> or <code>TRUE</code>; otherwise,<code>false</code>.
     */
    public boolean asBoolean() {
        String st = (String) values.get(0);
        return (st.equalsIgnoreCase("ON") || st.equalsIgnoreCase("YES") || st.equalsIgnoreCase("TRUE"));
    }

    /**
     * Check to see if the first node matches a specific value (case insensitive)
     * @param value the value to check for
     * @return true if the first node is a match
     */
    public boolean firstValueIs(String value) {
        return ((String) values.get(0)).equalsIgnoreCase(value);
    }

    /*
     * Strip enclosing parenthesis if they exist
     */
    static String stripParens(String name) {
        name = name.trim();
        // Removes only one pair, and only when the text both starts with '(' and ends with ')'.
        if (name.length() > 1 && name.charAt(0) == '(' && name.charAt(name.length()-1) == ')') {
            name = name.substring(1,name.length()-1);
        }
        return name;
    }
}
