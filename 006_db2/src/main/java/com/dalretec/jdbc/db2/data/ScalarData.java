package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseValueData;

import java.sql.SQLException;

/**
 * This class contains a database value.
 */
public class ScalarData extends BaseValueData implements DB2DataValue {

    /**
     * Holds a single boolean value, read and written through the column's type handler.
     */
    private static String revision = "$Revision: #1 $";


    public ScalarData(BaseConnection base) {
        super(base, 60);
    }


    public void rewind() throws SQLException {
        // not implemented
    }

    public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor descr) throws SQLException, Db2Exception {
        super.value = descr.typeHandler.readBoolean(reader, descr);
    }
    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor meta)
        throws SQLException, Db2Exception {

        super.value = meta.typeHandler.readBoolean(reader, meta);
        // When the binding holds another data object, the value read is handed to it as well. When
        // it holds this one, the value is already in place.
        if (meta.binding.getData() != this) {
            meta.binding.setValue(super.value);
        }
    }
    public final void writeValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor meta)
        throws SQLException, Db2Exception {
        // The null indicator goes first; for null no value follows.
        if(DrdaDataTypes.writeBoolean(writer, this.isNull)) {
          return;
        }
        meta.typeHandler.writeBooleanValue(request, writer, meta, super.value);
    }
//  Implements DB2DataValue interface


    public final int getIntLength() throws SQLException {
        // not implemented
        return 1;
    }

    public final int getLength(CharEncoder encoder) throws SQLException {
        // not implemented
        return 1;
    }

    public final boolean isRewindable() {
        // not implemented
        return false;
    }


    /**
     * true always throws; false is accepted.
     */
    public void rejectNull(boolean thisList) throws SQLException {
        if(thisList) throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
    }

    @Override
    public final boolean isTypeCompatible(int type) {
        // Own sqlType or 9.
        return(this.sqlType == type || type == 9);
    }

}
