/*
 * Defines a nullable type derived from BlobLocatorType, with its DRDA and SQL type numbers each
 * one higher. Its values are always bound nullable byte holders on the context's connection,
 * whatever the descriptor holds.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.BoundNullableData;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public class DB2FixedCharType extends BlobLocatorType {
    private static String footprint = "$Revision: #2 $"; //$NON-NLS-1$

    public DB2FixedCharType(DrdaConfig configuration) {
        super(configuration);
        drdaType++;
        sqlType++;
        nullable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor descriptor) {
		return new BoundNullableData(((BaseDriverContext)config.context).connection, config);
	}
}
