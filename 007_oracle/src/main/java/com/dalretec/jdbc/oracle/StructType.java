/*
 * Type descriptor flagged as a struct, reporting SQL type 2002 as java.sql.Struct, starting with
 * an empty element list.
 */
package com.dalretec.jdbc.oracle;

import java.util.ArrayList;

/*
 *
 * StructType : Type descriptor for OBJECT.
 */
public class StructType extends DataTypeDescriptor {

  public ArrayList elements; 

  public StructType() {
    isStruct = true;
    isArray = false;
    sqlType = 2002;
    javaClassName = "java.sql.Struct";
    sqlTypeName = "OBJECT";   
    elements = new ArrayList();
  }
}
