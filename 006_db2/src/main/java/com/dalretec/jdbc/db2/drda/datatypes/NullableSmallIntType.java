/*
 * Nullable form of SmallIntType. The constructor raises the inherited sqlSubtype and sqlType by
 * one and sets nullable. createData returns a NullableSmallIntData, which takes no length
 * argument, from the driver context's data implementation.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableSmallIntData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

/**
 * Nullable SMALLINT datatype.
 */
public final class NullableSmallIntType extends SmallIntType {
    private static String revision = "$Revision: #1 $";
    
    public NullableSmallIntType(DrdaConfig config) {
        super(config);
        // make type nullable
        sqlSubtype++;
        sqlType++;
        // Being nullable stops descriptor writers that check this flag from adding one to sqlType
        // again.
        nullable = true;
    }
    
    /** Create a new DB2DataValue object of this type. */
    @Override
    public final DB2DataValue createData(DrdaColumnDescriptor desc) {
        return new NullableSmallIntData(((BaseDriverContext)config.driverContext).db2DataImpl);
    }
}
