package com.dalretec.mysqlutil;

/**
 * An ObjectList of rows, appended in turn and read back by 0-based index.
 */
public class RowList extends ObjectList
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public void append(Object row)
    {
        add(row);
    }


    public Object itemAt(int index)
    {
        // Throws IndexOutOfBoundsException for an index below 0 or not below size().
        return get(index);
    }
}
