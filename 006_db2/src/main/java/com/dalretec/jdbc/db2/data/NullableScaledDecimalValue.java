/*
 * Adds null handling and scale adjustment to ScaledDecimalValue, built with a precision and scale.
 * readNullFlag sets nullFlag from DrdaDataTypes.hasNonZeroValue on the packet reader, and both
 * read methods call it first. A true flag ends a row read, or calls setNull() on the request
 * state's dbInfo for a parameter. A false flag passes the read on to ScaledDecimalValue.
 * getBigDecimalAt turns the stored value into a BigDecimal at a caller-chosen scale.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.drda.DrdaRequestState;
import com.dalretec.jdbc.db2.drda.DrdaPacketReader;
import com.dalretec.jdbc.db2.drda.DrdaOverflowReader;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.DataValueBase;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.math.BigDecimal;
import java.sql.SQLException;

public class NullableScaledDecimalValue extends ScaledDecimalValue implements DB2DataNullable {
    public NullableScaledDecimalValue(BaseConnection jdbcConnection, int precision, int scale) {
	super(jdbcConnection, precision, scale);
    }

    /**
     * Gets the value through getBigDecimal and changes only its scale. ROUND_DOWN cuts extra
     * digits toward zero: 12.349 at scale 2 gives 12.34, and -12.349 gives -12.34. A larger scale
     * pads with zeros, so 1.5 at scale 3 gives 1.500.
     */
    @Override
    public final BigDecimal getBigDecimalAt(int scale, MessageHolder vacc) throws SQLException {
        BigDecimal answer = getBigDecimal(vacc);
        // A null from getBigDecimal is returned unchanged rather than rescaled, which would throw.
        if (answer != null) {
	    answer = answer.setScale(scale, BigDecimal.ROUND_DOWN);
        }
        return answer;
    }

    /**
     * Both read methods branch on the value returned here, so it is read before any decimal data.
     */
    public final boolean readNullFlag(DrdaPacketReader in, DrdaRequestState column) throws SQLException, DRDAProtocolException {
	((DataValueBase) this).nullFlag = DrdaDataTypes.hasNonZeroValue(in);
	return ((DataValueBase) this).nullFlag;
    }

    @Override
    public final void readRowData(DrdaOverflowReader currentRequest,
                            DrdaPacketReader in, DrdaRequestState column) throws SQLException, DRDAProtocolException {
        if (!readNullFlag(in, column)) {
	    super.readRowData(currentRequest, in, column);
	}
    }

    @Override
    public final void readParameterData(DrdaOverflowReader currentRequest,
                                  DrdaPacketReader in, DrdaRequestState column) throws SQLException, DRDAProtocolException {
	if (readNullFlag(in, column)) {
	    // This class calls setNull with no argument. Its nullable binary and decimal siblings pass
	    // 2.
	    column.dbInfo.setNull();
	} else {
	    super.readParameterData(currentRequest, in, column);
	}
    }

    @Override
    public final void rejectNull(boolean newValue) throws SQLException {
        ((DataValueBase) this).nullFlag = newValue;
    }

    private static String revision = "$Revision: #4 $";
}
