package com.dalretec.mysqlutil;

import java.util.ArrayList;

/**
 * A list of objects in the order they were added.
 */
public class ObjectList extends ArrayList<Object>
{
    /**
     * This class adds no behaviour to ArrayList; subclasses such as RowList add named accessors.
     */
    private static String footprint = "$Revision:   1.0.0.0  $";
}
