package com.dalretec.jdbc.mysqlbase;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds a column's 1-based index by its label (then by its name), ignoring case; the first of
 * several equal labels wins.
 */
public class ColumnMapping
{
    private static String footprint = "$Revision:   1.0.0.0  $";
    private final Map<String, Integer> byName = new HashMap<String, Integer>();

    public ColumnMapping(BaseColumn[] columns)
    {
        // Both loops run from the last column to the first, so among equal keys the earliest
        // column is put last and wins.
        for (int i = columns.length - 1; i >= 0; i--)
            if (columns[i].resultColumnName != null)
                byName.put(columns[i].resultColumnName.toLowerCase(), i + 1);
        // Labels are put after names, so a label replaces a different column's name that matches
        // it.
        for (int i = columns.length - 1; i >= 0; i--)
            if (columns[i].columnLabel != null)
                byName.put(columns[i].columnLabel.toLowerCase(), i + 1);
    }

    public int findColumn(String name) throws SQLException
    {
        // Keys are lowercased both when stored and when looked up, so "ID" finds a column labelled
        // "id".
        Integer i = byName.get(name.toLowerCase());
        if (i == null)
            throw new SQLException("There is no column named " + name + ".", "42S22");
        return i;
    }
}
