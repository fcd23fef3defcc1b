/*
 * Holds the common description of a type in plain fields, which subclasses such as the array and
 * struct descriptors set in their constructors.
 */
package com.dalretec.jdbc.oracle;

public class TypeDescriptor {

    private static String footprint = "$Revision: #1 $";

    public String description;

    public boolean isArray;
    public boolean isStruct;

    public int sqlType;
    public byte[] defaultValue;

    protected String schemaName;
    public String ownerName;
    public String typeName;
    public String javaClassName;
}
