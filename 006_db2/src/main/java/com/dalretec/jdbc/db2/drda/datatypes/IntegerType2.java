/*
 * Describes a streamable column type derived from IntegerType, with length and sqlType one above
 * the parent's values. It creates NullableTextData values.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableTextData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class IntegerType2 extends IntegerType {
    private static String
        revision = "$Revision: #1 $";

    public IntegerType2(DrdaConfig owner) {
        super(owner);
        length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // Only the connection is passed, so neither the descriptor's length nor its other settings
        // shape the value.
        return new NullableTextData(((BaseDriverContext)owner.driverContext).connection);
    }
}
