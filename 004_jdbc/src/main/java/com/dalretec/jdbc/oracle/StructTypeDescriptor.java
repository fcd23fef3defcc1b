/*
 * Describes an object type: the constructor sets the struct flags, SQL type STRUCT, Java class
 * name and type name, and starts an empty attributes list.
 */
package com.dalretec.jdbc.oracle;

import java.sql.Types;
import java.util.ArrayList;

public class StructTypeDescriptor extends TypeDescriptor {

    private static String footprint = "$Revision: #1 $";

    public ArrayList attributes;

    public StructTypeDescriptor() {
        isStruct = true;
        isArray = false;
        sqlType = Types.STRUCT;
        javaClassName = "java.sql.Struct";
        typeName = "OBJECT";
        attributes = new ArrayList();
    }
}
