/*
 * Describes a streamable column type derived from CharType, with length and sqlType one above the
 * parent's values. It creates IndexedBoundNullableData by column length and can redirect to
 * another owner type through resolveType.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.IndexedBoundNullableData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class SmallIntType2 extends CharType {
    private static String
        revision = "$Revision: #2 $";

    public SmallIntType2(DrdaConfig owner) {
    super(owner);
        length++;
        ((DrdaDataTypes) this).sqlType++;
        streamable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // Each holder is bound to the descriptor's length, so columns of different lengths get
        // differently sized holders.
        return new IndexedBoundNullableData(((BaseDriverContext)owner.driverContext).connection, column.length);
    }

    @Override
    public final DrdaDataTypes resolveType(boolean pick, int desired, int ccsid){
        // pick gives 43, ccsid 1200 gives 59, and 1208 or 1386 give 65.
        if (pick) return owner.getDatatype(43);
        switch(ccsid) {
            case 1200:
                return owner.getDatatype(59);
            case 1208:
                return owner.getDatatype(65);
            case 1386:
                return owner.getDatatype(65);
            default:
                return this;
        }
    }
}
