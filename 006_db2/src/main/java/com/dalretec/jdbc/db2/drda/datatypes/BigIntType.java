/*
 * Describes a column type built on LongVarBinary's settings whose values are NullableLengthData
 * sized by column.length. Its constructor moves length and sqlType one step past the parent's
 * values, turns streaming on and caps maxBytes according to the server kind.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableLengthData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class BigIntType extends LongVarBinary {
    private static String
        revision = "$Revision: #1 $";

    public BigIntType(DrdaConfig config) {
        super(config);
        ((DrdaDataTypes) this).length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
        // maxBytes is 32700 when owner.isDb2Host390() is true and 32767 for every other server.
        if (owner.isDb2Host390())
            maxBytes = 32700;
        else
            maxBytes = 32767;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        return new NullableLengthData(((BaseDriverContext)owner.driverContext).connection, column.length);
    }
}
