package com.dalretec.jdbc.oracle.tns;

import com.dalretec.jdbc.oraclebase.Binder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;

/*
 * handles opening and reading the tnsnames.ora Oracle file.
 */

public class TnsNamesReader {

    private static String footprint = "$Revision: #1 $";

    private BufferedReader  reader = null;
    private FileInputStream stream = null;

    /**
     * Read the named entry from a tnsnames file and parse it.
     * @param name     the entry name
     * @param file     the tnsnames filename
     * @param binder   used to facilicate generation of error messages.
     * @throws java.sql.SQLException on error
     */

    public static DescriptionList load (final String name, final String file, final Binder binder) throws SQLException {
        try{
            // Reads the file inside a privileged block. run throws only SQLException as a checked
            // exception, so the cast of the wrapped exception holds.
            return (DescriptionList) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws SQLException {
                    TnsNamesReader reader = new TnsNamesReader();
                    String connectString = null;
                    try {
                        reader.open (file, binder);
                        connectString = reader.readValue (file, name, binder);
                        return DescriptionList.parse(name, connectString, binder);
                    } finally {
                        // Closes the file whether or not the entry was found.
                        reader.close();
                    }
                }
            });
        }catch (PrivilegedActionException e){
            throw (SQLException)e.getException();
        }
    }


    /**
     * Any failure to open, such as a missing file, becomes error 7022 naming the file.
     */
    private final void open (String file, Binder binder) throws SQLException   {
        try {
            stream = new FileInputStream(file);
            reader = new BufferedReader (new InputStreamReader (stream));
        } catch (Exception se) {
            throw binder.createException (7022, new String[] {file}, "08001");
        }
    }

    /**
     * Closes the reader before the stream and ignores IOException. The fields are nulled, so a
     * second call does nothing.
     */
    private final void close () {
        try {
            if (null != reader) {
                reader.close();
                reader = null;
            }
            if (null != stream) {
                stream.close();
                stream = null;
            }
        } catch (IOException ioe) {
        }
    }

    /**
     * Finds the first line whose text before '=' matches name, ignoring case, and joins it with
     * its continuation lines.
     */
    private final String readValue (final String file, String name, Binder binder) throws SQLException {
        boolean done;
        done = false;
        // sb collects the value after '=' plus its continuation lines. Outer parentheses are
        // stripped on return, so "(DESCRIPTION=...)" becomes "DESCRIPTION=...", as
        // DescriptionList.parse expects.
        StringBuilder sb = new StringBuilder();
        try {
            do {
                String line = reader.readLine();
                if (line == null) {
                    // Reaching end of file before the entry is found throws error 7023.
                    throw binder.createException (7023, new String[] {name}, "08001");
                }

                // Skip comments, empty lines and lines that do not start a new entry.
                if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '(' || line.charAt(0) == ')' || Character.isWhitespace(line.charAt(0))) {
                    continue;
                }

                // If this is our entry, read it.
                int loc = line.indexOf('#');
                // A trailing '#' comment is cut off before the name is compared.
                if (loc != -1) {
                    line = line.substring(0, loc);
                }
                int split = line.indexOf('=');
                if (split == -1 || !name.equalsIgnoreCase(line.substring(0, split).trim())) {
                    continue;
                }

                // Start on the connect string if this is our entry.
                sb.append(line.substring(split + 1));
                boolean more = false;
                do {
                    line = reader.readLine();
                    if (line == null) {
                        // End of file inside the entry ends it with what has been collected so
                        // far.
                        done = true;
                        break;
                    }

                    // Skip empty and comment lines.
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        continue;
                    }
                    int where = line.indexOf('#');
                    if (where != -1) {
                        line = line.substring(0, where);
                    }

                    // Append this line if a continuation line, begins on indented, or () chars.
                    if (Character.isWhitespace(line.charAt(0)) || line.charAt(0) == '(' || line.charAt(0) == ')') {
                        sb.append(line);
                    } else {
                        // A line starting in column one begins another entry, so it ends this one
                        // and is not appended.
                        more = true;
                    }
                } while (!more);
                done = true;
            } while (!done);
        } catch (IOException ioe) {
            throw binder.createException(7021, new String[]{file}, "08001");
        }

        // Return the connect string.
        return TnsEntry.stripParens(sb.toString());
    }

}
