/*
 * Nullable form of VarcharBitDataType. The constructor raises the inherited sqlSubtype and sqlType
 * by one and sets nullable. createData chooses the value class from the inherited timeFormat
 * field, and both choices are sized to the column length.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.BoundNullableData;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.IndexedBoundNullableData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

/**
 * Nullable variant of {@link VarcharBitDataType}.
 */
public final class NullableDecimalType extends VarcharBitDataType {
    private static String revision = "$Revision: #1 $";
    
    public NullableDecimalType(DrdaConfig config) {
        super(config);
        
        // make the type nullable
        sqlSubtype++;
        sqlType++;
        nullable = true;
    }
    
    /** Create a new DB2DataValue object of this type. */
    @Override
    public final DB2DataValue createData(DrdaColumnDescriptor desc) {
        // A null timeFormat gives BoundNullableData. Any configured timeFormat gives
        // IndexedBoundNullableData instead.
        if (timeFormat == null) {
            return new BoundNullableData(((BaseDriverContext)config.driverContext).db2DataImpl, desc.length);
        } else {
            return new IndexedBoundNullableData(((BaseDriverContext)config.driverContext).db2DataImpl, desc.length);
        }
    }
}
