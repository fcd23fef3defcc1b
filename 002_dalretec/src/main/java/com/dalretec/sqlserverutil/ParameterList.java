package com.dalretec.sqlserverutil;

import java.util.ArrayList;

/**
 * The parameters of a statement, in marker order, numbered from 0.
 */
public class ParameterList
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    private final ArrayList<Object> items = new ArrayList<Object>();

    public void add(Object parameter)
    {
        items.add(parameter);
    }

    public Object get(int index)
    {
        // Null parameters are kept; an index outside 0 to size() - 1 throws
        // IndexOutOfBoundsException.
        return items.get(index);
    }

    public int size()
    {
        return items.size();
    }
}
