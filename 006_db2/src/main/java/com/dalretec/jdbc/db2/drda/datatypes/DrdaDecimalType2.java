/*
 * Describes a streamable column type derived from DrdaDecimalType, with length and sqlType one
 * above the parent's values. Its values keep the column's length and scale.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableScaledDecimalValue;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

public final class DrdaDecimalType2 extends DrdaDecimalType {
    private static String
        revision = "$Revision: #1 $";

    public DrdaDecimalType2(DrdaContext owner) {
        super(owner);
        length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    @Override
    public final DrdaDataTypes resolveType(boolean pick, int desired, int ccsid) {
        // pick alone decides the result: true returns type 17 and false returns this. desired and
        // ccsid are ignored.
        return pick ? owner.getDatatype(17) : this;
    }

    @Override
    public final DB2DataValue createValue(DrdaRequestState column) {
        // owner.connection must be a DrdaCodecSettings. The column's length and scale go into the
        // value holder, so each value carries its column's sizes.
        return new NullableScaledDecimalValue(((DrdaCodecSettings)owner.connection).baseConnection, column.length, column.scale);
    }
}
