package com.dalretec.jdbc.oracle;

/*
 *
 * DataTypeDescriptor : Base of the type information descriptor
 */
public class DataTypeDescriptor {
  /**
   * Plain field holder; subclasses set the array and struct flags and the SQL type in their
   * constructors.
   */
  public boolean isArray;
  public boolean isStruct;
  public int sqlType;
  public byte[] bytes;
  public String schemaName;
  public String javaClassName;
  public String sqlTypeName;
  protected String baseName;
  public String fullName;
}
