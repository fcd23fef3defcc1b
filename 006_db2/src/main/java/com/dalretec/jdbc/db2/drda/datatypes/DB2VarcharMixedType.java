/*
 * Defines a nullable character type derived from AbstractCharType, with its DRDA and SQL type
 * numbers each raised by one. resolveType can hand a column over to another registered type
 * depending on its binary flag and CCSID. Values are indexed holders sized by the descriptor's
 * length.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.IndexedBoundNullableData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class DB2VarcharMixedType extends AbstractCharType {

    private static String footprint = "$Revision: #3 $"; //$NON-NLS-1$

    public DB2VarcharMixedType(DrdaConfig configuration) {
        super(configuration);
        drdaType++;
        ((DrdaDataTypes) this).sqlType++;
        nullable = true;
    }

    /**
     * Returns the type to use for the given binary flag and CCSID.
     */
    @Override
    public final DrdaDataTypes resolveType(boolean binaryValue, int length, int ccsid) {
        // Binary data always switches to type 41 before the CCSID is checked. CCSIDs 943, 1386 and
        // 1208 map to type 63, 1200 maps to type 57, and any other CCSID keeps this type. The
        // length argument is not used.
        if (binaryValue)
            return config.getType(41);

        switch (ccsid) {
            case 943:
            case 1386:
                return config.getType(63);
            case 1200:
                return config.getType(57);
            case 1208:
                return config.getType(63);
            default:
                return this;
        }
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor descriptor) {
        return new IndexedBoundNullableData(((BaseDriverContext)config.context).connection, descriptor.length);
    }
}
