package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableDateData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class DecimalType extends DecFloatType {
    private static String
        revision = "$Revision: #1 $";

    public DecimalType(DrdaConfig owner) {
        super(owner);
        ((DrdaDataTypes) this).length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // Values are held in NullableDateData, built without the column's length or scale.
        return new NullableDateData(((BaseDriverContext)owner.driverContext).connection);
    }
}
