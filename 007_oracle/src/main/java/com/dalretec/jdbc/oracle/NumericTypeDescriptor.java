/*
 * Type descriptor extended with numeric precision, scale, radix, nullability and length.
 */
package com.dalretec.jdbc.oracle;

public class NumericTypeDescriptor extends DataTypeDescriptor {
  public int precision;
  public short scale;
  public short radix;
  public boolean nullable;
  public int maxLength;
}
