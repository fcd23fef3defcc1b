package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.StreamNullableData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

/**
 * Nullable variant of {@link RealType}.
 */
public final class RealStreamType extends RealType {
    private static String revision = "$Revision: #1 $";

    /**
     * The constructor must run after super so the increments below act on the base type's codes.
     * Each code moves up by one to the nullable variant, and the nullable flag is set to match.
     */
    public RealStreamType(DrdaConfig config) {
        super(config);
        
        // make type nullable
        sqlSubtype++;
        sqlType++;
        nullable = true;
    }
    
    // an 8 byte value is looked up as type 11
    @Override
    public final DrdaDataTypes widen( boolean temp, int length, int precision ) {
        if ( length == 8 ) {
            return config.lookupType( 11 );
        } else {
            return this;
        }
    }

    /** Create a new DB2DataValue object of this type. */
    @Override
    public final DB2DataValue createData(DrdaColumnDescriptor desc) {
        // The data object is built per column, from the driver context's shared data
        // implementation.
        return new StreamNullableData(((BaseDriverContext)config.driverContext).db2DataImpl);
    }
}
