/*
 * Describes a column type derived from DrdaBlob, with length and sqlType one above the parent's
 * values and streaming on.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.data.BlobData;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2base.BaseDriverContext;

public final class BlobType extends DrdaBlob {
    private static String
        revision = "$Revision: #1 $";

    public BlobType(DrdaConfig owner) {
        super(owner);
        length++;
        sqlType++;
        streamable = true;
    }

    @Override
    public final DB2DataValue createValue(DrdaColumnDescriptor column) {
        // The value is tied to both the driver connection and the owning config. The descriptor
        // passes nothing into it.
        return new BlobData(((BaseDriverContext)owner.driverContext).connection, owner);
    }
}
