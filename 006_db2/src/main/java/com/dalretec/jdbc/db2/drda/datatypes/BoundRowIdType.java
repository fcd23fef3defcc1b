/*
 * Nullable form of RowIdType. The constructor raises the inherited length and sqlType by one and
 * sets nullable. createValue returns a NullableBinaryValue sized to the descriptor length, built
 * from the base connection of the owner's connection settings.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.NullableBinaryValue;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

/**
 * Nullable variant of {@link RowIdType}.
 */
public final class BoundRowIdType extends RowIdType {
    private static String revision = "$Revision: #1 $";

    public BoundRowIdType(DrdaContext config) {
        super(config);
        
    // make type nullable
        length++;
        sqlType++;
        nullable = true;
    }
    
    /** Create a new DB2DataValue object of this type. */
    @Override
    public final DB2DataValue createValue(DrdaRequestState desc) {
        return new NullableBinaryValue(((DrdaCodecSettings) owner.connection).baseConnection, desc.length);
    }
}
