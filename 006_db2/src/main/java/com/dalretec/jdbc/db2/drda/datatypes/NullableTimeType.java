package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableDataA;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

/**
 * DRDA/DB2 nullable TIME datatype.
 */
public final class NullableTimeType extends TimeType {
    private static String revision = "$Revision: #1 $";

    /**
     * The nullable codes are derived by adding one to the base TIME codes set in super. The
     * nullable flag then keeps writeDescriptor from adding another one.
     */
    public NullableTimeType(DrdaContext config) {
        super(config);
        
        // make this type nullable
        sqlSubtype++;
        sqlType++;
        nullable = true;
    }

    /** Create a new DB2DataValue object of this type. */
    @Override
    public final DB2DataValue createValue(DrdaRequestState desc) {
        // This holder takes no descriptor length, so desc is unused here.
        return new NullableDataA(((DrdaCodecSettings)owner.connection).baseConnection);
    }
}
