package com.dalretec.jdbc.db2base;

/**
 * The request side's context, handed to each type handler as it writes a value or a descriptor.
 */
public class DrdaWriteContext {
    /**
     * The class has no fields, so a handler can keep nothing here between values.
     */
    private static String footprint = "$Revision:   1.0.0.0  $";
}
