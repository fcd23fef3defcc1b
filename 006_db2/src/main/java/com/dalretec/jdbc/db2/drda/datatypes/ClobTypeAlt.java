/*
 * Describes a streamable column type derived from ClobType2, with length and sqlType one above the
 * parent's values. It builds NullableLocatorData, and resolveType can redirect it to another of
 * the owner's types by ccsid.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.NullableLocatorData;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class ClobTypeAlt extends ClobType2 {
    private static String
        revision = "$Revision: #2 $";


    public ClobTypeAlt(DrdaConfig owner) {
        super(owner);
        length++;
        sqlType++;
        streamable = true;
    }

    @Override
    public final DrdaDataTypes resolveType(boolean pick, int desired, int ccsid){
        // Only ccsid is read, so pick and desired have no effect here. Ccsid 1200 gives type 205,
        // 1208 gives type 207, and any other ccsid keeps this type.
        switch(ccsid) {
            case 1200:
                return owner.getDatatype(205);
            case 1208:
                return owner.getDatatype(207);
            default:
                return this;
        }
    }
    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // extraInfo from the descriptor wins when non-null. Otherwise scaleLimit is used, as in
        // the other locator types.
        if (column.extraInfo != null) {
            return new NullableLocatorData(((BaseDriverContext)owner.driverContext).connection, owner, column.extraInfo);
        }
        else{
            return new NullableLocatorData(((BaseDriverContext)owner.driverContext).connection, owner, scaleLimit);
        }

    }
}
