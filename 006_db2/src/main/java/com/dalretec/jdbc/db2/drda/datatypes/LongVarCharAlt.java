/*
 * Describes a streamable column type derived from LongVarChar, with length and sqlType one above
 * the parent's values. It builds IndexedBoundNullableData sized by column length and can redirect
 * to another owner type through resolveType.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.IndexedBoundNullableData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class LongVarCharAlt extends LongVarChar {
    private static String
        revision = "$Revision: #2 $";

    public LongVarCharAlt(DrdaConfig owner) {
        super(owner);
        length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    /**
     * desired is not read here, so two calls that differ only in desired resolve to the same type.
     */
    @Override
    public final DrdaDataTypes resolveType(boolean pick, int desired, int ccsid){
        // pick is checked before the ccsid. Ccsid 1200 and 1386 map to datatype 59, 1208 maps
        // to 65, and any other value keeps this type.
        if (pick) return owner.getDatatype(43);
        switch(ccsid) {
            case 1200:
                return owner.getDatatype(59);
            case 1208:
                return owner.getDatatype(65);
            case 1386:
                return owner.getDatatype(59);
            default:
                return this;
        }
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // The holder is sized by the descriptor's length, so each column gets a holder bound to
        // its own declared length.
        return new IndexedBoundNullableData(((BaseDriverContext)owner.driverContext).connection, column.length);
    }
}
