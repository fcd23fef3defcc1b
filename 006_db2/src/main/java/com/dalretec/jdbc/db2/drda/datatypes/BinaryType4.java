/*
 * Describes a column type derived from BinaryType3, with length and sqlType raised by one over the
 * parent's settings and streaming turned on.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.IndexedBoundNullableData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class BinaryType4 extends BinaryType3 {
    private static String
        revision = "$Revision: #1 $";

    public BinaryType4(DrdaConfig owner) {
        super(owner);
        length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // Each value is an IndexedBoundNullableData. Its size comes from the descriptor's length,
        // so the holder is bound to each column's declared length.
        return new IndexedBoundNullableData(((BaseDriverContext)owner.driverContext).connection, column.length);
    }
}
