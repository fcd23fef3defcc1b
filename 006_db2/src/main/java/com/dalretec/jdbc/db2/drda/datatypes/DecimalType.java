/*
 * Describes a streamable column type derived from DecFloatType. It is constructed from a
 * DrdaContext rather than a DrdaConfig, and its length and sqlType sit one above the parent's
 * values.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableDecimalValue;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

public final class DecimalType extends DecFloatType {
    private static String
        revision = "$Revision: #1 $";

    public DecimalType(DrdaContext owner) {
        super(owner);
        ((DrdaDataTypes) this).length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    /**
     * owner.connection must be a DrdaCodecSettings for the cast to succeed. Otherwise a
     * ClassCastException is thrown when a value is created.
     */
    @Override
    public final DB2DataValue createValue(DrdaRequestState column) {
        // Values are held in NullableDecimalValue, built without the column's length or scale.
        return new NullableDecimalValue(((DrdaCodecSettings) owner.connection).baseConnection);
    }
}
