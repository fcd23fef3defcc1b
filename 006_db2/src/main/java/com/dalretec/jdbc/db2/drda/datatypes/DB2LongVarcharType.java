/*
 * Defines a nullable type that starts from XmlType's settings and raises the inherited DRDA and
 * SQL type numbers by one each. Its createValue chooses between a byte holder and a character
 * stream for column data.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.BoundNullableData;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableStreamData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.sql.Types;

public final class DB2LongVarcharType extends XmlType {
    private static String footprint = "$Revision: #2 $"; //$NON-NLS-1$

    public DB2LongVarcharType(DrdaConfig configuration) {
        super(configuration);
        ((DrdaDataTypes) this).drdaType++;
        ((DrdaDataTypes) this).sqlType++;
        nullable = true;
    }

    /**
     * Creates the data value; the descriptor's encoding is used when it has one.
     */
    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor descriptor) {
        // The choice depends on this type's own jdbcType, not on the context's lobType. Types.BLOB
        // gives bound bytes; otherwise the value is a stream that uses the descriptor's encoding,
        // or defaultEncoding when that is null.
        if (jdbcType == Types.BLOB)
            return new BoundNullableData(((BaseDriverContext)config.context).connection, config);
        else if (descriptor.encoding != null)
            return new NullableStreamData(((BaseDriverContext)config.context).connection, config, descriptor.encoding);
        else {
            return new NullableStreamData(((BaseDriverContext)config.context).connection, config, defaultEncoding);
        }
    }
}
