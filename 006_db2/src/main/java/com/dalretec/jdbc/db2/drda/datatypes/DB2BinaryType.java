/*
 * Defines a nullable type that reuses NumericType's setup and raises the inherited length and
 * sqlType by one each. resolveType returns this type for any binary flag, length and CCSID. Its
 * values are nullable decimal holders sized from the descriptor's length and scale.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataNullableDecimal;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaContext;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;

public final class DB2BinaryType extends NumericType {
    private static String footprint = "$Revision: #1 $"; //$NON-NLS-1$

    public DB2BinaryType(DrdaContext configuration) {
        super(configuration);
        // Each increment is relative to what the NumericType constructor set, so a change there
        // shifts these values too.
        length++;
        ((DrdaDataTypes) this).sqlType++;
        nullable = true;
    }

    /**
     * This type is used whatever the binary flag and CCSID are.
     */
    @Override
    public final DrdaDataTypes resolveType(boolean binaryValue,
                                           int length,
                                           int ccsid) {
        return this;
    }

    @Override
    public final DB2DataValue createValue(DrdaRequestState descriptor) {
        return new DB2DataNullableDecimal(((DrdaCodecSettings) owner.connection).baseConnection, descriptor.length, descriptor.scale);
    }
}
