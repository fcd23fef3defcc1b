/*
 * Holds one boolean value for DRDA transfer. Both read methods decode it through the request
 * state's data type into the public value field. The parameter read also passes the value to
 * meta.dbInfo when that holder is a different object. writeParameterData sends the null indicator
 * and, only when the value is not null, the boolean.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CcsidConverter;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.DrdaOutputStream;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValueBase;

import java.sql.SQLException;

/**
 * This class contains a database value.
 */
public class ScalarData extends DataValueBase implements DB2DataValue {

    private static String revision = "$Revision: #1 $";

    public boolean value;


    public ScalarData(BaseConnection base) {
        // matchesType accepts type 9 as well as the stored dataType.
        super(9, 60, base);
    }


    public void flush() throws SQLException {
        // not implemented
    }

    public void readRowData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState descr) throws SQLException, DRDAProtocolException {
        value = descr.dataType.readBoolean(reader, descr);
    }
    public void readParameterData(DrdaOverflowReader request, DrdaPacketReader reader, DrdaRequestState meta)
        throws SQLException, DRDAProtocolException {

        value = meta.dataType.readBoolean(reader, meta);
        // When dbInfo already holds this object, its value field is already current, so setValue
        // is skipped.
        if (meta.dbInfo.getObject() != this) {
            meta.dbInfo.setValue(value);
        }
    }
    public final void writeParameterData(DrdaOverflowReader request, DrdaOutputStream writer, DrdaRequestState meta)
        throws SQLException, DRDAProtocolException {
        // When writeBoolean reports true for the null flag, no value follows.
        if(DrdaDataTypes.writeBoolean(writer, this.nullFlag)) {
          return;
        }
        meta.dataType.writeBooleanValue(request, writer, meta, value);
    }
//  Implements DB2DataValue interface


    public final int getLength() throws SQLException {
        // not implemented
        return 1;
    }

    public final int convertStream(CcsidConverter encoder) throws SQLException {
        // not implemented
        return 1;
    }

    public final boolean hasStream() {
        // not implemented
        return false;
    }


    public void rejectNull(boolean thisList) throws SQLException {
        // Throws for true and does nothing for false.
        if(thisList) throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
    }

    @Override
    public final boolean matchesType(int type) {
        // Own dataType or 9.
        return(this.dataType == type || type == 9);
    }

}
