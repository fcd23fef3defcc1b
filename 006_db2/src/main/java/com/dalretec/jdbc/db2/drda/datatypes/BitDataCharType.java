/*
 * Describes a column type derived from DrdaCharForBitData, with length and sqlType one above the
 * parent's values and streaming on. The kind of value holder it builds depends on whether
 * lengthLimit is set.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableLengthData;
import com.dalretec.jdbc.db2.data.IndexedBoundNullableData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class BitDataCharType extends DrdaCharForBitData {
    private static String
        revision = "$Revision: #1 $";

    public BitDataCharType(DrdaConfig config) {
        super(config);
        ((DrdaDataTypes) this).length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // A null lengthLimit gives NullableLengthData, and any other value gives
        // IndexedBoundNullableData. Both are sized by column.length, so only the holder class
        // changes.
        if (lengthLimit == null) {
            return new NullableLengthData(((BaseDriverContext)owner.driverContext).connection, column.length);
        }
        else {
            return new IndexedBoundNullableData(((BaseDriverContext)owner.driverContext).connection, column.length);
        }
    }
}
