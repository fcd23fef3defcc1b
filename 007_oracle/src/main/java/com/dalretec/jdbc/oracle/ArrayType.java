/*
 * Type descriptor flagged as an array, reporting SQL type 2003 as java.sql.Array, with its element
 * type.
 */
package com.dalretec.jdbc.oracle;

/*
 *
 * ArrayType : Type descriptor for ARRAY.
 */
public class ArrayType extends DataTypeDescriptor {

  public DataTypeDescriptor elementType;

  public ArrayType() {
    isArray = true;
    isStruct = false;
    sqlType = 2003;
    sqlTypeName = "ARRAY";
    javaClassName = "java.sql.Array";
  }
}
