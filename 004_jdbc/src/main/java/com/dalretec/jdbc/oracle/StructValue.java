/*
 * Wraps an object-type value whose attribute values sit in columns, one per attribute of the
 * StructTypeDescriptor, and exposes them as a ColumnResultSet. A lazy instance leaves columns
 * null, so getSize reports 0 until columns is filled.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.ColumnResultSet;
import com.dalretec.jdbc.oraclebase.OracleObjectBase;
import com.dalretec.jdbc.oraclebase.BaseAccessor;

import java.sql.SQLException;

public class StructValue extends OracleObjectBase {

  private static String footprint = "$Revision: #1 $";

  public BaseAccessor columns[];
  StructTypeDescriptor descriptor;

  public StructValue(StructTypeDescriptor descriptor, boolean lazy, BaseConnection connection) {
    this.descriptor = descriptor;
    if ( lazy ) {
      this.lazy = true;
    } 
    else {
      columns = new BaseAccessor[descriptor.attributes.size()];
    }
    // Type code 23 is set for every instance, before initialize runs.
    this.typeCode = 23;
    this.initialize(connection);
  }

  @Override
  public int getTypeCode(int idx) {
    // Reads from the descriptor, so it answers even while columns is null.
    return ((AttributeDescriptor)descriptor.attributes.get(idx)).sqlType;
  }

  @Override
  public Object toResultSet() throws SQLException {
    return new ColumnResultSet(connection, this);
  }

  @Override
  public int getSize() {
    if ( columns == null ) {
      return 0;
    } 
    else {
      return columns.length;
    }
  }

  @Override
  public BaseAccessor getColumn(int idx) throws SQLException {
    return columns[idx];
  }

  @Override
  public String getTypeName() {
    return descriptor.schemaName + "." + descriptor.typeName;
  }
  
}
