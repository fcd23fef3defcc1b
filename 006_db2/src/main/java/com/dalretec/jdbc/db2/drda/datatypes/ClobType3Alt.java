/*
 * Describes a streamable column type derived from ClobType3, with length and sqlType one above the
 * parent's values. It builds NullableLocatorData bound to the connection and the owner config.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableLocatorData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class ClobType3Alt extends ClobType3 {
    private static String
        revision = "$Revision: #2 $";

    public ClobType3Alt(DrdaConfig owner) {
        super(owner);
        length++;
        sqlType++;
        streamable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // column.extraInfo is passed when set. When it is null, scaleLimit is passed in its place,
        // so the locator always gets one of the two.
        if (column.extraInfo != null) {
            return new NullableLocatorData(((BaseDriverContext)owner.driverContext).connection, owner, column.extraInfo);
        }
        else{
            return new NullableLocatorData(((BaseDriverContext)owner.driverContext).connection, owner, scaleLimit);
        }
    }
}
