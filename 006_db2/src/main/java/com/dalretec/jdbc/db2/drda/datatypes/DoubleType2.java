/*
 * Describes a streamable column type derived from DoubleType that creates SimpleNullableDataAlt
 * values. It switches to another registered type only when resolveType is asked for desired value
 * 4.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.SimpleNullableDataAlt;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class DoubleType2 extends DoubleType {
    private static String
        revision = "$Revision: #1 $";

    public DoubleType2(DrdaConfig owner) {
        super(owner);
        length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    @Override
    public final DrdaDataTypes resolveType(boolean pick, int desired, int ccsid) {
        // Only desired is read, so pick and ccsid never matter. For example, desired 4 returns
        // type 13, while desired 8 returns this.
        if  (desired == 4){
            return owner.getDatatype(13);
        }
        return this;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // The value holder is built from the connection alone, so the descriptor does not size it.
        return new SimpleNullableDataAlt(((BaseDriverContext)owner.driverContext).connection);
    }

}
