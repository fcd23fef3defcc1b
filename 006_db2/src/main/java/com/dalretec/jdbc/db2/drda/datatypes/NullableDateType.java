/*
 * Nullable form of DateType. The constructor raises the inherited sqlSubtype and sqlType by one
 * and sets nullable. createData returns a NullableDateData, which takes no length argument, from
 * the driver context's data implementation.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableDateData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

/**
 * DRDA/DB2 Nullable DATE datatype.
 */
public final class NullableDateType extends DateType {
    private static String revision = "$Revision: #1 $";

    public NullableDateType(DrdaConfig config) {
        super(config);
        
        // make this type nullable
        sqlSubtype++;
        sqlType++;
        // Being nullable stops descriptor writers that check this flag from adding one to sqlType
        // again.
        nullable = true;
    }

    /** Create a new DB2DataValue object of this type. */
    @Override
    public final DB2DataValue createData(DrdaColumnDescriptor desc) {
        return new NullableDateData(((BaseDriverContext)config.driverContext).db2DataImpl);
    }
}
