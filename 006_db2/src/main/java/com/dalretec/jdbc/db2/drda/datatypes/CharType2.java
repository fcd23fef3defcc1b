/*
 * Describes a streamable column type derived from VarcharType that builds IndexedBoundNullableData
 * sized by column length. Through resolveType it can hand back another type registered with the
 * owner.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.IndexedBoundNullableData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class CharType2 extends VarcharType {
    private static String
        revision = "$Revision: #2 $";

    public CharType2(DrdaConfig owner) {
    super(owner);
    length++;
    ((DrdaDataTypes) this).sqlType++;
    streamable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column){
        return new IndexedBoundNullableData(((BaseDriverContext)owner.driverContext).connection, column.length);
    }

    @Override
    public final DrdaDataTypes resolveType(boolean pick, int desired, int ccsid){
        // pick overrides everything. Otherwise ccsid 1200 or 1386 gives type 57 and any other
        // ccsid keeps this type, so ccsid 1208 returns this. desired is never read.
        if (pick) return owner.getDatatype(41);
        return  (ccsid == 1200 || ccsid == 1386)? owner.getDatatype(57) : this;
    }
}
