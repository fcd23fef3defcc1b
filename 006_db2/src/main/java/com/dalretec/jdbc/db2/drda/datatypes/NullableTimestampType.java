/*
 * Nullable form of TimestampType. The constructor raises the inherited sqlSubtype and sqlType by
 * one and sets nullable. createData returns a NullableTimestampData in place of the parent's
 * TimestampData.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableTimestampData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

/**
 * DRDA/DB2 Nullable TIMESTAMP datatype.
 */
public final class NullableTimestampType extends TimestampType {
    private static String revision = "$Revision: #1 $";

    public NullableTimestampType(DrdaConfig config) {
        super(config);
        
        // make this type nullable
        sqlSubtype++;
        sqlType++;
        // With nullable set, TimestampType.writeDescriptor writes sqlType unchanged, because the
        // one-step shift is already applied here.
        nullable = true;
    }

    /** Create a new DB2DataValue object of this type. */
    @Override
    public final DB2DataValue createData(DrdaColumnDescriptor desc) {
        return new NullableTimestampData(((BaseDriverContext)config.driverContext).db2DataImpl);
    }
}
