package com.dalretec.jdbc.oracle;

/**
 * A value of a user-defined type (type code 172): it needs its type descriptor before it can read
 * its bytes.
 */
public interface OpaqueValue {
    /**
     * Set before the value's bytes are read; the statement reading the value supplies it.
     */
    void setTypeDescriptor(TypeDescriptor descriptor);

    TypeDescriptor getTypeDescriptor();

    /** True when the type is XMLTYPE. */
    boolean isXmlType();
}
