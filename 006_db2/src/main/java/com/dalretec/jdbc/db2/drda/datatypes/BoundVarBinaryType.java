/*
 * Nullable form of VarBinaryType that keeps all of the parent's read, write and descriptor logic.
 * The constructor raises the inherited sqlSubtype and sqlType by one and marks the type nullable.
 * createData returns a BoundNullableData sized to the column length.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.BoundNullableData;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

/** Nullable BOUND VARBINARY datatype. */
public final class BoundVarBinaryType extends VarBinaryType {
    private static String revision = "$Revision: #1 $";
    
    public BoundVarBinaryType(DrdaConfig config) {
        super(config);
        
    // make type nullable
        sqlSubtype++;
        sqlType++;
        // With nullable set, the parent's writeDescriptor writes sqlType as is, since the one-step
        // shift is already applied here.
        nullable = true;
    }

    /** Create a new DB2DataValue object of this type. */
    @Override
    public final DB2DataValue createData(DrdaColumnDescriptor desc) {
        return new BoundNullableData(((BaseDriverContext)config.driverContext).db2DataImpl, desc.length);
    }
}
