/*
 * Describes a column type derived from DateType, with length and sqlType each one above the
 * parent's values and streaming on.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableStreamData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class BinaryType2 extends DateType {
    private static String
        revision = "$Revision: #1 $";

    public BinaryType2(DrdaConfig owner) {
        super(owner);
        // This increment builds on the value the DateType constructor left, so it must stay after
        // super.
        length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // Only the connection is passed, so the descriptor's length has no effect on the value
        // created.
        return new NullableStreamData(((BaseDriverContext)owner.driverContext).connection);
    }
}
