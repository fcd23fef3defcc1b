package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.BoundNullableData;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

/**
 * Nullable variant of {@link RowIdType}.
 */
public final class BoundRowIdType extends RowIdType {
    private static String revision = "$Revision: #1 $";

    /**
     * The codes are bumped after super has set them, so the base and bound types stay one apart.
     * The nullable flag also stops writeDescriptor from adding one to the type byte again.
     */
    public BoundRowIdType(DrdaConfig config) {
        super(config);
        
    // make type nullable
        sqlSubtype++;
        sqlType++;
        nullable = true;
    }
    
    /** Create a new DB2DataValue object of this type. */
    @Override
    public final DB2DataValue createData(DrdaColumnDescriptor desc) {
        // The holder is sized from the descriptor length, so setDescriptor must have run on desc
        // first.
        return new BoundNullableData( ((BaseDriverContext)config.driverContext).db2DataImpl, desc.length);
    }
}
