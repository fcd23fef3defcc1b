/*
 * Describes an array type: the constructor sets the inherited flags, SQL type ARRAY, type name and
 * Java class name, and elementType holds another TypeDescriptor.
 */
package com.dalretec.jdbc.oracle;

import java.sql.Types;

public class ArrayTypeDescriptor extends TypeDescriptor {

    private static String footprint = "$Revision: #1 $";

    public TypeDescriptor elementType;

    public ArrayTypeDescriptor() {
        isArray = true;
        isStruct = false;
        sqlType = Types.ARRAY;
        typeName = "ARRAY";
        javaClassName = "java.sql.Array";
    }
}
