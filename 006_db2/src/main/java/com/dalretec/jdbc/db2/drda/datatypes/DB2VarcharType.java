/*
 * Defines a nullable type derived from VargraphicType, with its DRDA and SQL type numbers each one
 * higher. Its values are indexed bound holders sized by the descriptor's length.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.IndexedBoundNullableData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class DB2VarcharType extends VargraphicType {

    private static String footprint = "$Revision: #1 $"; //$NON-NLS-1$

    public DB2VarcharType(DrdaConfig configuration) {
        super(configuration);
        // The increments apply to the values set by the VargraphicType constructor.
        drdaType++;
        ((DrdaDataTypes) this).sqlType++;
        nullable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor descriptor) {
        return new IndexedBoundNullableData(((BaseDriverContext)config.context).connection, descriptor.length);
    }
}
